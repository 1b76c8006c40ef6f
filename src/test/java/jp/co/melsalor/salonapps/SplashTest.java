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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.melsalor.salonapps.activity.InitialActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.SplashActivity;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void firstLaunchRegistersTheDeviceAndOpensTheTabs() throws Exception {
        SalonServer server = StandIn.start("splash-new");
        Intent next = StandIn.launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        JSONObject device = server.device("splash-new");
        assertNotNull(device);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE);
        assertEquals(device.getString("member_no"), prefs.getString("member_no", null));
        assertTrue(prefs.contains("device_id"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("1", main.getCurrentContentType());
    }

    @Test
    public void askingServerOpensTheInitialScreen() throws Exception {
        File data = File.createTempFile("salon-data", ".json");
        String text = new String(Files.readAllBytes(new File("stubs/server/salon-data.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), text.replace("\"question_display\": 0", "\"question_display\": 1").getBytes(StandardCharsets.UTF_8));
        SalonServer asking = SalonServer.start(0, data);
        try {
            StandIn.start("splash-asked");
            System.setProperty("salonapps.server", "http://127.0.0.1:" + asking.port());
            assertEquals(InitialActivity.class.getName(), StandIn.launch().getComponent().getClassName());
        } finally {
            asking.stop();
        }
    }

    @Test
    public void noNetworkShowsTheNetworkError() {
        StandIn.start("splash-offline");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(StandIn.dialogTexts().contains(RuntimeEnvironment.getApplication().getString(R.string.network_error)));
    }
}
