package jp.co.melsalor.salonapps;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.melsalor.salonapps.activity.MainActivity;

/**
 * The README's start: with salonapps.server pointing at the running stand-in, the host launches the
 * launcher activity, lets the app's own code run until MainActivity shows, and prints its texts.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        String server = System.getProperty("salonapps.server");
        if (server == null) {
            throw new IllegalStateException("start the stand-in and pass -Dsalonapps.server=http://127.0.0.1:PORT");
        }
        // the device's id, as a phone has one
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "example-device");
        MainActivity main = StandIn.launchMain();
        ViewPager pager = main.findViewById(R.id.viewPager);
        View page = StandIn.home(main);
        System.out.println("== MainActivity shows (salonapps.server=" + server + "):");
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            // of the tab pages, only the one shown
            for (String text : StandIn.texts(root.getChildAt(i) == pager ? page : root.getChildAt(i))) {
                System.out.println(text);
            }
        }
    }
}
