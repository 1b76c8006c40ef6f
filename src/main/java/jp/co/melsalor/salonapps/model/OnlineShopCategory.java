package jp.co.melsalor.salonapps.model;

import java.util.ArrayList;
import java.util.List;

/** オンラインショップのカテゴリと所属商品 (id 0: おすすめ商品, -1: お気に入り) */
public class OnlineShopCategory {

    private final int id;
    private final String title;
    private final String image;
    private final String subTitle;
    private final List<OnlineShopItem> items = new ArrayList<>();

    public OnlineShopCategory(int id, String title, String image, String subTitle) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.subTitle = subTitle;
    }

    public void addItem(OnlineShopItem item) {
        items.add(item);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** 画像の URL (OnlineShopItem と同じホスト)。画像がなければ null */
    public String getImage() {
        if (image == null || image.isEmpty()) return null;
        return "http://salon.example/" + image.trim();
    }

    public String getSubTitle() {
        return subTitle;
    }

    public List<OnlineShopItem> getItems() {
        return items;
    }
}
