/*
 * Robolectric tests of the menu tab, recommended menus and reservation links. Each test runs
 * against a SalonServer that StandIn starts under the test's own device id. Tests click views on
 * MainActivity or FunctionActivity, then block in StandIn.waitFor until the asynchronous load has
 * filled an adapter, shown a text or closed its dialog, and only then assert. When a case needs a
 * shop count or reservation setting other than the default data, shops() builds a trimmed copy of
 * the data and starts a server on it. The try/finally blocks stop that server before the next part
 * of the test starts another.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.WebViewActivity;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.Category;
import okhttp3.FormBody;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Opens the menu tab and waits for its shops. */
    private static Spinner menuTab(MainActivity main) {
        // Clicking the tab starts the shop load. Returning before the adapter exists would hand
        // callers a null adapter or a count of 0.
        main.findViewById(R.id.tabMenu).performClick();
        Spinner spinner = main.findViewById(R.id.shopSpinner);
        StandIn.waitFor(() -> spinner.getAdapter() != null);
        return spinner;
    }

    private static List<String> categories(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        // A null adapter, seen before anything has loaded, yields an empty list instead of
        // throwing. This lets waitFor conditions call this before the list is filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every item must be a Category, or the cast throws ClassCastException.
            out.add(((Category) adapter.getItem(i)).getTitle());
        }
        return out;
    }

    /** A stand-in on a copy of the data whose shops keep only the first n; reservations off if asked. */
    private static SalonServer shops(int n, boolean reserve) throws Exception {
        JSONObject data = StandIn.data();
        JSONArray shops = new JSONArray();
        // n must not exceed the number of shops in the data, or get(i) throws JSONException. n = 0
        // leaves an empty shops array.
        for (int i = 0; i < n; i++) {
            shops.put(data.getJSONArray("shops").get(i));
        }
        // The flag is written as the string "1" or "0", not a boolean. For example, shops(2,
        // false) keeps two shops and writes "0".
        data.put("shops", shops).getJSONObject("app").put("reserve_list_disp", reserve ? "1" : "0");
        return StandIn.startOn(data);
    }

    @Test
    public void menuTabPreselectsTheMembersShopAndListsItsCategories() {
        StandIn.start("menu-tab");
        // the member registered with the second shop
        HttpHelper.getData("https://api.example/index.php/services/member/setMemberInfo", new FormBody.Builder()
                .add("app_id", "1").add("device_id", "menu-tab").add("name1", "山田").add("name2", "太郎").add("gender", "1").add("shop", "2"));
        // The member is registered before launch, so the shop value "2" already applies when the
        // menu tab loads.
        MainActivity main = StandIn.launchMain();
        Spinner spinner = menuTab(main);
        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, spinner.getCount());
        // Position 1 is the second of the two shops, matching the shop "2" sent at registration.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertTrue(spinner.isEnabled());
        assertEquals(List.of("カット", "ヘッドスパ"), categories(list.getAdapter()));

        spinner.setSelection(0);
        // Changing the selection reloads the categories asynchronously. Waiting for three entries
        // keeps the assertion from reading the previous shop's two.
        StandIn.waitFor(() -> categories(list.getAdapter()).size() == 3);
        assertEquals(List.of("カット", "カラー", "パーマ"), categories(list.getAdapter()));
    }

    @Test
    public void categoryTapShowsItsMenus() {
        StandIn.start("menu-category");
        MainActivity main = StandIn.launchMain();
        menuTab(main);
        ListView list = main.findViewById(R.id.listView);
        // Position 1 taps the second category row, whose menus are expected below.
        list.performItemClick(null, 1, 1);
        FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
        StandIn.waitFor(() -> screen.findViewById(R.id.menuList) != null);
        // The container's texts are read in display order: two heading lines, then a price line
        // and a description line for each menu.
        assertEquals(List.of("カラー", "COLOR", "ワンカラー　6,600円", "根元から毛先まで", "ハイライト　8,800円", "立体感のある仕上がり"),
                StandIn.texts(screen.findViewById(R.id.container)));
    }

    @Test
    public void oneShopTurnsTheSpinnerOffAndNoShopShowsNoData() throws Exception {
        StandIn.start("menu-shops");
        SalonServer one = shops(1, true);
        try {
            Spinner spinner = menuTab(StandIn.launchMain());
            // With a single shop there is nothing to choose, so the spinner is expected to be
            // disabled.
            assertFalse(spinner.isEnabled());
        } finally {
            // Stopping in finally keeps this server from outliving a failed assertion.
            one.stop();
        }
        SalonServer none = shops(0, true);
        try {
            MainActivity main = StandIn.launchMain();
            menuTab(main);
            // An empty shops array is expected to show the no-data view instead of an empty
            // spinner.
            assertEquals(View.VISIBLE, main.findViewById(R.id.menu_no_data).getVisibility());
        } finally {
            none.stop();
        }
    }

    @Test
    public void menuTabWithoutAnswerShowsTheTimeout() {
        StandIn.start("menu-down");
        MainActivity main = StandIn.launchMain();
        // The property is set after launch, so the home load still reaches the started server. The
        // menu tab's request then goes to a loopback port where nothing answers.
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        main.findViewById(R.id.tabMenu).performClick();
        String timeout = main.getString(R.string.network_timeout);
        // The check uses the string resource, not a literal, so it follows whatever text the app
        // shows for a timeout.
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(timeout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_no_data).getVisibility());
    }

    @Test
    public void recommendedMenusListAndOpenTheTappedOne() {
        StandIn.start("menu-recommend");
        MainActivity main = StandIn.launchMain();
        main.findViewById(R.id.recommendMenuMore).performClick();
        FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        StandIn.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // Waiting for both conditions means the texts are read only after the loading dialog has
        // closed and the detail view exists.
        StandIn.waitFor(() -> !screen.isShowningDialog() && screen.findViewById(R.id.contents) != null);
        assertEquals(List.of("白髪ぼかしハイライト", "白髪を自然になじませます。"), StandIn.texts(screen.findViewById(R.id.container)));
    }

    @Test
    public void recommendedMenuLikeTogglesAndShareWithoutLineFails() throws Exception {
        // The returned server is kept so the device's stored likes can be read after each tap.
        SalonServer server = StandIn.start("menu-like");
        MainActivity main = StandIn.launchMain();
        ListView home = main.findViewById(R.id.recommendMenuList);
        home.performItemClick(null, 0, 0);
        FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
        ImageView like = screen.findViewById(R.id.favorite);
        StandIn.waitFor(() -> like.getVisibility() == View.VISIBLE && !screen.isShowningDialog());
        // getCreatedFromResId tells which drawable the icon was built from, which separates the
        // off state from the on state.
        assertEquals(R.drawable.icon_favorite, shadowOf(like.getDrawable()).getCreatedFromResId());

        like.performClick();
        StandIn.waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.icon_favorite_on);
        // Each tap is checked on the server, under key "1" of the device's liked_menus.
        assertTrue(server.device("menu-like").getJSONObject("liked_menus").has("1"));
        like.performClick();
        StandIn.waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.icon_favorite);
        assertFalse(server.device("menu-like").getJSONObject("liked_menus").has("1"));

        // No LINE package is installed in the Robolectric package manager, so confirming the share
        // dialog is expected to show the failure message formatted with "LINE".
        screen.findViewById(R.id.line).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        assertTrue(StandIn.dialogTexts().contains(screen.getString(R.string.coupon_sns_dialog_fail_message, "LINE")));
    }

    @Test
    public void severalReservationLinksListAndOpenTheTappedOne() {
        StandIn.start("menu-reserve");
        MainActivity main = StandIn.launchMain();
        // function_2 is tapped here to open the reservation screen.
        main.findViewById(R.id.function_2).performClick();
        FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
        ListView list = screen.findViewById(R.id.shopList);
        StandIn.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // getNextStartedActivity consumes the intent that Robolectric recorded for the tap on the
        // second row.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://reserve.salon.example/shop/2", web.getStringExtra("url"));
    }

    @Test
    public void oneReservationLinkOpensAtOnceAndReservationsOffShowTheText() throws Exception {
        StandIn.start("menu-reserve-one");
        SalonServer one = shops(1, true);
        try {
            MainActivity main = StandIn.launchMain();
            main.findViewById(R.id.function_2).performClick();
            FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
            // With one link the screen is expected to start WebViewActivity on its own, without a
            // list, so the test waits for any started activity.
            StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals("https://reserve.salon.example/shop/1", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        } finally {
            one.stop();
        }
        // Two shops with reservations turned off: the screen is expected to show non_text instead
        // of links.
        SalonServer off = shops(2, false);
        try {
            MainActivity main = StandIn.launchMain();
            main.findViewById(R.id.function_2).performClick();
            FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
            TextView text = screen.findViewById(R.id.non_text);
            StandIn.waitFor(() -> text.getVisibility() == View.VISIBLE);
            assertTrue(text.getText().toString().startsWith("現在ネット予約は受け付けておりません"));
        } finally {
            off.stop();
        }
    }
}
