/*
 * Receives message pushes. Each push names the chat kind ("direct" or "community"), the peer id and
 * the message id; the service posts a generic notification, which CarMessageActions.decorate fills
 * from the server, under the tag kind + "-" + peer id that cancel removes.
 */
package pl.com.privovan.exprez;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushService extends FirebaseMessagingService {
    static final String CHANNEL = "privovan_messages";

    @Override
    public void onMessageReceived(RemoteMessage push) {
        Map<String, String> data = push.getData();
        String kind = data.get("kind"), peer = data.get("peer");
        long messageId = Long.parseLong(data.get("message"));
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Wiadomości", NotificationManager.IMPORTANCE_HIGH));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("privovan")
            .setContentText("Nowa wiadomość").setAutoCancel(true);
        CarMessageActions.decorate(this, builder, kind, peer, messageId);
        manager.notify(kind + "-" + peer, 0, builder.build());
    }

    static void cancel(Context context, String tag) {
        context.getSystemService(NotificationManager.class).cancel(tag, 0);
    }
}
