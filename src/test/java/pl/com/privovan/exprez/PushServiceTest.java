package pl.com.privovan.exprez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ApiClient client = new ApiClient(new TokenVault(context));
    private long text;

    @Before
    public void bartekWritesToAnna() throws Exception {
        StandIn.start();
        client.login("bartek", "haslo-bartka");
        text = client.post("/conversations/1/messages", new JSONObject().put("body", "Jesteś już w domu?")).getLong("id");
        client.login("anna", "haslo-anny");
    }

    private void readAloud(boolean on) {
        context.getSharedPreferences(CarMessageActions.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(CarMessageActions.ENABLED, on).commit();
    }

    private Notification push(String kind, String peer, long message) {
        Bundle data = new Bundle();
        data.putString("kind", kind);
        data.putString("peer", peer);
        data.putString("message", String.valueOf(message));
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(kind + "-" + peer, 0);
    }

    private static String shown(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
            + " " + (notification.actions == null ? 0 : notification.actions.length);
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int tries = 0; tries < 60 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private boolean posted() { return shadowOf(context.getSystemService(NotificationManager.class)).getNotification("direct-2", 0) != null; }

    private void reply(Notification notification, String words) throws Exception {
        Bundle results = new Bundle();
        results.putCharSequence("privovan_car_reply", words);
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(notification.actions[0].getRemoteInputs(), fill, results);
        notification.actions[0].actionIntent.send(context, 0, fill);
    }

    private JSONArray since(long message) throws Exception {
        return client.get("/conversations/2/messages?after=" + message).getJSONArray("messages");
    }

    @Test
    public void textPushShowsThePeerAndMessage() throws Exception {
        Notification notification = push("direct", "2", text);
        assertEquals("Bartek Wiśniewski: Jesteś już w domu? 1", shown(notification));
        assertEquals("Odpowiedz", notification.actions[0].title);
        assertNotNull(notification.publicVersion);
        assertEquals(PushService.CHANNEL, notification.getChannelId());
        readAloud(true);
        notification = push("direct", "2", text);
        assertEquals("Oznacz jako przeczytane", notification.actions[0].title);
        assertEquals("Bartek Wiśniewski: Bartek Wiśniewski: Jesteś już w domu? 2", shown(notification));
        assertEquals(Notification.MessagingStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Czat społeczności: Celina Zając: Kto przyjdzie w niedzielę? 2", shown(push("community", "10", 4)));
    }

    @Test
    public void previewsOwnDeletedAndLockedMessages() throws Exception {
        // Messages 2 and 3 of stubs/data.txt: a GIF and an empty body.
        assertEquals("Bartek Wiśniewski: GIF 0", shown(push("direct", "2", 2)));
        assertEquals("Bartek Wiśniewski: Nowa wiadomość 0", shown(push("direct", "2", 3)));
        long mine = client.post("/conversations/2/messages", new JSONObject().put("body", "Prawie")).getLong("id");
        assertEquals("privovan: Nowa wiadomość 0", shown(push("direct", "2", mine)));
        client.login("bartek", "haslo-bartka");
        long voice = client.voice("/conversations/1/messages", "{}", new byte[100]).getLong("id");
        long photo = client.photo("/conversations/1/messages", "{}", new byte[100]).getLong("id");
        client.delete("/conversations/1/messages/" + text);
        client.login("anna", "haslo-anny");
        assertEquals("Bartek Wiśniewski: Wiadomość głosowa 0", shown(push("direct", "2", voice)));
        assertEquals("Bartek Wiśniewski: Zdjęcie 0", shown(push("direct", "2", photo)));
        assertEquals("privovan: Nowa wiadomość 0", shown(push("direct", "2", text)));
        context.getSharedPreferences("pin", Context.MODE_PRIVATE).edit().putString("pin", "1234").commit();
        assertEquals("privovan: Nowa wiadomość 0", shown(push("direct", "2", photo)));
        context.getSharedPreferences("pin", Context.MODE_PRIVATE).edit().clear().commit();
        client.login("celina", "haslo-celiny");
        assertEquals("privovan: Nowa wiadomość 0", shown(push("direct", "2", photo)));
    }

    @Test
    public void replyActionPostsTheDictatedReply() throws Exception {
        Notification notification = push("direct", "2", text);
        reply(notification, "  ");
        await(() -> false);
        client.login("celina", "haslo-celiny");
        reply(notification, "Za chwilę");
        await(() -> false);
        client.login("anna", "haslo-anny");
        assertEquals(0, since(text).length());
        reply(notification, "Tak, już jestem");
        await(() -> !posted());
        JSONObject sent = since(text).getJSONObject(0);
        assertEquals("Tak, już jestem", sent.getString("body"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyOnlyToAValidPeerAndFailureShowsAToast() throws Exception {
        push("direct", "2", text);
        Bundle results = new Bundle();
        results.putCharSequence("privovan_car_reply", "Halo");
        for (String peer : new String[] {"2/../3", "999"}) {
            Intent intent = new Intent("privovan_car_reply").setClass(context, CarMessageActions.class).putExtra("kind", "direct")
                .putExtra("peer", peer).putExtra("message", text).putExtra("account", 1L);
            RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("privovan_car_reply").build()}, intent, results);
            context.sendBroadcast(intent);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Nie udało się wykonać akcji privovan.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, since(text).length());
    }

    @Test
    public void markAsReadPostsTheMessageIdAfterOptIn() throws Exception {
        readAloud(true);
        Notification notification = push("direct", "2", text);
        readAloud(false);
        notification.actions[0].actionIntent.send();
        await(() -> false);
        assertNotEquals(text, client.get("/conversations/2/messages?after=0").getLong("read_until"));
        readAloud(true);
        notification.actions[0].actionIntent.send();
        await(() -> !posted());
        assertEquals(text, client.get("/conversations/2/messages?after=0").getLong("read_until"));
    }
}
