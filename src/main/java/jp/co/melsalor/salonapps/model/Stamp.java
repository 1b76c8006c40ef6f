package jp.co.melsalor.salonapps.model;

/** スタンプカードの1枠 (stamp_date_set[])。date_set が空か "null" なら未押印 */
public class Stamp {

    private String date_set;

    public String getDate_set() { return date_set; }
}
