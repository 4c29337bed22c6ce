/*
 * Handles each incoming Firebase data message: it plays the default notification sound, posts a
 * system notification and sends a local broadcast. The "message" and "expire" values from the data
 * map follow two paths that both end in MainActivity.addMessage. One is the "NewMessagData"
 * broadcast, which MainActivity receives only while it is started. The other is the notification's
 * tap intent, whose extras MainActivity.onCreate reads.
 */
package nl.pelmetro.uwchef;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String,String> data = remoteMessage.getData();

        playNotification();
        createNotification(data.get("message"), data.get("expire"));

        // The action string must match the IntentFilter that MainActivity registers in onStart.
        Intent intent = new Intent("NewMessagData");
        intent.putExtra("message", data.get("message"));
        intent.putExtra("expire", data.get("expire"));

        broadcaster.sendBroadcast(intent);
    }

    protected void playNotification() {
        // Any failure while looking up or playing the sound is caught, so the notification and
        // broadcast still go out.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createNotification(String message, String expire) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(message)
                        .setContentText("Kijk snel in de app");

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("message", message);
        resultIntent.putExtra("expire", expire);

        // With request code 0 and FLAG_UPDATE_CURRENT, the pending intent is shared, and its
        // extras are replaced by those of the newest message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means each new notification replaces the previous one instead of stacking.
        int notifyID = 1;

        notificationManager.notify(
                notifyID,
                mBuilder.build()
        );
    }
}
