/*
 * Robolectric tests of the online shop: the category page reached from the point card or the home,
 * and the item page whose menu action toggles a favourite. home() clears Common.onlineShop before
 * launch and waits until the home load sets it again, so a value left by an earlier test cannot
 * satisfy the wait. row() finds a section on the category page by any text inside it. The fragment
 * checks reuse PointTest's openPointCard and waitShown helpers.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.common.Common;
import jp.co.melsalor.salonapps.fragment.OnlineShopCategoryFragment;
import jp.co.melsalor.salonapps.fragment.OnlineShopItemFragment;
import jp.co.melsalor.salonapps.fragment.PointDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class OnlineShopTest {

    /** Launches the app and waits for the home to load (it keeps the online-shop settings). */
    static MainActivity home(String deviceId) {
        StandIn.start(deviceId);
        Common.onlineShop = null;
        MainActivity main = StandIn.launchMain();
        StandIn.waitFor(() -> Common.onlineShop != null);
        return main;
    }

    static View row(FunctionActivity f, String title) {
        ViewGroup sections = f.findViewById(R.id.shopSections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            // The first child whose texts contain the title is returned. When an item appears in
            // two sections, the earlier section wins.
            if (StandIn.texts(sections.getChildAt(i)).contains(title)) {
                return sections.getChildAt(i);
            }
        }
        // Returns null when nothing matches, and a caller that clicks the result then throws
        // NullPointerException.
        return null;
    }

    @Test
    public void shoppingPageShowsRecommendedFavouritesAndCategories() {
        // Card 100000001 is stored as logged in, so the point card opens on its detail.
        FunctionActivity f = PointTest.openPointCard("shop-point", 100000001);
        PointTest.waitShown(f, PointDetailFragment.class);
        f.findViewById(R.id.btn_shoppingpage).performClick();
        PointTest.waitShown(f, OnlineShopCategoryFragment.class);
        // Texts follow section order: a heading, then a name and a price for each item.
        assertEquals(Arrays.asList("おすすめ商品", "モイストシャンプー", "3,300円", "ヘアトリートメント", "3,850円", "ヘアオイル", "2,750円",
                "お気に入り", "シャンプー", "モイストシャンプー", "3,300円", "スムースシャンプー", "3,300円", "ヘアトリートメント", "3,850円",
                "スタイリング", "ヘアオイル", "2,750円", "ハードワックス", "2,200円"), StandIn.texts(f.findViewById(R.id.shopSections)));
    }

    @Test
    public void moreRecommendedItemsOpensTheShop() {
        MainActivity main = home("shop-more");
        main.findViewById(R.id.recommendItemMore).performClick();
        FunctionActivity f = StandIn.open(main, FunctionActivity.class);
        PointTest.waitShown(f, OnlineShopCategoryFragment.class);
        assertTrue(row(f, "ハードワックス") != null);
    }

    @Test
    public void itemDetailTogglesTheFavourite() throws Exception {
        MainActivity main = home("shop-fav");
        // Tag "11" is the home's button that opens the shop's category page.
        main.getWindow().getDecorView().findViewWithTag("11").performClick();
        FunctionActivity f = StandIn.open(main, FunctionActivity.class);
        PointTest.waitShown(f, OnlineShopCategoryFragment.class);
        row(f, "スムースシャンプー").performClick();
        PointTest.waitShown(f, OnlineShopItemFragment.class);
        assertEquals(Arrays.asList("スムースシャンプー", "3,300円", "さらさら", "軽い仕上がり。"), StandIn.texts(f.findViewById(R.id.container)));

        // The item page's menu action is expected to add item "2" to this device's fav_items.
        f.menu.performIdentifierAction(R.id.menuAction, 0);
        StandIn.waitFor(() -> !f.isShowningDialog());
        assertTrue(StandIn.server.device("shop-fav").getJSONObject("fav_items").has("2"));
        f.popBackStack();
        PointTest.waitShown(f, OnlineShopCategoryFragment.class);
        // subList(7, 11) starts after the recommended heading and its three name/price pairs (1 +
        // 6 = 7 texts). It reads the favourites heading, the new favourite and the next heading.
        assertEquals(Arrays.asList("お気に入り", "スムースシャンプー", "3,300円", "シャンプー"),
                StandIn.texts(f.findViewById(R.id.shopSections)).subList(7, 11));

        // A second toggle from the item page removes the favourite again.
        row(f, "スムースシャンプー").performClick();
        PointTest.waitShown(f, OnlineShopItemFragment.class);
        f.menu.performIdentifierAction(R.id.menuAction, 0);
        StandIn.waitFor(() -> !f.isShowningDialog());
        assertFalse(StandIn.server.device("shop-fav").getJSONObject("fav_items").has("2"));
    }
}
