/*
 * Sleeps for millis on the executor, then the normal ApiTask callbacks run on the main thread; an
 * interrupt during the sleep ends in onApiError.
 */
package jp.co.melsalor.salonapps.task;

/** 指定時間待つだけのタスク (フラグメントのアニメーション終了待ち) */
public class WaitTask extends ApiTask {

    private final long millis;

    public WaitTask(ApiListener listener, long millis) {
        super(listener);
        this.millis = millis;
    }

    @Override
    protected void doInBackground() throws InterruptedException {
        Thread.sleep(millis);
    }
}
