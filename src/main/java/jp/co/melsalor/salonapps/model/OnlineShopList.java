/*
 * Collects OnlineShopCategory objects in insertion order through addCategory.
 */
package jp.co.melsalor.salonapps.model;

import java.util.ArrayList;
import java.util.List;

/** オンラインショップのカテゴリ一覧 (OnlineShopService が組み立てる) */
public class OnlineShopList {

    private final List<OnlineShopCategory> categories = new ArrayList<>();

    public void addCategory(OnlineShopCategory category) {
        categories.add(category);
    }

    /**
     * Returns the internal list itself, not a copy, so callers can modify it.
     */
    public List<OnlineShopCategory> getCategories() {
        return categories;
    }
}
