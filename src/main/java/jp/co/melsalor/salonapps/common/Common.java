/*
 * Shares app-wide static state that other code fills in, and maps a function code to its tab
 * position; getTabIndex relies on indexOf, so any code not in TAB_CODES gives -1.
 */
package jp.co.melsalor.salonapps.common;

import java.util.Arrays;
import java.util.List;

import jp.co.melsalor.salonapps.model.AppInfo;
import jp.co.melsalor.salonapps.model.OnlineShop;

/** アプリ全体で共有する値 */
public class Common {

    /** ホーム画面で取得したアプリ情報 */
    public static AppInfo appInfo;
    /** ホーム画面で取得したオンラインショップ情報 */
    public static OnlineShop onlineShop;

    /** タブ位置ごとの機能コード (ホーム, クーポン, メニュー, アクセス, 設定) */
    public static final List<String> TAB_CODES = Arrays.asList("1", "3", "4", "5", "6");

    /** 機能コードに対応するタブ位置 (タブでない場合は -1) */
    public static int getTabIndex(String code) {
        // For example "4" gives 2, and "24" gives -1.
        return TAB_CODES.indexOf(code);
    }
}
