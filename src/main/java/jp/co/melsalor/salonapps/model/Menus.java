/*
 * Parcelable menu entry with title, price and content strings, nested inside Category's menu list
 * and rebuilt through CREATOR. Price is kept as a string, so no numeric formatting or arithmetic
 * happens here.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** メニュー1件 (menu_data[].menu[]) */
public class Menus implements Parcelable {

    public static final Creator<Menus> CREATOR = new Creator<Menus>() {
        @Override
        public Menus createFromParcel(Parcel in) { return new Menus(in); }

        @Override
        public Menus[] newArray(int size) { return new Menus[size]; }
    };

    private String title;
    private String price;
    private String content;

    public Menus() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; Category's parcel layout
     * depends on this staying aligned.
     */
    protected Menus(Parcel in) {
        title = in.readString();
        price = in.readString();
        content = in.readString();
    }

    public String getTitle() { return title; }

    public String getPrice() { return price; }

    public String getContent() { return content; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(content);
    }
}
