/*
 * Article subclass adding no fields. Its own CREATOR lets a parcel be rebuilt as a RecommendMenu
 * instead of the abstract base.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;

/** おすすめメニュー (recommendMenu/getList の data[]、getDetail の data) */
public class RecommendMenu extends Article {

    public static final Creator<RecommendMenu> CREATOR = new Creator<RecommendMenu>() {
        @Override
        public RecommendMenu createFromParcel(Parcel in) { return new RecommendMenu(in); }

        @Override
        public RecommendMenu[] newArray(int size) { return new RecommendMenu[size]; }
    };

    public RecommendMenu() {
    }

    /**
     * Delegates entirely to Article, so the parcel layout is exactly the base fields.
     */
    protected RecommendMenu(Parcel in) {
        super(in);
    }
}
