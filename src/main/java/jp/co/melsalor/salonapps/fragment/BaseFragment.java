/*
 * Forwards preferences, navigation, progress and error dialogs, and network and login checks to
 * the host activity, cast to BaseActivity on each call. Subclasses such as the shop detail screen
 * call these helpers instead of reaching the activity themselves, so the fragment must be attached
 * to a BaseActivity whenever one is used.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.application.MisepuriApplication;
import jp.co.melsalor.salonapps.enums.Function;

/**
 * 共通Fragment
 */
public class BaseFragment extends Fragment {


    /**
     * shared preferenceの取得処理
     */
    public final SharedPreferences getSharedPreferences() {
        return getBaseActivity().getSharedPreferences();
    }

    /**
     * Uses the given activity instead of getActivity, so it also works while this fragment is not
     * attached; the argument must be a BaseActivity.
     */
    public final SharedPreferences getSharedPreferences(Activity activity ) {
        return ((BaseActivity) activity).getSharedPreferences();
    }

    /**
     * 指定された機能の画面へ画面遷移する
     */
    public final void gotoFunction( Function function ) {
        getBaseActivity().gotoFunction( function );
    }

    public final void gotoFunction( Function function , Bundle bundle ) {
        getBaseActivity().gotoFunction( function , bundle );
    }

    public MisepuriApplication getMisepuriApplication() {
        return getBaseActivity().getMisepuriApplication();
    }

    public final String getAndroidId() {
        return getBaseActivity().getAndroidId();
    }

    public final String getAppId() {
        return getBaseActivity().getAppId();
    }

    public final String getMemberNo() {
        return getBaseActivity().getMemberNo();
    }

    /**
     * プログレスダイアログの表示処理
     */
    public final void showProgressDialog() {
        getBaseActivity().showProgressDialog();
    }

    /**
     * Unlike the no-argument form, this one is not final, so subclasses may override it.
     */
    public void showProgressDialog( String title ) {
        getBaseActivity().showProgressDialog( title );
    }

    /**
     * プログレスダイアログの削除処理
     */
    public final void dismissProgressDialog() {
        getBaseActivity().dismissProgressDialog();
    }

    /**
     * プログレスダイアログが表示されているかのチェック処理
     *
     * @return true 表示されている場合 / false 表示されていない場合
     */
    public final boolean isShowningDialog() {
        return getBaseActivity().isShowningDialog();
    }

    /**
     * Every delegating helper goes through this cast. getActivity returns null while the fragment
     * is detached, which makes the delegated calls throw NullPointerException; a host that is not
     * a BaseActivity throws ClassCastException here.
     */
    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * エラー用ダイアログ表示処理<br>
     */
    public final void showErrorDialog() {
        getBaseActivity().showErrorDialog();
    }


    /**
     * popBackStackの処理
     */
    public void popBackStack() {
    }

    /**
     * Back navigation is handled entirely by the activity's doBack.
     */
    public final void doBack() {
        getBaseActivity().doBack();
    }

    /**
     * ネットワーク接続状態の確認処理
     *
     * @return true ネットワークに接続されている場合 / false ネットワークに接続されていない場合
     */
    public final boolean isNetworkConnected() {
        return getBaseActivity().isNetworkConnected();
    }

    public final boolean checkLogin() {
        return getBaseActivity().checkLogin();
    }

    public final boolean isLogin() {
        return getBaseActivity().isLogin();
    }
}
