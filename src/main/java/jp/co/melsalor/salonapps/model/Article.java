/*
 * Base for parcelable article items shared by News and RecommendMenu, holding an id, three strings
 * and three int flags. Article has no CREATOR of its own. Each subclass supplies one and calls the
 * Parcel constructor first, then reads its own extra fields. The base fields therefore always sit
 * at the front of the parcel.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * News と RecommendMenu に共通の記事項目。
 * isLike / isSns が 0 のときいいね / シェアボタンを出し、like が 1 ならいいね済み。
 */
public abstract class Article implements Parcelable {

    private int id;
    private String title;
    private String content;
    private String image;
    private int isLike;
    private int like;
    private int isSns;

    protected Article() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a parcel carries no field
     * names, so reordering one side without the other shifts every later value.
     */
    protected Article(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        image = in.readString();
        isLike = in.readInt();
        like = in.readInt();
        isSns = in.readInt();
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getImage() { return image; }

    public int getIsLike() { return isLike; }

    public int getLike() { return like; }

    public int getIsSns() { return isSns; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(image);
        dest.writeInt(isLike);
        dest.writeInt(like);
        dest.writeInt(isSns);
    }
}
