package jp.co.melsalor.salonapps.common;

/** DataHelperで実行する処理 (start/end はUIスレッド、doWork はバックグラウンド) */
public interface CallBack {

    void start();

    void doWork();

    void end();
}
