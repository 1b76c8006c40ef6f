/*
 * Robolectric tests of the access tab in MainActivity and the FunctionActivity it opens for a
 * shop. Each test passes a device name to StandIn.start and then works through the UI with clicks
 * and polled conditions. The tests cover the shop list, the detail texts and the Intent each
 * button starts, hidden buttons and rows for a shop with less data, buttons that do nothing when
 * the detail did not load, and the timeout dialog when the server stops answering.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.WebViewActivity;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {

    /** Opens the access tab once home has loaded, and waits for its shops. */
    private static ListView accessTab(MainActivity main) {
        // Home's loading dialog must be gone before the tab click; then the helper polls until the
        // list has an adapter and the access tab's own dialog has closed.
        StandIn.waitFor(() -> !main.isShowningDialog());
        main.findViewById(R.id.tabAccess).performClick();
        ListView list = StandIn.tab(main, 3).findViewById(R.id.shopList);
        StandIn.waitFor(() -> list.getAdapter() != null && !main.isShowningDialog());
        return list;
    }

    /** Opens the access screen of the shop at position in the tab's list and waits for its detail. */
    private static FunctionActivity shop(String device, int position) {
        StandIn.start(device);
        MainActivity main = StandIn.launchMain();
        // The view argument is null; the click is routed by position alone.
        accessTab(main).performItemClick(null, position, 0);
        FunctionActivity access = StandIn.open(main, FunctionActivity.class);
        StandIn.waitFor(() -> !access.isShowningDialog());
        return access;
    }

    @Test
    public void theAccessTabListsTheShopsAndATapOpensOne() {
        StandIn.start("access-tab");
        MainActivity main = StandIn.launchMain();
        ListView list = accessTab(main);
        // Compares only the first two adapter items, in order.
        assertEquals(Arrays.asList("サロン本店", "サロン駅前店"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        list.performItemClick(null, 1, 0);
        FunctionActivity access = StandIn.open(main, FunctionActivity.class);
        // The detail is checked by text alone: the tapped shop's name must appear somewhere under
        // container.
        StandIn.waitFor(() -> StandIn.texts(access.findViewById(R.id.container)).contains("サロン駅前店"));
    }

    @Test
    public void theShopDetailShowsTheShopAndItsButtonsOpenTheirTargets() {
        FunctionActivity access = shop("access-detail", 0);
        List<String> texts = StandIn.texts(access.findViewById(R.id.container));
        // containsAll ignores order and extra texts; it only requires every listed label and value
        // to appear.
        assertTrue(texts.containsAll(Arrays.asList("サロン本店", "サロンホンテン", "駅から徒歩3分。落ち着いた空間でお待ちしております。",
                "住所", "〒150-0001\n東京都渋谷区神宮前1-2-3\nサロンビル2F", "電話", "03-1234-5678",
                "営業時間", "10:00〜20:00\n火曜定休", "MEMO", "駐車場はございません。")));
        // the real map fragment attaches (it never becomes ready here)
        assertTrue(access.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentById(R.id.map).isAdded());
        // This shop has no Facebook button while its other link buttons are shown, the reverse of
        // the shop checked in the next test.
        assertEquals(View.GONE, access.findViewById(R.id.buttonFacebook).getVisibility());

        // buttons[i] must open urls[i]. Each getNextStartedActivity call consumes one started
        // Intent, so the loop checks them one per click.
        int[] buttons = {R.id.buttonInstagram, R.id.buttonTwitter, R.id.buttonWeb, R.id.reservationButton};
        String[] urls = {"https://instagram.example/salon_honten", "https://twitter.example/salon_honten",
                "https://www.salon.example/honten", "https://reserve.salon.example/shop/1"};
        for (int i = 0; i < buttons.length; i++) {
            access.findViewById(buttons[i]).performClick();
            Intent web = shadowOf(access).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra("url"));
        }

        access.findViewById(R.id.phoneButton).performClick();
        // The phone button opens a confirmation dialog first; the dial Intent is started only
        // after its positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        Intent dial = shadowOf(access).getNextStartedActivity();
        // ACTION_DIAL puts the number into the dialer without placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:03-1234-5678", dial.getDataString());

        // Registers an activity with a VIEW filter for geo: URIs in the shadow package manager, so
        // the map button's Intent has something to resolve to.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        shadowOf(access.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(access.getPackageManager()).addIntentFilterForActivity(maps, geo);
        access.findViewById(R.id.mapButton).performClick();
        // The coordinates appear twice, as the center and in q, followed by zoom 15.
        assertEquals("geo:35.6702,139.7027?q=35.6702,139.7027&zoom=15", shadowOf(access).getNextStartedActivity().getDataString());
    }

    @Test
    public void aShopWithoutPositionOrLinksShowsNoSuchButtonsOrRows() {
        FunctionActivity access = shop("access-plain", 1);
        // The map button's parent row is hidden as a whole when the shop has no position.
        assertEquals(View.GONE, ((View) access.findViewById(R.id.mapButton).getParent()).getVisibility());
        for (int id : new int[] {R.id.buttonInstagram, R.id.buttonTwitter, R.id.buttonWeb}) {
            assertEquals(View.GONE, access.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, access.findViewById(R.id.buttonFacebook).getVisibility());
        List<String> texts = StandIn.texts(access.findViewById(R.id.accessInfoList));
        // Exact list equality, so order counts, and this shop must show no MEMO row.
        assertEquals(Arrays.asList("住所", "〒160-0022\n東京都新宿区新宿3-4-5", "電話", "03-9876-5432", "営業時間", "11:00〜21:00"), texts);
    }

    @Test
    public void buttonsTappedWhenTheDetailDidNotLoadDoNothing() {
        StandIn.start("access-no-detail");
        MainActivity main = StandIn.launchMain();
        ListView list = accessTab(main);
        // The property changes after the list has loaded and before the tap, so only what happens
        // after the tap is affected.
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        list.performItemClick(null, 0, 0);
        FunctionActivity access = StandIn.open(main, FunctionActivity.class);
        StandIn.waitFor(() -> !access.isShowningDialog());
        for (int id : new int[] {R.id.buttonInstagram, R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonWeb,
                R.id.reservationButton, R.id.phoneButton, R.id.mapButton}) {
            access.findViewById(id).performClick();
        }
        // Checked once after all seven clicks: none of them may have started an activity.
        assertNull(shadowOf(access).getNextStartedActivity());
    }

    @Test
    public void withoutAnAnswerTheAccessTabSaysSo() throws Exception {
        // The server answers while MainActivity launches and is stopped before the tab is opened,
        // so home loads but the access tab's request gets no answer.
        SalonServer gone = SalonServer.start(0);
        StandIn.start("access-offline");
        System.setProperty("salonapps.server", "http://127.0.0.1:" + gone.port());
        MainActivity main = StandIn.launchMain();
        gone.stop();
        main.findViewById(R.id.tabAccess).performClick();
        // Passes once the network_timeout string appears among the texts of the shown dialogs.
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(main.getString(R.string.network_timeout)));
    }
}
