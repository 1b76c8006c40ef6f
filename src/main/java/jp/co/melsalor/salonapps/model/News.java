/*
 * Article subclass that adds an update timestamp string and its own CREATOR, so parcels are
 * rebuilt as News rather than as the abstract base.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;

/** お知らせ (message/getListMessage の data[]、message/getDetail の data) */
public class News extends Article {

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) { return new News(in); }

        @Override
        public News[] newArray(int size) { return new News[size]; }
    };

    /** "yyyy.MM.dd HH:mm:ss" */
    private String updated_at;

    public News() {
    }

    protected News(Parcel in) {
        // super(in) must run first because writeToParcel writes the base fields before updated_at.
        super(in);
        updated_at = in.readString();
    }

    public String getUpdated_at() { return updated_at; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(updated_at);
    }
}
