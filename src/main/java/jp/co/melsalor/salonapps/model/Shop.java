/*
 * Read-only shop detail record of twenty string fields with getters only. No code here assigns
 * them, so they stay null unless filled by field-level deserialization. No field is parsed or
 * validated in this class.
 */
package jp.co.melsalor.salonapps.model;

/** 店舗詳細 (shop/getDetailShop の data)。値はすべて文字列 (緯度経度も) */
public class Shop {

    private String shop_name;
    private String shop_name_furi;
    private String shop_detail;
    private String image;
    /**
     * The postcode is split across two strings, and the phone number across three; nothing here
     * joins the parts.
     */
    private String postcode1;
    private String postcode2;
    private String address1;
    private String address2;
    private String phone1;
    private String phone2;
    private String phone3;
    /**
     * Latitude and longitude are strings and must be parsed before use as coordinates; a null or
     * non-numeric value fails to parse.
     */
    private String latitude;
    private String longitude;
    private String business_hour;
    private String content;
    /**
     * None of these URL fields is checked for null or emptiness here.
     */
    private String reserve_url;
    private String shop_url;
    private String instagram_url;
    private String facebook_url;
    private String twitter_url;

    public String getShop_name() { return shop_name; }

    public String getShop_name_furi() { return shop_name_furi; }

    public String getShop_detail() { return shop_detail; }

    public String getImage() { return image; }

    public String getPostcode1() { return postcode1; }

    public String getPostcode2() { return postcode2; }

    public String getAddress1() { return address1; }

    public String getAddress2() { return address2; }

    public String getPhone1() { return phone1; }

    public String getPhone2() { return phone2; }

    public String getPhone3() { return phone3; }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    public String getBusiness_hour() { return business_hour; }

    public String getContent() { return content; }

    public String getReserve_url() { return reserve_url; }

    public String getShop_url() { return shop_url; }

    public String getInstagram_url() { return instagram_url; }

    public String getFacebook_url() { return facebook_url; }

    public String getTwitter_url() { return twitter_url; }
}
