/*
 * Immutable point-system login result. getCardNb returns whatever was passed even when an error
 * code is set, so check hasError first.
 */
package jp.co.melsalor.salonapps.model;

/** ポイントシステムのログイン結果 (notify, rownum はアプリでは使わない) */
public class Login {

    private final long cardNb;
    private final String errCd;
    private final String errMes;

    public Login(long cardNb, int notify, int rownum, String errCd, String errMes) {
        this.cardNb = cardNb;
        this.errCd = errCd;
        this.errMes = errMes;
    }

    /** エラーコードがあればエラー */
    public boolean hasError() {
        // Any non-null errCd, even an empty string, counts as an error; errMes is not checked.
        return errCd != null;
    }

    public long getCardNb() {
        return cardNb;
    }

    public String getErrMes() {
        return errMes;
    }
}
