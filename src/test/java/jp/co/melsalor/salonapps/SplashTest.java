/*
 * Tests what SplashActivity does at launch. On a plain server, the first launch creates the
 * device's record, stores member_no and device_id in preferences and opens MainActivity. On the
 * asking server it opens InitialActivity instead, and with no network it shows the network error
 * dialog.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melsalor.salonapps.activity.InitialActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.SplashActivity;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void firstLaunchRegistersTheDeviceAndOpensTheTabs() throws Exception {
        // start also sets ANDROID_ID to "splash-new", the id the server record is then looked up
        // by.
        SalonServer server = StandIn.start("splash-new");
        Intent next = StandIn.launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        JSONObject device = server.device("splash-new");
        assertNotNull(device);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE);
        // The member_no stored on the device must equal the one the server issued for this device.
        assertEquals(device.getString("member_no"), prefs.getString("member_no", null));
        assertTrue(prefs.contains("device_id"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // MainActivity built from Splash's intent has five tab pages.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("1", main.getCurrentContentType());
    }

    @Test
    public void askingServerOpensTheInitialScreen() {
        StandIn.startAsking("splash-asked");
        assertEquals(InitialActivity.class.getName(), StandIn.launch().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsTheNetworkError() {
        StandIn.start("splash-offline");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail before any server call.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(StandIn.dialogTexts().contains(RuntimeEnvironment.getApplication().getString(R.string.network_error)));
    }
}
