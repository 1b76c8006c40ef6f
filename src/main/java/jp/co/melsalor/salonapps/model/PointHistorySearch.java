/*
 * Immutable point-history result: a list of Record entries plus an error code, where hasError is
 * true for any non-null code. getLatestRecord takes element 0, relying on the list already being
 * ordered newest first.
 */
package jp.co.melsalor.salonapps.model;

import java.util.List;

/** ポイント履歴の照会結果 (新しい順) */
public class PointHistorySearch {

    private final List<Record> records;
    private final String errCd;

    public PointHistorySearch(List<Record> records, String errCd) {
        this.records = records;
        this.errCd = errCd;
    }

    public boolean hasError() {
        return errCd != null;
    }

    public List<Record> getRecords() {
        return records;
    }

    /** 最新の履歴、なければ null */
    public Record getLatestRecord() {
        // records must be non-null; an empty list yields null instead of throwing.
        return records.isEmpty() ? null : records.get(0);
    }

    /** 履歴1件 */
    public static class Record {

        /** 買上日 (yyyyMMdd) */
        private final String kaiageDt;
        /** 1 店舗, 2 オンラインショップ, 3 システム管理者, 4 システム */
        private final int rejiNb;
        private final String reason;
        private final int addpointQt;

        public Record(String kaiageDt, int rejiNb, String reason, int addpointQt) {
            this.kaiageDt = kaiageDt;
            this.rejiNb = rejiNb;
            this.reason = reason;
            this.addpointQt = addpointQt;
        }

        public String getKaiageDt() {
            return kaiageDt;
        }

        /** yy/MM/dd */
        public String getKaiageDtYYMMDD() {
            // Takes characters 2–3, 4–5 and 6–7 of kaiageDt, so "ABCDEFGH" becomes "CD/EF/GH". A
            // value shorter than 8 characters, or null, throws.
            return kaiageDt.substring(2, 4) + "/" + kaiageDt.substring(4, 6) + "/" + kaiageDt.substring(6, 8);
        }

        public int getRejiNb() {
            return rejiNb;
        }

        public String getReason() {
            return reason;
        }

        public int getAddpointQt() {
            return addpointQt;
        }
    }
}
