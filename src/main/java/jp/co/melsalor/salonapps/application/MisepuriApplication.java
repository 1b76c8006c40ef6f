/*
 * Holds process-wide state and helpers that the activities share. It sets up Firebase once from
 * string resources and exposes the private preferences file, the device and app identifiers, login
 * state and network state. It also keeps a push message and an on/off flag that callers set and
 * read. The BLE methods start and stop scans through either the newer scanner API or the legacy
 * adapter callback and keep isBeaconSurviceConnected in step; a scan is stopped only when stop is
 * given the same callback object that was passed to start.
 */
package jp.co.melsalor.salonapps.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.melsalor.salonapps.R;

public class MisepuriApplication extends Application {

    /** BLEスキャン中かどうか (スタンプ・クーポンがビーコン検出を待つか決める) */
    public boolean isBeaconSurviceConnected = false;

    private Activity currentActivity;
    private RemoteMessage remoteMessage;
    private boolean enableMessage = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // google-services.xml の値で Firebase を初期化する
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .setProjectId(getString(R.string.project_id))
                    .build());
        }
    }

    public SharedPreferences getSharedPreferences() {
        // Every caller goes through this one private file, so a value such as member_no written in
        // one screen is read by all the others.
        return getSharedPreferences("pref_misepuri", MODE_PRIVATE);
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppId() {
        return getString(R.string.app_id);
    }

    public String getMemberNo() {
        return getSharedPreferences().getString("member_no", "");
    }

    /** 端末登録済み (会員番号あり) ならログイン済み */
    public boolean isLogin() {
        // A missing member_no reads as the default and counts as not logged in; any stored
        // non-empty number counts as logged in.
        return !getMemberNo().isEmpty();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as disconnected.
        return info != null && info.isConnected();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public RemoteMessage getRemoteMessage() {
        return remoteMessage;
    }

    public void setRemoteMessage(RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    public boolean isEnableMassage() {
        return enableMessage;
    }

    public void setEnableMessage(boolean enableMessage) {
        this.enableMessage = enableMessage;
    }

    public void startScanBLE(ScanCallback callback) {
        BluetoothLeScanner scanner = getLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan starts and
        // the flag stays as it was.
        if (scanner != null) {
            scanner.startScan(callback);
            isBeaconSurviceConnected = true;
        }
    }

    public void stopScanBLE(ScanCallback callback) {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
        // Cleared even when no scanner is available, so the flag reads false after any stop.
        isBeaconSurviceConnected = false;
    }

    public void startLegacyScanBLE(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // startLeScan returns false when the scan cannot begin, and then the flag is left
        // unchanged.
        if (adapter != null && adapter.startLeScan(callback)) {
            isBeaconSurviceConnected = true;
        }
    }

    public void stopLegacyScanBLE(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            adapter.stopLeScan(callback);
        }
        isBeaconSurviceConnected = false;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Null is passed on when there is no Bluetooth service, and the callers check for it
        // before scanning.
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
