/*
 * Robolectric tests of news: the paged list, the detail with likes and sharing, and Firebase
 * pushes that post a notification, light badges and open a detail when tapped. Each test starts a
 * server through StandIn under its own device id and launches MainActivity. It then waits in
 * StandIn.waitFor until loads finish and no dialog is showing. Effects on the server, such as read
 * marks and likes, are checked through StandIn.server.device(id). Push tests build RemoteMessage
 * data maps and pass them to MyFirebaseMessagingService, or wrap them in an intent for
 * NotifyTouchService. That service's SplashActivity intent is checked before MainActivity is
 * launched.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.SplashActivity;
import jp.co.melsalor.salonapps.enums.Function;
import jp.co.melsalor.salonapps.fragment.NewsDetailFragment;
import jp.co.melsalor.salonapps.model.News;
import jp.co.melsalor.salonapps.service.MyFirebaseMessagingService;
import jp.co.melsalor.salonapps.service.NotifyTouchService;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * This is the Robolectric application, used for the notification service and the package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A missing view throws NullPointerException, and a view that is not a TextView throws
     * ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The news list ("2", home's more link) once its first page is shown. */
    private static FunctionActivity newsList(MainActivity main) {
        StandIn.home(main).findViewById(R.id.newsMore).performClick();
        FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
        // A set adapter shows the first page has arrived, and a closed dialog shows its request is
        // over.
        StandIn.waitFor(() -> ((ListView) screen.findViewById(R.id.listView)).getAdapter() != null && !screen.isShowningDialog());
        return screen;
    }

    private static void scrollToTheEnd(FunctionActivity screen) {
        NestedScrollView scroll = screen.findViewById(R.id.nestedScrollView);
        // Scrolling by the child's full height moves the view to its bottom. The tests expect
        // reaching the bottom to request the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
    }

    /** The screen once it shows a news detail and has marked it read. */
    private static FunctionActivity detail(FunctionActivity screen) {
        // The view is looked up before text() because text() would throw on a missing contents
        // view. A non-empty text means the detail has been bound.
        StandIn.waitFor(() -> screen.findViewById(R.id.contents) != null && !text(screen, R.id.contents).isEmpty() && !screen.isShowningDialog());
        return screen;
    }

    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x");
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    /** The notification's tap (NotifyTouchService with extra message) opens the app with the message pending. */
    private static MainActivity openFromNotification(Intent tap) {
        // This runs the service as the system would for the notification tap, with flags 0 and
        // start id 1.
        Robolectric.buildService(NotifyTouchService.class, tap).create().startCommand(0, 1);
        // Robolectric only records started activities and does not launch them, so after checking
        // the SplashActivity intent the test launches MainActivity itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        return StandIn.launchMain();
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) needs at least one posted notification. An empty list throws
        // IndexOutOfBoundsException.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void newsListLoadsPagesAndOpensTheDetail() throws Exception {
        StandIn.start("news-list");
        FunctionActivity screen = newsList(StandIn.launchMain());
        ListView list = screen.findViewById(R.id.listView);
        // The first page shows 10 items. After the scroll the second page adds 2, for 12.
        assertEquals(10, list.getAdapter().getCount());
        scrollToTheEnd(screen);
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);

        // Position 11 is the last row, one appended from the second page.
        list.performItemClick(null, 11, 11);
        detail(screen);
        assertEquals(Arrays.asList("オープンのお知らせ", "2024/01/10", "サロン本店がオープンしました。"),
                Arrays.asList(text(screen, R.id.title), text(screen, R.id.updated_at), text(screen, R.id.contents)));
        // Opening the detail is expected to record news id "1" as read for this device.
        assertTrue(StandIn.server.device("news-list").getJSONObject("read").has("1"));
    }

    @Test
    public void failedPageShowsTheTimeoutAndAddsNothing() {
        StandIn.start("news-list-offline");
        FunctionActivity screen = newsList(StandIn.launchMain());
        // Only requests made after this point go to a port where nothing answers, so the first
        // page is already loaded.
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        scrollToTheEnd(screen);
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(RuntimeEnvironment.getApplication().getString(R.string.network_timeout)));
        // The failed second page leaves the count at the first page's 10.
        assertEquals(10, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void theDetailAlsoShowsInTheMainScreen() {
        StandIn.start("news-main");
        MainActivity main = StandIn.launchMain();
        // A News item is taken from the loaded home list, so the fragment gets data the app itself
        // produced.
        News news = (News) ((ListView) StandIn.home(main).findViewById(R.id.newsList)).getAdapter().getItem(0);
        NewsDetailFragment detail = NewsDetailFragment.newInstance(news);
        // commitNow attaches the fragment synchronously, so getView returns its view on the next
        // line.
        main.getSupportFragmentManager().beginTransaction().add(detail, "news").commitNow();
        assertEquals(news.getTitle(), ((TextView) detail.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aDetailWithAFunctionOpensOverTheList() {
        StandIn.start("news-function");
        FunctionActivity screen = newsList(StandIn.launchMain());
        NewsDetailFragment detail = NewsDetailFragment.newInstance((News) ((ListView) screen.findViewById(R.id.listView)).getAdapter().getItem(0));
        detail.setFunction(Function.HOME);
        screen.addFragment(detail);
        // detail() waits until the contents are bound. The fragment in the container must then be
        // this one.
        assertEquals(detail, detail(screen).getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void likeTogglesAndSharingNeedsTheApp() throws Exception {
        StandIn.start("news-like");
        MainActivity main = StandIn.launchMain();
        ((ListView) StandIn.home(main).findViewById(R.id.newsList)).performItemClick(null, 0, 0);
        FunctionActivity screen = detail(StandIn.open(main, FunctionActivity.class));
        ImageView like = screen.findViewById(R.id.favorite);
        like.performClick();
        StandIn.waitFor(() -> !screen.isShowningDialog());
        // After the first tap, id "12" is expected in liked_news and the icon switches to its on
        // state. A second tap reverses both.
        assertTrue(StandIn.server.device("news-like").getJSONObject("liked_news").has("12"));
        assertEquals(R.drawable.icon_favorite_on, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        StandIn.waitFor(() -> !screen.isShowningDialog());
        assertFalse(StandIn.server.device("news-like").getJSONObject("liked_news").has("12"));
        assertEquals(R.drawable.icon_favorite, shadowOf(like.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.line).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        // The dialog's texts are read in order: title, message and button.
        assertEquals(Arrays.asList("シェアできません", "LINEアプリがインストールされていません。", "OK"), StandIn.dialogTexts());

        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).installPackage(twitter);
        screen.findViewById(R.id.twitter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("twitter://post?message="));
    }

    @Test
    public void pushMessageNotifiesAndLightsTheBadges() {
        StandIn.start("news-push");
        MainActivity main = StandIn.launchMain();
        View badge = StandIn.home(main).findViewById(R.id.function_image_1_notification);
        // as after a load that found nothing new
        badge.setVisibility(View.GONE);
        // The coupon badge is cleared too, so both visible badges asserted below can only come
        // from the push.
        main.setCouponNotification(false);

        // setupService creates the service so onMessageReceived can be called directly. The data
        // keys body and text are expected to become the notification's title and text.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(push("body", "新着", "text", "本文", "total", "2", "cp", "1"));
        StandIn.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.couponBadge).getVisibility());
        assertEquals("新着", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本文", lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tappedNewsNotificationOpensItsDetail() {
        StandIn.start("news-tap");
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(push("body", "新着", "text", "秋のキャンペーン", "total", "1", "content_type", "1", "id", "10"));
        // The tap target must be a service. Its saved Intent is replayed through
        // openFromNotification.
        assertTrue(shadowOf(lastNotification().contentIntent).isServiceIntent());
        MainActivity main = openFromNotification(shadowOf(lastNotification().contentIntent).getSavedIntent());
        StandIn.home(main);
        assertEquals("秋のキャンペーン", text(detail(StandIn.open(main, FunctionActivity.class)), R.id.title));
    }

    @Test
    public void pendingUnknownNewsGoesBackAndCouponOpensTheCouponTab() {
        StandIn.start("news-pending");
        // Id "999" is expected to match no news, so the FunctionActivity that opens for it
        // finishes itself.
        MainActivity main = openFromNotification(new Intent().putExtra("message", push("content_type", "1", "id", "999")));
        StandIn.home(main);
        FunctionActivity screen = StandIn.open(main, FunctionActivity.class);
        StandIn.waitFor(screen::isFinishing);

        // A pending message with content_type "2" is expected to leave the main screen on content
        // type "3".
        MainActivity coupon = openFromNotification(new Intent().putExtra("message", push("content_type", "2", "cp", "1")));
        StandIn.waitFor(() -> "3".equals(coupon.getCurrentContentType()));
    }
}
