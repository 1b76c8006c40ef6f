/*
 * Robolectric tests for MainActivity's coupon tab and for the Twitter share flow started from it,
 * checked against the per-device records the server keeps. couponTab waits for home's load, opens
 * tab 1 and waits until either the coupon pager or the no-coupon view is visible. page and title
 * read the page that is currently shown through the pager's adapter. use touches the use button,
 * types the code into the dialog and waits for the answer's dialog, and the tests then read the
 * server's used_coupons record for that device.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.adapter.CouponPagerAdapter;
import jp.co.melsalor.salonapps.fragment.CouponSnsFragment;
import jp.co.melsalor.salonapps.fragment.CouponSnsThankFragment;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /** Opens the coupon tab once home has loaded, and waits until its coupons (or none) show. */
    private static View couponTab(MainActivity main) {
        // The tab is clicked only after home's own load has ended, so that load's dialog cannot be
        // mistaken for the coupon load.
        StandIn.waitFor(() -> !main.isShowningDialog());
        main.findViewById(R.id.tabCoupon).performClick();
        View tab = StandIn.tab(main, 1);
        // Either outcome ends the wait, so the same helper works both for devices with coupons and
        // for a device without any.
        StandIn.waitFor(() -> !main.isShowningDialog() && (tab.findViewById(R.id.couponBase).getVisibility() == View.VISIBLE
                || tab.findViewById(R.id.noCoupon).getVisibility() == View.VISIBLE));
        return tab;
    }

    /** The coupon page shown. */
    private static View page(View tab) {
        ViewPager pager = tab.findViewById(R.id.couponViewPager);
        // The page is looked up by the pager's current item each time, so callers have to call
        // page again after the page changes.
        return ((CouponPagerAdapter) pager.getAdapter()).findFragmentByPosition(pager, pager.getCurrentItem()).getView();
    }

    private static String title(View tab) {
        return ((TextView) page(tab).findViewById(R.id.title)).getText().toString();
    }

    /** Touches the shown coupon's use button, enters the code and waits for the answer's dialog. */
    private static void use(MainActivity main, View tab, String code) {
        // The button is driven by a single ACTION_DOWN touch at 0,0 rather than by performClick,
        // because the helper relies on the button acting on that touch.
        page(tab).findViewById(R.id.couponUseButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // enterText returns the code dialog's texts, which must include the use message before the
        // code counts as entered.
        assertTrue(StandIn.enterText(code).contains(main.getString(R.string.tab_coupon_use_message_1)));
        // The helper is done only when the load has ended and the dialog with the answer is
        // showing.
        StandIn.waitFor(() -> !main.isShowningDialog() && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theCouponTabShowsTheDevicesCouponsAsPages() {
        StandIn.start("coupon-list");
        MainActivity main = StandIn.launchMain();
        View tab = couponTab(main);
        ViewPager pager = tab.findViewById(R.id.couponViewPager);
        // the stamp card's coupon is not earned yet
        assertEquals(3, pager.getAdapter().getCount());
        // There is one indicator dot for each page, so three pages give three dots.
        assertEquals(3, ((LinearLayout) tab.findViewById(R.id.indicator)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.couponBadge).getVisibility());
        assertEquals("初回限定20%OFF", title(tab));
        assertTrue(StandIn.texts(page(tab)).contains("20%OFF"));

        // The next arrow moves to the second page, and page(tab) then reads that page anew.
        page(tab).findViewById(R.id.next_arrow).performClick();
        assertTrue(StandIn.texts(page(tab)).containsAll(List.of("カット+カラー", "特別価格 8800円", "3回まで利用可能")));
        page(tab).findViewById(R.id.detailButton).performClick();
        assertEquals(View.VISIBLE, page(tab).findViewById(R.id.detailContents).getVisibility());
        page(tab).findViewById(R.id.detailButton).performClick();
        assertEquals(View.GONE, page(tab).findViewById(R.id.detailContents).getVisibility());
        page(tab).findViewById(R.id.back_arrow).performClick();
        assertEquals("初回限定20%OFF", title(tab));

        // a swipe to the last page closes the detail left open
        page(tab).findViewById(R.id.detailButton).performClick();
        // The first page's view is kept so the test can check that swiping away from it closed its
        // open detail.
        View first = page(tab);
        pager.setCurrentItem(2);
        assertEquals("トリートメント", title(tab));
        assertEquals(View.GONE, first.findViewById(R.id.detailContents).getVisibility());
        // On the last page the next arrow is GONE, since no page follows it.
        assertEquals(View.GONE, page(tab).findViewById(R.id.next_arrow).getVisibility());
    }

    @Test
    public void withoutCouponsTheTabSaysSo() throws Exception {
        StandIn.start("coupon-none");
        // StandIn.data gives the server's data as JSON; here its coupons are replaced by an empty
        // array, and startOn serves that data from a second server.
        SalonServer none = StandIn.startOn(StandIn.data().put("coupons", new JSONArray()));
        try {
            View tab = couponTab(StandIn.launchMain());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.noCoupon).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.couponBase).getVisibility());
        } finally {
            // The second server is stopped in finally, so it is shut down even when an assertion
            // fails.
            none.stop();
        }
    }

    @Test
    public void theRightCodeUsesTheCouponAndTheListReloadsWithoutIt() throws Exception {
        SalonServer server = StandIn.start("coupon-use");
        MainActivity main = StandIn.launchMain();
        View tab = couponTab(main);
        use(main, tab, "1111");
        assertTrue(StandIn.dialogTexts().contains(main.getString(R.string.tab_coupon_used_message_1)));
        // used_coupons counts the uses for each coupon id, and one use of coupon 1 gives 1.
        assertEquals(1, server.device("coupon-use").getJSONObject("used_coupons").getInt("1"));

        // Confirming the used dialog reloads the list; the used coupon is gone, which leaves two
        // pages starting with カット+カラー.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        StandIn.waitFor(() -> !main.isShowningDialog());
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.couponViewPager)).getAdapter().getCount());
        assertEquals("カット+カラー", title(tab));
    }

    @Test
    public void aUseThatGetsNoAnswerAfterAUsedOneIsNotShownAsDone() {
        StandIn.start("coupon-use-lost");
        MainActivity main = StandIn.launchMain();
        View tab = couponTab(main);
        use(main, tab, "1111");
        // closed with the back key: the list stays as it was
        ShadowDialog.getLatestDialog().cancel();
        // The property is changed only after the first use succeeded, so the second use gets no
        // answer and has to show false_code, not the used message.
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        use(main, tab, "1111");
        assertTrue(StandIn.dialogTexts().contains(main.getString(R.string.false_code)));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        SalonServer server = StandIn.start("coupon-wrong");
        MainActivity main = StandIn.launchMain();
        use(main, couponTab(main), "9999");
        assertTrue(StandIn.dialogTexts().contains(main.getString(R.string.false_code)));
        // A refused code leaves no use recorded for coupon 1.
        assertFalse(server.device("coupon-wrong").getJSONObject("used_coupons").has("1"));
    }

    /** Opens the Twitter share list from the coupon tab and posts its first coupon. */
    private static FunctionActivity shareOnTwitter(String device) {
        StandIn.start(device);
        MainActivity main = StandIn.launchMain();
        // twitterButton opens FunctionActivity with a list of coupons that can be shared.
        couponTab(main).findViewById(R.id.twitterButton).performClick();
        FunctionActivity share = StandIn.open(main, FunctionActivity.class);
        ListView list = share.findViewById(R.id.listView);
        // The adapter is set only after the share list has loaded, so the test waits for it and
        // for the dialog to close.
        StandIn.waitFor(() -> list.getAdapter() != null && !share.isShowningDialog());
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Tapping the first row shows a confirmation dialog with its title and the message that
        // will be posted.
        assertTrue(StandIn.dialogTexts().containsAll(List.of("Twitterでシェア", "サロンの初回クーポンがお得！ #salon")));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        return share;
    }

    @Test
    public void sharingWithoutTheAppShowsTheFailDialog() {
        shareOnTwitter("coupon-share-noapp");
        assertTrue(StandIn.dialogTexts().contains("Twitterアプリがインストールされていません。"));
    }

    @Test
    public void afterASharingTheThanksShow() {
        // Registering the Twitter package makes the app see it as installed; without this step the
        // share ends in the "not installed" dialog of the previous test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.twitter.android");
        FunctionActivity share = shareOnTwitter("coupon-share");
        Intent post = shadowOf(share).getNextStartedActivityForResult().intent;
        assertTrue(post.getDataString().startsWith("twitter://post?message="));
        // A RESULT_OK fed back to the share screen switches its container to the thanks fragment,
        // and the back button there returns to the share list.
        shadowOf(share).receiveResult(post, Activity.RESULT_OK, null);
        StandIn.waitFor(() -> share.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CouponSnsThankFragment);
        share.findViewById(R.id.backButton).performClick();
        StandIn.waitFor(() -> share.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CouponSnsFragment);
    }
}
