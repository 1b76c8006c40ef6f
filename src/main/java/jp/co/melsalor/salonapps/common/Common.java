package jp.co.melsalor.salonapps.common;

import jp.co.melsalor.salonapps.model.AppInfo;
import jp.co.melsalor.salonapps.model.OnlineShop;

/** アプリ全体で共有する値 */
public class Common {

    /** ホーム画面で取得したアプリ情報 */
    public static AppInfo appInfo;
    /** ホーム画面で取得したオンラインショップ情報 */
    public static OnlineShop onlineShop;

    /** 機能コードに対応するタブ位置 (タブでない場合は -1) */
    public static int getTabIndex(String code) {
        switch (code) {
            case "1":
                return 0;
            case "3":
                return 1;
            case "4":
                return 2;
            case "5":
                return 3;
            case "6":
                return 4;
            default:
                return -1;
        }
    }
}
