package jp.co.melsalor.salonapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.SplashActivity;
import jp.co.melsalor.salonapps.adapter.TabFragmentPagerAdapter;
import jp.co.melsalor.salonapps.common.HttpHelper;
import okhttp3.FormBody;
import salonserver.SalonServer;

/** The tests' one helper: the server stand-in in-process, the setting pointed at it, and the host's part. */
public final class StandIn {

    public static SalonServer server;

    private StandIn() {
    }

    /** Starts the stand-in once, points salonapps.server at it and gives this device an ANDROID_ID. */
    public static SalonServer start(String deviceId) {
        if (server == null) {
            try {
                server = SalonServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("salonapps.server", "http://127.0.0.1:" + server.port());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        return server;
    }

    /** The stand-in's data, read anew from its file, for a test to change. */
    public static JSONObject data() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/salon-data.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Another stand-in on the given data, with salonapps.server pointed at it; the caller stops it. */
    public static SalonServer startOn(JSONObject data) throws IOException {
        File file = File.createTempFile("salon-data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        SalonServer other = SalonServer.start(0, file);
        System.setProperty("salonapps.server", "http://127.0.0.1:" + other.port());
        return other;
    }

    /** A second stand-in whose salon asks unregistered members to register (question_display 1). */
    public static SalonServer asking;

    /** Like start, but points salonapps.server at the asking stand-in, so launch() leads to InitialActivity. */
    public static SalonServer startAsking(String deviceId) {
        start(deviceId);
        if (asking == null) {
            try {
                JSONObject data = data();
                data.getJSONObject("app").put("question_display", 1);
                asking = startOn(data);
            } catch (IOException | JSONException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("salonapps.server", "http://127.0.0.1:" + asking.port());
        return asking;
    }

    /** Runs the main looper until the condition holds; background calls and timers run meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // what is already posted (a fragment's start, a load's beginning) runs before the first check
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part of a launch: Splash runs until it starts the next activity, which is returned. */
    public static Intent launch() {
        // the app-wide list of started activities may still hold an intent from an earlier step
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Launches the app, opens the MainActivity that Splash starts and waits for the home's load (its progress dialog blocks taps). */
    public static MainActivity launchMain() {
        Intent next = launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> !main.isShowningDialog());
        return main;
    }

    /** The view of MainActivity's tab page at position (0 home, 1 coupon, 2 menu, 3 access, 4 settings). */
    public static View tab(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        return ((TabFragmentPagerAdapter) pager.getAdapter()).findFragmentByPosition(pager, position).getView();
    }

    /** The home tab's view once its load (top info, images, badges) has ended. */
    public static View home(MainActivity main) {
        View page = tab(main, 0);
        waitFor(() -> page.findViewById(R.id.newsBase).getVisibility() == View.VISIBLE && !main.isShowningDialog());
        return page;
    }

    /** Posts a backend call for a device straight to the stand-in (what another device or an earlier visit did); returns the answer. */
    public static JSONObject post(String call, String deviceId, String... fieldsAndValues) throws JSONException {
        FormBody.Builder form = new FormBody.Builder().add("device_id", deviceId);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            form.add(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return new JSONObject(HttpHelper.getData("http://api.example/index.php/services/" + call, form));
    }

    /** The activity that the given one started last, created and shown. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Waits for the input dialog (EditTextDialog), types the text and confirms; returns the texts the dialog showed. */
    public static List<String> enterText(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.dialogEditText) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogEditText).getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = dialogTexts();
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(text);
        dialog.findViewById(R.id.dialogPositive).performClick();
        return shown;
    }
}
