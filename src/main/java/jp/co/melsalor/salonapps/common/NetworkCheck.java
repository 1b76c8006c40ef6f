/*
 * Asks the application object whether the device is connected and, if asked, tells the user with
 * an alert. The dialog appears only for an Activity context, since an alert needs an activity
 * window; other contexts just get the boolean.
 */
package jp.co.melsalor.salonapps.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.application.MisepuriApplication;

public class NetworkCheck {

    /** 接続されていなければ false、showDialog ならエラーダイアログも表示する */
    public static boolean isNetworkConnected(Context context, boolean showDialog) {
        // The cast requires the application class to be MisepuriApplication.
        boolean connected = ((MisepuriApplication) context.getApplicationContext()).isNetworkConnected();
        if (!connected && showDialog && context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.network_error)
                    .setPositiveButton("OK", null)
                    .show();
        }
        return connected;
    }
}
