package pl.com.privovan.exprez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final TokenVault vault = new TokenVault(RuntimeEnvironment.getApplication());
    private final ApiClient client = new ApiClient(vault);

    @Before
    public void signIn() throws Exception {
        StandIn.start();
        client.login("anna", "haslo-anny");
    }

    private static byte[] bytes(int length, int first) {
        byte[] bytes = new byte[length];
        bytes[0] = (byte) first;
        return bytes;
    }

    @Test
    public void loginSavesTokensAndUser() throws Exception {
        assertFalse(vault.access().isEmpty());
        assertFalse(vault.refresh().isEmpty());
        assertEquals("Anna Nowak", vault.user().getString("name"));
        vault.clear();
        ApiClient.ApiException wrong = assertThrows(ApiClient.ApiException.class, () -> client.login("anna", "zle"));
        assertEquals(401, wrong.status);
        assertEquals("Nieprawidłowy login lub hasło.", wrong.getMessage());
        assertNull(vault.user());
    }

    @Test
    public void authenticatedRequestsUseTheToken() throws Exception {
        assertEquals(1, client.get("/me").getLong("id"));
        JSONObject sent = client.post("/conversations/2/messages", new JSONObject().put("body", "Jestem w drodze"));
        assertTrue(sent.getBoolean("mine"));
        String path = "/conversations/2/messages/" + sent.getLong("id");
        assertEquals("Już jestem", client.put(path, new JSONObject().put("body", "Już jestem")).getString("body"));
        assertTrue(client.delete(path).getBoolean("deleted"));
        JSONArray after = client.get("/conversations/2/messages?after=" + (sent.getLong("id") - 1)).getJSONArray("messages");
        assertTrue(after.getJSONObject(0).getBoolean("deleted"));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        String access = vault.access(), refresh = vault.refresh();
        Thread.sleep(StandIn.LIFETIME * 1000L + 500);
        assertEquals(1, client.get("/me").getLong("id"));
        assertNotEquals(access, vault.access());
        assertNotEquals(refresh, vault.refresh());
    }

    @Test
    public void rejectedRefreshClearsTheVault() throws Exception {
        vault.save(new JSONObject().put("access_token", "stare").put("refresh_token", "zuzyte").put("user", vault.user()));
        ApiClient.ApiException expired = assertThrows(ApiClient.ApiException.class, () -> client.get("/me"));
        assertEquals(401, expired.status);
        assertEquals("", vault.access());
        assertNull(vault.user());
    }

    @Test
    public void withoutTokenNothingIsSent() {
        vault.clear();
        for (ThrowingCall call : List.<ThrowingCall>of(() -> client.get("/me"), () -> client.photo("/conversations/2/messages", "{}", bytes(10, 0)),
                () -> client.voice("/conversations/2/messages", "{}", bytes(10, 0)), () -> client.voiceData("/api/v1/media/1.m4a"))) {
            assertEquals(401, assertThrows(ApiClient.ApiException.class, call::run).status);
        }
    }

    private interface ThrowingCall { void run() throws Exception; }

    @Test
    public void photosTravelAsAMultipartFormAndComeBackAsImages() throws Exception {
        byte[] first = bytes(1024 * 1024, 0xff), second = bytes(2000, 0x11);
        JSONObject sent = client.photos("/communities/10/messages", new JSONObject().put("body", "Z wycieczki").toString(), List.of(first, second));
        assertEquals("Z wycieczki", sent.getString("body"));
        assertEquals("photo", sent.getString("media_kind"));
        JSONArray urls = sent.getJSONArray("media_urls");
        assertArrayEquals(first, client.image(urls.getString(0)));
        assertArrayEquals(second, client.image(urls.getString(1)));
        assertEquals(1, client.photo("/conversations/2/messages", "{}", second).getJSONArray("media_urls").length());
    }

    @Test
    public void uploadLimitsFailBeforeAnyRequest() {
        String message = "{}";
        assertEquals("Wybierz od 1 do 5 zdjęć.", assertThrows(IOException.class,
            () -> client.photos("/conversations/2/messages", message, Collections.emptyList())).getMessage());
        assertEquals("Wybierz od 1 do 5 zdjęć.", assertThrows(IOException.class,
            () -> client.photos("/conversations/2/messages", message, Collections.nCopies(6, bytes(10, 0)))).getMessage());
        assertEquals("Zdjęcie jest za duże.", assertThrows(IOException.class,
            () -> client.photo("/conversations/2/messages", message, bytes(1024 * 1024 + 1, 0))).getMessage());
        assertEquals("Nagranie jest za duże.", assertThrows(IOException.class,
            () -> client.voice("/conversations/2/messages", message, bytes(1024 * 1024 + 1, 0))).getMessage());
    }

    @Test
    public void voiceClipIsSentAndPlayedBack() throws Exception {
        byte[] clip = bytes(50_000, 0x42);
        JSONObject sent = client.voice("/conversations/2/messages", "{}", clip);
        assertArrayEquals(clip, client.voiceData(sent.getString("audio_url")));
    }

    @Test
    public void mediaPathsAndTypesAreChecked() throws Exception {
        assertEquals('G', client.image("/static/gifs/kot.gif")[0]);
        String photo = client.photo("/conversations/2/messages", "{}", bytes(100, 1)).getJSONArray("media_urls").getString(0);
        String clip = client.voice("/conversations/2/messages", "{}", bytes(100, 2)).getString("audio_url");
        assertEquals("Niepoprawny adres nagrania.", assertThrows(IOException.class, () -> client.voiceData("/static/gifs/kot.gif")).getMessage());
        assertEquals("Niepoprawne nagranie.", assertThrows(IOException.class, () -> client.voiceData(photo)).getMessage());
        assertEquals("Niepoprawny obraz.", assertThrows(IOException.class, () -> client.image("/api/v1/me")).getMessage());
        assertEquals("Niepoprawny format obrazu.", assertThrows(IOException.class, () -> client.image(clip)).getMessage());
        assertEquals("Serwer zwrócił niepoprawną odpowiedź.", assertThrows(IOException.class, () -> client.get(photo.substring(ApiClient.ROOT.length()))).getMessage());
        vault.clear();
        assertEquals('G', client.image("/static/gifs/kot.gif")[0]);
    }

    @Test
    public void logoutClearsTheVaultEvenWhenTheServerFails() throws Exception {
        String access = vault.access();
        client.logout();
        assertEquals("", vault.access());
        vault.save(new JSONObject().put("access_token", access).put("refresh_token", "zuzyte").put("user", new JSONObject().put("id", 1)));
        assertEquals(401, assertThrows(ApiClient.ApiException.class, client::logout).status);
        assertNull(vault.user());
    }
}
