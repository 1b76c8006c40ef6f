/*
 * Runs a CallBack's three steps in order: start on the calling thread, doWork on a new thread,
 * then end posted to the main looper once doWork returns.
 */
package jp.co.melsalor.salonapps.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** CallBackを start → doWork (別スレッド) → end (メインスレッド) の順に実行する */
public class DataHelper {

    private final CallBack callBack;

    public DataHelper(Context context, CallBack callBack) {
        this.callBack = callBack;
    }

    public void execute() {
        // start runs synchronously before the worker exists, so execute must be called on the main
        // thread when start touches views.
        callBack.start();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            callBack.doWork();
            // Posting from the worker after doWork means end sees the fields doWork set.
            handler.post(callBack::end);
        }).start();
    }
}
