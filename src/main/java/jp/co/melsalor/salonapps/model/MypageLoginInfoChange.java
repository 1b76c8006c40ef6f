/*
 * Immutable result of a login ID or password change, pairing a server error code and message with
 * a list of field-level SoapHelper.MessageBean errors.
 */
package jp.co.melsalor.salonapps.model;

import java.util.List;

import jp.co.melsalor.salonapps.common.SoapHelper;

/** ログインID・パスワード変更の結果 (cardNb, notify, rownum はアプリでは使わない) */
public class MypageLoginInfoChange {

    private final String errCd;
    private final String errMes;
    private final List<SoapHelper.MessageBean> errArray;

    public MypageLoginInfoChange(long cardNb, int notify, int rownum, String errCd, String errMes,
                                 List<SoapHelper.MessageBean> errArray) {
        this.errCd = errCd;
        this.errMes = errMes;
        this.errArray = errArray;
    }

    /** エラーコードか入力エラーがあればエラー */
    public boolean hasError() {
        // errArray must be non-null because isEmpty is called whenever errCd is null; a null errCd
        // with an empty list means success.
        return errCd != null || !errArray.isEmpty();
    }

    public String getErrCd() {
        return errCd;
    }

    public String getErrMes() {
        return errMes;
    }

    public List<SoapHelper.MessageBean> getErrArray() {
        return errArray;
    }
}
