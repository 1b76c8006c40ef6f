/*
 * Parcelable coupon record with sixteen fields and no setters. Values come from field-level
 * deserialization of the coupon list responses or from a parcel rebuilt through CREATOR. The ints
 * and strings are interleaved, so writeToParcel and the Parcel constructor must walk the fields in
 * exactly the same declaration order.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * クーポン (coupon/getListCoupon, coupon/getListShareCoupon の data[])。
 * tokuten_mode 1: percentage % OFF, 2: original_price → open_price, 3: tokuten_free_word。
 * limit_num 0 は回数無制限。
 */
public class Coupon implements Parcelable {

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) { return new Coupon(in); }

        @Override
        public Coupon[] newArray(int size) { return new Coupon[size]; }
    };

    private int id;
    private int coupon_type;
    private String name;
    private String details;
    private int tokuten_mode;
    /**
     * These three discount fields are alternatives, and only the group matching tokuten_mode
     * carries a meaningful value; the others keep whatever the response sent, or 0.
     */
    private int percentage;
    private int original_price;
    private int open_price;
    private String tokuten_free_word;
    /**
     * Because 0 is a sentinel rather than a count, any code comparing uses against this value has
     * to test for 0 first.
     */
    private int limit_num;
    private int is_due_date;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String due_date;
    private String condition;
    private String coupon_image;
    private String share_content;
    private String share_content_line;

    public Coupon() {
    }

    /**
     * Sixteen reads in the order writeToParcel writes them; inserting a new field means adding it
     * at the same position on both sides, or every value after it is read into the wrong field.
     */
    protected Coupon(Parcel in) {
        id = in.readInt();
        coupon_type = in.readInt();
        name = in.readString();
        details = in.readString();
        tokuten_mode = in.readInt();
        percentage = in.readInt();
        original_price = in.readInt();
        open_price = in.readInt();
        tokuten_free_word = in.readString();
        limit_num = in.readInt();
        is_due_date = in.readInt();
        due_date = in.readString();
        condition = in.readString();
        coupon_image = in.readString();
        share_content = in.readString();
        share_content_line = in.readString();
    }

    public int getId() { return id; }

    public int getCoupon_type() { return coupon_type; }

    public String getName() { return name; }

    public String getDetails() { return details; }

    public int getTokuten_mode() { return tokuten_mode; }

    public int getPercentage() { return percentage; }

    public int getOriginal_price() { return original_price; }

    public int getOpen_price() { return open_price; }

    public String getTokuten_free_word() { return tokuten_free_word; }

    public int getLimit_num() { return limit_num; }

    public int getIs_due_date() { return is_due_date; }

    public String getDue_date() { return due_date; }

    public String getCondition() { return condition; }

    public String getCoupon_image() { return coupon_image; }

    public String getShare_content() { return share_content; }

    public String getShare_content_line() { return share_content_line; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ints and strings are mixed in declaration order; Parcel stores them positionally, so
        // this sequence is the format the Parcel constructor depends on.
        dest.writeInt(id);
        dest.writeInt(coupon_type);
        dest.writeString(name);
        dest.writeString(details);
        dest.writeInt(tokuten_mode);
        dest.writeInt(percentage);
        dest.writeInt(original_price);
        dest.writeInt(open_price);
        dest.writeString(tokuten_free_word);
        dest.writeInt(limit_num);
        dest.writeInt(is_due_date);
        dest.writeString(due_date);
        dest.writeString(condition);
        dest.writeString(coupon_image);
        dest.writeString(share_content);
        dest.writeString(share_content_line);
    }
}
