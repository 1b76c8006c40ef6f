/*
 * Immutable point balance result; pointQt is stored even when errCd is set, so check hasError
 * before using it.
 */
package jp.co.melsalor.salonapps.model;

/** ポイント残高の照会結果 */
public class PointSearch {

    private final int pointQt;
    private final String errCd;

    public PointSearch(int pointQt, String errCd) {
        this.pointQt = pointQt;
        this.errCd = errCd;
    }

    public boolean hasError() {
        return errCd != null;
    }

    public int getPointQt() {
        return pointQt;
    }
}
