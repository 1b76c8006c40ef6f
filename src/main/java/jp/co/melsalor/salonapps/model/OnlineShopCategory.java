/*
 * Mutable category holding a title and a growing list of items. The constructor keeps only title
 * and ignores its other three arguments.
 */
package jp.co.melsalor.salonapps.model;

import java.util.ArrayList;
import java.util.List;

/** オンラインショップのカテゴリと所属商品 (id, image, subTitle はアプリでは使わない) */
public class OnlineShopCategory {

    private final String title;
    private final List<OnlineShopItem> items = new ArrayList<>();

    public OnlineShopCategory(int id, String title, String image, String subTitle) {
        this.title = title;
    }

    public void addItem(OnlineShopItem item) {
        items.add(item);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live internal list, so changes made by callers affect this category directly.
     */
    public List<OnlineShopItem> getItems() {
        return items;
    }
}
