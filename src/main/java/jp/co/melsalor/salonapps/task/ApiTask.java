/*
 * Base class for background work done for a listener. A subclass implements doInBackground and
 * keeps its results in its own fields. The task passes itself to each callback, so the listener
 * reads those results in onApiResult.
 */
package jp.co.melsalor.salonapps.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jp.co.melsalor.salonapps.activity.BaseActivity;
import okhttp3.FormBody;

/**
 * APIタスク。作成時のリスナーのキーを持ち、onApiStart → doInBackground (クラス名の ExecutorService)
 * → メインスレッドで onApiResult (例外時は onApiError) → onApiEnd の順に通知する。
 */
public abstract class ApiTask {

    private final ApiListener listener;
    private final int key;

    public ApiTask(ApiListener listener) {
        this.listener = listener;
        // The key is read once here, so getKey reports the listener's key at construction time,
        // not its current value.
        this.key = listener.getKey();
    }

    public int getKey() {
        return key;
    }

    /** バックグラウンド処理。例外を投げると onApiError になる */
    protected abstract void doInBackground() throws Exception;

    public void startTask() {
        listener.onApiStart(this);
        // The Handler uses the main Looper whatever thread calls startTask, so every callback
        // after onApiStart runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The executor is looked up by the subclass's simple name; a DeleteMemberTask uses the one
        // for "DeleteMemberTask", a WaitTask the one for "WaitTask".
        listener.getExecutorService(getClass().getSimpleName()).execute(() -> {
            boolean success;
            try {
                doInBackground();
                success = true;
            } catch (Exception e) {
                Log.d("ApiTask", e.toString());
                success = false;
            }
            // The result is copied into a final local so the posted lambda can capture it.
            final boolean result = success;
            handler.post(() -> {
                if (result) {
                    listener.onApiResult(this);
                } else {
                    listener.onApiError(this);
                }
                // onApiEnd runs in the same posted block as onApiResult or onApiError, right after
                // whichever of them ran.
                listener.onApiEnd(this);
            });
        });
    }

    /** 共通のフォーム項目 (method, format, app_id, device_id) */
    public static FormBody.Builder createForm(BaseActivity activity) {
        // Returns a builder so a subclass can add its own fields after these four, as
        // GetNewsDetailTask does with id.
        return new FormBody.Builder()
                .add("method", "post")
                .add("format", "json")
                .add("app_id", activity.getAppId())
                .add("device_id", activity.getAndroidId());
    }
}
