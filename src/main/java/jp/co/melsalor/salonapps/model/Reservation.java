/*
 * Shop name and reservation URL pair, both null unless set by deserialization.
 */
package jp.co.melsalor.salonapps.model;

/** 店舗ごとの予約ページ (shop/getReserveList の data[]) */
public class Reservation {

    private String shop_name;
    private String url;

    public String getShop_name() { return shop_name; }

    public String getUrl() { return url; }
}
