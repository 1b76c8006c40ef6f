/*
 * What an ApiTask needs from its host: a key captured at construction, an executor looked up by
 * name, bundles, and the four lifecycle callbacks.
 */
package jp.co.melsalor.salonapps.task;

import android.os.Bundle;

import java.util.concurrent.ExecutorService;

/** ApiTask の実行先 (BaseActivity) */
public interface ApiListener {

    int getKey();

    ExecutorService getExecutorService(String name);

    Bundle getBundle(String key);

    void onApiStart(ApiTask apiTask);

    void onApiResult(ApiTask apiTask);

    void onApiEnd(ApiTask apiTask);

    void onApiError(ApiTask apiTask);
}
