package jp.co.melsalor.salonapps;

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
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "example-device");
        MainActivity main = StandIn.launchMain();
        StandIn.waitFor(() -> !main.isFinishing() && StandIn.texts(main.getWindow().getDecorView()).size() > 3);
        System.out.println("== MainActivity shows (salonapps.server=" + server + "):");
        for (String text : StandIn.texts(main.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
