/*
 * Read-only title, image and price strings; nothing in this class assigns them, so they default to
 * null.
 */
package jp.co.melsalor.salonapps.model;

/** おすすめ商品 (getTopInfo の recommend_item[]) */
public class RecommendItem {

    private String title;
    private String image;
    private String price;

    public String getTitle() { return title; }

    public String getImage() { return image; }

    public String getPrice() { return price; }
}
