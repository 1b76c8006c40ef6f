/*
 * Maps each screen code to the activity that opens it. fromCode finds a constant by a linear scan
 * and returns null for an unknown code. getIntent builds an Intent that carries the caller's
 * extras plus the code under BaseActivity.ARG_FUNCTION. HOME has no activity, so getIntent returns
 * null for it, and the remaining methods return the same fixed values for every constant.
 */
package jp.co.melsalor.salonapps.enums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Transition;

import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.activity.InitialActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.SplashActivity;
import jp.co.melsalor.salonapps.fragment.OnMainFragment;

/** 画面遷移の単位 (HOME のコードはホームタブと同じ "1") */
public enum Function {
    SPLASH("100", SplashActivity.class),
    MAIN("101", MainActivity.class),
    LOGIN("102", InitialActivity.class),
    HOME("1", null);

    private final String code;
    private final Class<?> activityClass;

    Function(String code, Class<?> activityClass) {
        this.code = code;
        this.activityClass = activityClass;
    }

    public static Function fromCode(String code) {
        for (Function function : values()) {
            // code is never null here, so a null argument simply matches nothing.
            if (function.code.equals(code)) {
                return function;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public Transition getTransition() {
        return null;
    }

    public boolean requireLogin() {
        return false;
    }

    /** Activityで開く機能のIntent、フラグメントで開く機能はnull */
    public Intent getIntent(Context context, Bundle bundle) {
        if (activityClass == null) {
            return null;
        }
        Intent intent = new Intent(context, activityClass);
        intent.putExtras(bundle);
        // Written after putExtras, so the code overrides any ARG_FUNCTION already in the bundle.
        intent.putExtra(BaseActivity.ARG_FUNCTION, code);
        return intent;
    }

    public OnMainFragment getFragment(Bundle bundle) {
        return null;
    }

    public String getTitle(Context context, Bundle args) {
        return "";
    }

    public boolean getTabEnable() {
        return true;
    }
}
