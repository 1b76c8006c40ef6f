/*
 * Robolectric tests for MainActivity's home tab, run against the server StandIn starts for each
 * device id. They cover the top images, the recommendation and news blocks, the badges, push token
 * sending, the function buttons, list rows and more links, error dialogs and the in-app browser.
 * keys reads the comma-separated keys in R.string.selected_functions, and function maps a key to
 * its 1-based position to find a function_N or function_image_N view by name. opened reads the
 * intent main last started, returning the url extra for WebViewActivity and the function code for
 * any other screen.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import jp.co.melsalor.salonapps.activity.BaseActivity;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.WebViewActivity;
import jp.co.melsalor.salonapps.common.Common;
import jp.co.melsalor.salonapps.model.AppInfo;
import jp.co.melsalor.salonapps.model.News;
import jp.co.melsalor.salonapps.model.RecommendMenu;
import jp.co.melsalor.salonapps.service.MyFirebaseMessagingService;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // The token tests read and write finish_send_id and registration_id in this preferences
        // file.
        return app.getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE);
    }

    private List<String> keys() {
        return Arrays.asList(app.getString(R.string.selected_functions).split(","));
    }

    /** The view function_N or function_image_N of a key of R.string.selected_functions. */
    private View function(View home, String part, String key) {
        // For example, if selected_functions were "4,5,6", the key "5" would be at index 1 and
        // give function_2; a key that is not in the list gives index -1 and so the name
        // function_0.
        String name = part + (keys().indexOf(key) + 1);
        return home.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    /** The function code (or WebView url) the last started activity was opened with. */
    private static String opened(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // WebViewActivity intents carry the page in the url extra, and every other screen is told
        // what to show through ARG_FUNCTION.
        return next.getComponent().getClassName().equals(WebViewActivity.class.getName())
                ? next.getStringExtra("url") : next.getStringExtra(BaseActivity.ARG_FUNCTION);
    }

    @Test
    public void homeShowsTopInfoImagesAndNews() {
        StandIn.start("home-top");
        View home = StandIn.home(StandIn.launchMain());

        assertEquals(Arrays.asList("おすすめ商品", "モイストシャンプー", "3,300円", "ヘアトリートメント", "3,850円", "ヘアオイル", "2,750円"),
                StandIn.texts(home.findViewById(R.id.recommendItemBase)));   // no more link: 6 at most
        assertEquals(Arrays.asList("おすすめメニュー", "髪質改善トリートメント", "白髪ぼかしハイライト", "メンズ眉カット", "もっと見る"),
                StandIn.texts(home.findViewById(R.id.recommendMenuBase)));
        assertEquals(Arrays.asList("お知らせ", "アプリ会員様限定クーポン", "2024/12/01", "年末のご予約", "2024/11/15", "秋のキャンペーン", "2024/09/10", "もっと見る"),
                StandIn.texts(home.findViewById(R.id.newsBase)));
        // three top images: the sliding pager, started in the middle of its loop
        ViewPager slider = home.findViewById(R.id.viewPager);
        // Three top images use the sliding viewPager and hide the still TopImage pager.
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.TopImage).getVisibility());
        assertEquals(500, slider.getCurrentItem());
        // Common.appInfo is static and is filled from the app info that home loaded, including the
        // blog URL used by key 28.
        assertEquals("https://blog.salon.example/", Common.appInfo.getBlog_url());
    }

    @Test
    public void oneTopImageShowsTheStillPager() throws Exception {
        StandIn.start("home-one-image");
        JSONObject data = StandIn.data();
        // top_images is replaced by a single image before startOn serves the data, and that makes
        // home switch to the still pager.
        data.getJSONObject("app").put("top_images", new JSONArray().put(new JSONObject().put("image", "upload/top/top1.jpg")));
        SalonServer oneImage = StandIn.startOn(data);
        try {
            View home = StandIn.home(StandIn.launchMain());
            ViewPager still = home.findViewById(R.id.TopImage);
            assertEquals(View.VISIBLE, still.getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.viewPager).getVisibility());
            // The still pager also starts at item 500, just like the sliding one.
            assertEquals(500, still.getCurrentItem());
        } finally {
            oneImage.stop();
        }
    }

    @Test
    public void badgesFollowWhatTheDeviceHasRead() throws Exception {
        StandIn.start("home-badges");
        MainActivity main = StandIn.launchMain();
        View home = StandIn.home(main);
        // The dot on the first function image shows that there are unread messages.
        assertEquals(View.VISIBLE, home.findViewById(R.id.function_image_1_notification).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.couponBadge).getVisibility());

        for (int id = 1; id <= 12; id++) {
            // Messages 1 to 12 are marked as read on the server for this device, and changeTab(0)
            // then reloads home with that state.
            StandIn.post("message/read", "home-badges", "message_id", "" + id);
        }
        main.changeTab(0);
        home = StandIn.home(main);
        assertEquals(View.GONE, home.findViewById(R.id.function_image_1_notification).getVisibility());
        // The coupon badge stays visible, because it follows the coupons and not the messages.
        assertEquals(View.VISIBLE, main.findViewById(R.id.couponBadge).getVisibility());
    }

    @Test
    public void newPushTokenIsSentOnce() throws Exception {
        StandIn.start("home-token");
        // onNewToken has to store the token and set finish_send_id to false; the default of true
        // means only a stored false passes this check.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertFalse(prefs().getBoolean("finish_send_id", true));
        MainActivity main = StandIn.launchMain();
        StandIn.home(main);
        assertEquals("token-1", StandIn.server.device("home-token").getString("device_token"));
        // Home's load sends the stored token to the server and then sets the flag, so the same
        // token is not sent again.
        assertTrue(prefs().getBoolean("finish_send_id", false));

        // A new registration_id is written directly while finish_send_id stays true, so the next
        // load of home sends nothing and the server keeps token-1.
        prefs().edit().putString("registration_id", "token-2").commit();
        main.changeTab(0);
        StandIn.home(main);
        assertEquals("token-1", StandIn.server.device("home-token").getString("device_token"));
    }

    @Test
    public void functionButtonsOpenTheirScreens() {
        StandIn.start("home-functions");
        MainActivity main = StandIn.launchMain();
        View home = StandIn.home(main);
        for (String key : keys()) {
            // Each selected function must show an image, and the key is used as the failure
            // message.
            assertNotNull(key, ((ImageView) function(home, "function_image_", key)).getDrawable());
            function(home, "function_", key).performClick();
            // Keys 28, 29 and 15 open web pages (the blog, the site and the chart), while every
            // other key opens a screen whose function code is the key itself.
            String expected = key.equals("28") ? "https://blog.salon.example/" : key.equals("29") ? "https://www.salon.example/"
                    : key.equals("15") ? "https://karte.salon.example/" : key;
            assertEquals(expected, opened(main));
        }
    }

    @Test
    public void listRowsAndMoreLinksOpenTheirScreens() {
        StandIn.start("home-lists");
        MainActivity main = StandIn.launchMain();
        View home = StandIn.home(main);
        ListView menus = home.findViewById(R.id.recommendMenuList);
        // Row 1 opens function 18 and passes the whole RecommendMenu as a parcel in ARG_DATA.
        menus.performItemClick(menus.getChildAt(1), 1, 1);
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals("18", menu.getStringExtra(BaseActivity.ARG_FUNCTION));
        assertEquals("白髪ぼかしハイライト", ((RecommendMenu) menu.getParcelableExtra(FunctionActivity.ARG_DATA)).getTitle());

        ListView news = home.findViewById(R.id.newsList);
        news.performItemClick(news.getChildAt(0), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // A news row opens function 19 with its News object, here the first item in the list.
        assertEquals("19", detail.getStringExtra(BaseActivity.ARG_FUNCTION));
        assertEquals("アプリ会員様限定クーポン", ((News) detail.getParcelableExtra(FunctionActivity.ARG_DATA)).getTitle());

        home.findViewById(R.id.recommendItemMore).performClick();
        // The more links open the functions 31, 17 and 2 for items, menus and news.
        assertEquals("31", opened(main));
        home.findViewById(R.id.recommendMenuMore).performClick();
        assertEquals("17", opened(main));
        home.findViewById(R.id.newsMore).performClick();
        assertEquals("2", opened(main));
    }

    @Test
    public void missingAnswerAndMissingBlogUrlShowDialogs() {
        StandIn.start("home-errors");
        MainActivity main = StandIn.launchMain();
        StandIn.home(main);
        // The property is changed only after home loaded once, so the reload that changeTab(0)
        // starts gets no answer and shows the timeout dialog.
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        main.changeTab(0);
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(app.getString(R.string.network_timeout)));

        // With blog_url blank, the blog button has to show a dialog and start no activity.
        Common.appInfo = new Gson().fromJson("{\"blog_url\":\"\"}", AppInfo.class);
        // StandIn.tab gives home's view anew, because the reload may have rebuilt it.
        function(StandIn.tab(main, 0), "function_", "28").performClick();
        assertTrue(StandIn.dialogTexts().contains("現在ブログ機能は使用できません"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void inAppBrowserNavigates() {
        StandIn.start("home-browser");
        MainActivity main = StandIn.launchMain();
        View home = StandIn.home(main);
        function(home, "function_", "29").performClick();
        WebViewActivity browser = StandIn.open(main, WebViewActivity.class);
        WebView webView = browser.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://www.salon.example/", shadow.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode()); // no http parts in an https page

        // Two history entries are pushed, so a back step has somewhere to go and leaves the menu
        // page as the forward entry.
        shadow.pushEntryToHistory("https://www.salon.example/");
        shadow.pushEntryToHistory("https://www.salon.example/menu");   // the user followed a link
        browser.findViewById(R.id.footerBack).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        // After goBack the URL is the site again; the forward step then returns to the menu page,
        // and that is what the external browser is given.
        assertEquals("https://www.salon.example/", webView.getUrl());
        browser.findViewById(R.id.footerNext).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        browser.findViewById(R.id.footerUpdate).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        browser.findViewById(R.id.footerBrouse).performClick();
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.salon.example/menu", external.getDataString());
        // a link the WebView cannot show goes to the app that can
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0312345678"));
        assertEquals("tel:0312345678", shadowOf(browser).getNextStartedActivity().getDataString());

        // the chart opens without the open-in-browser button
        function(home, "function_", "15").performClick();
        assertEquals(View.INVISIBLE, StandIn.open(main, WebViewActivity.class).findViewById(R.id.footerBrouse).getVisibility());
    }
}
