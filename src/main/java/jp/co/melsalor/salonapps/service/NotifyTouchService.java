/*
 * Runs when a notification is tapped. It moves the RemoteMessage from the starting Intent into the
 * application object, marks it as pending, starts SplashActivity in a new task, and then stops
 * itself.
 */
package jp.co.melsalor.salonapps.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

import jp.co.melsalor.salonapps.activity.SplashActivity;
import jp.co.melsalor.salonapps.application.MisepuriApplication;

/**
 * 通知タップ時に起動される。メッセージをアプリに預けてアプリを開き、
 * ホーム画面がその内容の画面を開く。
 */
public class NotifyTouchService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getParcelableExtra returns null when the extra is absent, and that null is stored as is.
        RemoteMessage message = intent.getParcelableExtra("message");
        MisepuriApplication app = (MisepuriApplication) getApplication();
        // The message is stored before SplashActivity is started, so it is already in the
        // application when the app reads it.
        app.setRemoteMessage(message);
        app.setEnableMessage(true);

        Intent splash = new Intent(this, SplashActivity.class);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splash);
        // stopSelf(startId) stops the service only if no newer start request has arrived since
        // this one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
