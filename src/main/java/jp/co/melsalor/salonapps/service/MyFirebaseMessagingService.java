/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in shared preferences along
 * with a flag saying it has not been sent yet. Each incoming data message is turned into up to two
 * broadcasts, a notification, a half-second vibration and the default notification sound. The
 * notification's title and text come from the body and text keys, and its large icon comes from an
 * optional image URL. Tapping it starts NotifyTouchService with the original message. ontimeCode
 * is computed per message and used as both the PendingIntent request code and the notification id.
 */
package jp.co.melsalor.salonapps.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.deploygate.sdk.DeployGate;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.util.Map;

import jp.co.melsalor.salonapps.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // 一意のキーを作るためにlong値から求めたint値
    private int ontimeCode;

    @Override
    public void onNewToken(String token) {
        // Resetting finish_send_id to false alongside the new registration_id records that this
        // token has not been delivered yet.
        SharedPreferences pref = getSharedPreferences("pref_misepuri", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("finish_send_id", false);
        editor.putString("registration_id", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("FCM Received", remoteMessage.getData().toString());
        DeployGate.logDebug("(Log by Yamada) Received : " + remoteMessage.getData().toString());

        Map<String, String> data = remoteMessage.getData();

        String sCoupon = data.get("cp");
        String sTotal = data.get("total");
        String contentType = data.get("content_type");

        // Recomputed for every message; two messages in the same millisecond share an id, and the
        // second notification replaces the first.
        ontimeCode = new Long(System.currentTimeMillis()).hashCode();

        int nCoupon = 0;
        if (sCoupon != null && !sCoupon.isEmpty()) {
            // A non-numeric cp or total throws out of this method before any broadcast or
            // notification is produced.
            nCoupon = Integer.parseInt(sCoupon);
        }

        int nTotal = 0;
        if (sTotal != null && !sTotal.isEmpty()) {
            nTotal = Integer.parseInt(sTotal);
        }

        // クーポンを除いたニュースが１件以上存在する場合
        if (nTotal - nCoupon > 0) {
            Intent intent = new Intent();
            intent.setAction("news_push");
            getBaseContext().sendBroadcast(intent);
        }

        // クーポンが１件以上存在する場合
        if (nCoupon > 0) {
            Intent intent = new Intent();
            // Receivers must register for this exact action string.
            intent.setAction("copupon_push");
            getBaseContext().sendBroadcast(intent);
        }

        String imageUrl = null;
        String body = null;
        String head = null;

        // With both keys present, body becomes the title and text the content. If text is empty,
        // or text is absent, the app name is the title and body is the content.
        if (data.containsKey("body") && data.containsKey("text")) {
            head = data.get("body");
            body = data.get("text");

            if (body.isEmpty()) {
                body = data.get("body");
                head = getString(R.string.app_name);
            }

        } else {
            body = data.get("body");
            head = getString(R.string.app_name);
        }

        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }

        Bitmap bitmap = null;

        if (imageUrl == null || imageUrl.isEmpty()) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        } else {
            try {
                // Picasso's get downloads synchronously, so this callback blocks until the image
                // arrives or fails.
                bitmap = Picasso.with(getApplicationContext()).load(imageUrl).get();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // A failed download is reported to Crashlytics and falls back to the launcher
                // icon, so the notification still shows.
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }

        }

        // タッチ時発動
        Intent i = new Intent(this, NotifyTouchService.class);
        // RemoteMessage is Parcelable, so the whole message travels to NotifyTouchService.
        i.putExtra("message", remoteMessage);
        // Intent equality ignores extras, so a distinct request code per message keeps one
        // message's PendingIntent from being reused for another.
        PendingIntent pendingIntent = PendingIntent.getService(this, ontimeCode, i, 0);

        NotificationCompat.Builder builder;

        // From Android O on, a notification must name a channel, so one is created before building
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // ChannelのID
            String id = "channel_1";
            // Channelの名前
            CharSequence name = "PushInfo";
            // Channelの重要度
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Channelに対しての詳細情報を記載
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel that already exists does not make a duplicate, so repeating this
            // for every message is harmless.
            notificationManager.createNotificationChannel(mChannel);

            // 作成したnotification_channnel_idを渡して、builderを生成
            builder = new NotificationCompat.Builder(this, id);
            builder
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentTitle(head)
                    .setContentText(body)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentIntent(pendingIntent);

            // Posts with the same ontimeCode used for the PendingIntent.
            notificationManager.notify(ontimeCode, builder.build());


        } else {
            // Before O, no channel is needed, so the builder is created without a channel id.
            builder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setContentTitle(head)
                            .setContentText(body)
                            .setLargeIcon(bitmap)
                            .setSmallIcon(R.drawable.push_icon)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

            NotificationManagerCompat.from(getApplicationContext()).notify(ontimeCode, builder.build());

        }

        // 指定した時間バイブレーションさせる
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        // The vibration duration is in milliseconds and runs in addition to whatever the
        // notification itself does.
        vibrator.vibrate(500);

        // 通知音を鳴らす
        try {
            // The sound is played directly, and any failure is printed and ignored so it cannot
            // undo the notification already posted.
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
