/*
 * Fills incoming-message notifications with the message preview. When the user has opted in, it
 * also adds a MessagingStyle layout, a mark-as-read action and a dictated-reply action, and it
 * handles those actions as a broadcast receiver. decorate fetches the message and fills the
 * builder. action builds PendingIntents that carry the kind, peer id, message id and account id
 * back to onReceive, which posts the reply or read marker on a background thread. Every stage
 * repeats the PIN, lock and account checks, since these can change between showing the
 * notification and tapping it.
 */
package pl.com.privovan.exprez;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CarMessageActions extends BroadcastReceiver {
    static final String PREFERENCES = "car-messaging";
    static final String ENABLED = "read-aloud";
    private static final String REPLY = "privovan_car_reply";

    /**
     * True only when the read-aloud preference is on, no PIN is set, the device is unlocked and an
     * access token is stored. It gates the car-facing parts.
     */
    static boolean allowed(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ENABLED, false)
            && !new PinVault(context).enabled()
            && !context.getSystemService(KeyguardManager.class).isDeviceLocked()
            && !new TokenVault(context).access().isEmpty();
    }

    /**
     * A weaker gate than allowed: it needs no PIN, a stored user and a non-empty access token, and
     * ignores lock state and the preference.
     */
    private static boolean canPreview(Context context) {
        TokenVault vault = new TokenVault(context);
        return !new PinVault(context).enabled() && vault.user() != null && !vault.access().isEmpty();
    }

    private static String route(String kind, String id) {
        return ("direct".equals(kind) ? "/conversations/" : "/communities/") + id;
    }

    static void decorate(Context context, NotificationCompat.Builder builder, String kind, String id, long messageId) {
        // Any failure is swallowed and leaves the builder as it was, including a null user, a
        // network error or unexpected JSON.
        try {
            TokenVault vault = new TokenVault(context);
            long accountId = vault.user().optLong("id");
            ApiClient client = new ApiClient(vault);
            // For message 42 this asks for messages after 41, and the loop then picks the one
            // whose id is exactly 42.
            JSONObject payload = client.get(route(kind, id) + "/messages?after=" + (messageId - 1));
            JSONArray messages = payload.getJSONArray("messages");
            // Checked after the network call, so a PIN being set or an account switch during the
            // fetch leaves the builder untouched.
            if (!canPreview(context) || vault.user().optLong("id") != accountId) return;
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.getJSONObject(index);
                if (message.optLong("id") != messageId || message.optBoolean("mine") || message.optBoolean("deleted")) continue;
                String body = message.optString("body", "").trim();
                boolean text = message.isNull("audio_url");
                boolean photo = message.optJSONArray("media_urls") != null && message.optJSONArray("media_urls").length() > 0;
                // A reply is offered only for a non-empty text body with no audio and no media.
                boolean reply = text && !photo && !body.isEmpty();
                // A voice message takes precedence over media, a GIF is told apart by media_kind,
                // and an empty text body falls back to a generic label.
                String preview = !text ? "Wiadomość głosowa" : photo
                    ? ("gif".equals(message.optString("media_kind")) ? "GIF" : "Zdjęcie")
                    : (body.isEmpty() ? "Nowa wiadomość" : body);
                JSONObject direct = payload.optJSONObject("peer");
                String chat = direct == null ? "Czat społeczności" : direct.optString("name", "privovan");
                // The public version replaces the preview wherever the system shows notifications
                // in public form, such as a secure lock screen.
                builder.setContentTitle(chat).setContentText(preview)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(preview))
                    .setPublicVersion(new NotificationCompat.Builder(context, PushService.CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle("privovan")
                        .setContentText("Nowa wiadomość").build());
                if (allowed(context)) {
                    String sender = message.optString("sender_name", chat);
                    NotificationCompat.MessagingStyle messaging = new NotificationCompat.MessagingStyle(
                        new Person.Builder().setName("Ty").build())
                        .setConversationTitle(chat).setGroupConversation("community".equals(kind));
                    messaging.addMessage(preview, System.currentTimeMillis(),
                        new Person.Builder().setName(sender).build());
                    builder.setStyle(messaging).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .addAction(action(context, kind, id, messageId, accountId, false));
                }
                if (reply) builder.addAction(action(context, kind, id, messageId, accountId, true));
                return;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Every PendingIntent uses request code 0, and intent equality ignores extras. The data URI
     * therefore keeps one notification's actions from overwriting another's under
     * FLAG_UPDATE_CURRENT.
     */
    private static NotificationCompat.Action action(
        Context context, String kind, String id, long messageId, long accountId, boolean replying) {
        Intent intent = new Intent(context, CarMessageActions.class)
            .setAction(replying ? REPLY : "privovan_car_read")
            .setData(Uri.parse("privovan-car://" + kind + "/" + id + "/" + messageId + "/" + accountId))
            .putExtra("kind", kind).putExtra("peer", id).putExtra("message", messageId)
            .putExtra("account", accountId);
        // Reply actions must stay mutable so the system can attach the dictated text.
        int flags = (replying ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
            | PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_notification,
                replying ? "Odpowiedz" : "Oznacz jako przeczytane",
                PendingIntent.getBroadcast(context, 0, intent, flags))
            .setSemanticAction(replying ? NotificationCompat.Action.SEMANTIC_ACTION_REPLY
                : NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).setShowsUserInterface(false);
        if (replying) action.addRemoteInput(new RemoteInput.Builder(REPLY)
            .setLabel("Podyktuj odpowiedź").build());
        return action.build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!canPreview(context) || context.getSystemService(KeyguardManager.class).isDeviceLocked()) return;
        String kind = intent.getStringExtra("kind");
        String id = intent.getStringExtra("peer");
        long messageId = intent.getLongExtra("message", 0);
        long accountId = intent.getLongExtra("account", 0);
        // The peer id must be 1 to 12 digits, so only digits reach the request path, and the
        // message id must be positive.
        if ((!"direct".equals(kind) && !"community".equals(kind)) || id == null
                || !id.matches("[0-9]{1,12}") || messageId <= 0) return;
        boolean replying = REPLY.equals(intent.getAction());
        if (!replying && !"privovan_car_read".equals(intent.getAction())) return;
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = input == null ? null : input.getCharSequence(REPLY);
        if (replying && (reply == null || reply.toString().trim().isEmpty() || reply.length() > 4000)) return;
        // goAsync keeps the receiver alive while the thread does network work. finish runs in
        // finally on every path.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                TokenVault vault = new TokenVault(context);
                // Checked again on the worker thread. The signed-in user must still match the
                // account in the intent, and mark-as-read also needs the opt-in.
                if (!canPreview(context) || context.getSystemService(KeyguardManager.class).isDeviceLocked()
                        || vault.user().optLong("id") != accountId || (!replying && !allowed(context))) return;
                ApiClient client = new ApiClient(vault);
                String route = route(kind, id);
                if (replying) {
                    client.post(route + "/messages", new JSONObject().put("body", reply.toString()));
                } else {
                    client.post(route + "/read", new JSONObject().put("until", messageId));
                }
                PushService.cancel(context, kind + "-" + id);
            } catch (Exception ignored) {
                new Handler(context.getMainLooper()).post(() -> Toast.makeText(
                    context, "Nie udało się wykonać akcji privovan.", Toast.LENGTH_SHORT).show());
            } finally {
                pending.finish();
            }
        }, "privovan-car-action").start();
    }
}
