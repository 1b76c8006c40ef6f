/*
 * Parcelable pair of a shop type code and a URL, rebuilt through CREATOR so it can be handed
 * between screens.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** getTopInfo の online_shop (type 1: 外部ブラウザで url を開く) */
public class OnlineShop implements Parcelable {

    public static final Creator<OnlineShop> CREATOR = new Creator<OnlineShop>() {
        @Override
        public OnlineShop createFromParcel(Parcel in) { return new OnlineShop(in); }

        @Override
        public OnlineShop[] newArray(int size) { return new OnlineShop[size]; }
    };

    /**
     * Defaults to 0 when absent, which is not the documented type 1, so callers comparing against
     * 1 treat a missing value as another type.
     */
    private int online_shop_type;
    private String online_shop_url;

    public OnlineShop() {
    }

    /**
     * The int is read before the string, matching writeToParcel; swapping either side corrupts
     * both values.
     */
    protected OnlineShop(Parcel in) {
        online_shop_type = in.readInt();
        online_shop_url = in.readString();
    }

    public int getOnline_shop_type() { return online_shop_type; }

    public String getOnline_shop_url() { return online_shop_url; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(online_shop_type);
        dest.writeString(online_shop_url);
    }
}
