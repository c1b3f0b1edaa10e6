/*
 * Sends HTTPS requests to one fixed origin and returns parsed JSON, audio or image bytes, using
 * bearer tokens kept in a TokenVault. Every request goes through raw, which sends either a JSON
 * body or a multipart form with photos or a voice clip, and buffers the whole response. check
 * turns any non-2xx status into an ApiException. Authenticated calls go through call, which on a
 * 401 refreshes the token once under the shared refreshLock and retries. The upload methods reach
 * that refresh by calling get("/me") before their single retry.
 */
package pl.com.privovan.exprez;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class ApiClient {
    static final String ORIGIN = "https://privovan.com.pl";
    static final String ROOT = "/api/v1";
    /**
     * Static, so every ApiClient shares it. Refresh, login and logout all hold it, so one thread
     * cannot save or clear tokens while another is doing the same. Java monitors are reentrant, so
     * the post inside logout can still enter the refresh block in call.
     */
    static final Object refreshLock = new Object();
    final TokenVault vault;
    /**
     * Carries the HTTP status. A 401 is also raised locally, before any request, when no usable
     * token is stored.
     */
    static final class ApiException extends IOException { final int status; ApiException(int status, String message) { super(message); this.status = status; } }
    private static final class Response { int status; String contentType; byte[] bytes; }
    ApiClient(TokenVault vault) { this.vault = vault; }
    private Response raw(String method, String path, JSONObject body, String token) throws Exception {
        return raw(method, path, body, token, null, null, null);
    }
    private Response raw(String method, String path, JSONObject body, String token, List<byte[]> photos, String messageJson) throws Exception {
        return raw(method, path, body, token, photos, messageJson, null);
    }
    /**
     * The shorter overloads pass null for the missing arguments. Multipart is used whenever photos
     * or voice is non-null, and then body is ignored. Otherwise a non-null body is sent as JSON
     * and a null body sends nothing.
     */
    private Response raw(String method, String path, JSONObject body, String token, List<byte[]> photos, String messageJson, byte[] voice) throws Exception {
        URI uri = URI.create(ORIGIN + path);
        // The path is appended to the origin string, so it can change the parsed authority. A path
        // starting with ":8443" gives a port and one starting with ".x" lengthens the host name;
        // both are rejected here.
        if (!"https".equals(uri.getScheme()) || !"privovan.com.pl".equals(uri.getHost()) || uri.getPort() != -1) throw new IOException("Niepoprawny adres serwera.");
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // With redirects turned off, a 3xx comes back as its own status and then fails check
        // instead of being followed.
        connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "PrivovanExprez-Android/1.6");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (photos != null || voice != null) {
                String boundary = "privovan" + UUID.randomUUID();
                ByteArrayOutputStream formBody = new ByteArrayOutputStream();
                formBody.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"body\"\r\n\r\n" + messageJson + "\r\n").getBytes(StandardCharsets.UTF_8));
                if (photos != null) for (byte[] photo : photos) {
                    formBody.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photos\"; filename=\"zdjecie.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    formBody.write(photo);
                    formBody.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                if (voice != null) {
                    formBody.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"voice\"; filename=\"wiadomosc.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    formBody.write(voice);
                    formBody.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                formBody.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                byte[] payload = formBody.toByteArray();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            } else if (body != null) {
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            Response result = new Response(); result.status = connection.getResponseCode(); result.contentType = connection.getHeaderField("Content-Type");
            // Statuses of 400 and above are read from the error stream, which may be null; in that
            // case bytes stays empty.
            InputStream input = result.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int count;
            // The size check runs before each write, so the buffered body never exceeds 6_291_456
            // bytes (6 × 1024 × 1024).
            if (input != null) try (InputStream stream = input) { while ((count = stream.read(chunk)) != -1) { if (output.size() + count > 6_291_456) throw new IOException("Odpowiedź serwera jest za duża."); output.write(chunk, 0, count); } }
            result.bytes = output.toByteArray(); return result;
        } finally { connection.disconnect(); }
    }
    /**
     * Passes any 2xx. Otherwise it starts from a default message chosen by status and replaces it
     * with error.message when the body parses that way. It then throws with the status.
     */
    private void check(Response response) throws Exception {
        if (response.status >= 200 && response.status < 300) return;
        String message = response.status == 401 ? "Sesja wygasła. Zaloguj się ponownie." : "Nie udało się połączyć z privovan. Spróbuj ponownie.";
        try { message = new JSONObject(new String(response.bytes, StandardCharsets.UTF_8)).getJSONObject("error").getString("message"); } catch (Exception ignored) {}
        throw new ApiException(response.status, message);
    }
    private Response call(String method, String path, JSONObject body, boolean auth) throws Exception {
        String access = auth ? vault.access() : null;
        if (auth && (access == null || access.isEmpty())) throw new ApiException(401, "Zaloguj się do privovan.");
        Response response = raw(method, path, body, access);
        if (auth && response.status == 401) {
            synchronized (refreshLock) {
                // Refresh only if no other thread has already replaced the access token.
                if (access.equals(vault.access())) {
                    String refresh = vault.refresh();
                    if (refresh.isEmpty()) throw new ApiException(401, "Zaloguj się ponownie.");
                    Response refreshResponse = raw("POST", ROOT + "/auth/refresh", new JSONObject().put("refresh_token", refresh), null);
                    // A rejected refresh token wipes the vault. Any other non-2xx status throws
                    // from check and leaves the stored tokens as they were.
                    if (refreshResponse.status == 401) { vault.clear(); throw new ApiException(401, "Sesja wygasła. Zaloguj się ponownie."); }
                    check(refreshResponse); vault.save(new JSONObject(new String(refreshResponse.bytes, StandardCharsets.UTF_8)));
                }
            }
            // Retries once with whatever token is now stored: the one just saved, or one another
            // thread saved while this one waited. A second 401 becomes an ApiException in check.
            response = raw(method, path, body, vault.access());
        }
        check(response); return response;
    }
    JSONObject photo(String path, String messageJson, byte[] photo) throws Exception {
        return photos(path, messageJson, Collections.singletonList(photo));
    }
    /**
     * Accepts 1 to 5 photos of at most 1,048,576 bytes each before any network use. The message
     * JSON travels as the form's body part.
     */
    JSONObject photos(String path, String messageJson, List<byte[]> photos) throws Exception {
        if (photos.isEmpty() || photos.size() > 5) throw new IOException("Wybierz od 1 do 5 zdjęć.");
        for (byte[] photo : photos) {
            if (photo.length > 1024 * 1024) throw new IOException("Zdjęcie jest za duże.");
        }
        String access = vault.access();
        if (access.isEmpty()) throw new ApiException(401, "Zaloguj się.");
        Response response = raw("POST", ROOT + path, null, access, photos, messageJson);
        // On a 401, get("/me") runs the refresh in call and throws if the refresh fails. The
        // upload is then sent once more with the new token.
        if (response.status == 401) { get("/me"); response = raw("POST", ROOT + path, null, vault.access(), photos, messageJson); }
        check(response); return json(response);
    }
    /**
     * Follows the same flow as photos for one audio clip of at most 1,048,576 bytes, sent as the
     * voice part.
     */
    JSONObject voice(String path, String messageJson, byte[] audio) throws Exception {
        if (audio.length > 1024 * 1024) throw new IOException("Nagranie jest za duże.");
        String access = vault.access();
        if (access.isEmpty()) throw new ApiException(401, "Zaloguj się.");
        Response response = raw("POST", ROOT + path, null, access, null, messageJson, audio);
        if (response.status == 401) { get("/me"); response = raw("POST", ROOT + path, null, vault.access(), null, messageJson, audio); }
        check(response); return json(response);
    }
    /**
     * The path is used as given, not prefixed, so it must already start with ROOT/media/. The
     * response is rejected unless its type starts with audio/ and it is at most 1,048,576 bytes.
     */
    byte[] voiceData(String path) throws Exception {
        if (!path.startsWith(ROOT + "/media/")) throw new IOException("Niepoprawny adres nagrania.");
        Response response = call("GET", path, null, true);
        if (response.contentType == null || !response.contentType.startsWith("audio/") || response.bytes.length > 1024 * 1024) throw new IOException("Niepoprawne nagranie.");
        return response.bytes;
    }
    /**
     * These four methods prefix ROOT, always authenticate and require a JSON content type, so a
     * 2xx response without one still throws.
     */
    JSONObject get(String path) throws Exception { return json(call("GET", ROOT + path, null, true)); }
    JSONObject post(String path, JSONObject body) throws Exception { return json(call("POST", ROOT + path, body, true)); }
    JSONObject delete(String path) throws Exception { return json(call("DELETE", ROOT + path, null, true)); }
    JSONObject put(String path, JSONObject body) throws Exception { return json(call("PUT", ROOT + path, body, true)); }
    private JSONObject json(Response response) throws Exception {
        if (response.contentType == null || !response.contentType.contains("application/json")) throw new IOException("Serwer zwrócił niepoprawną odpowiedź.");
        return new JSONObject(new String(response.bytes, StandardCharsets.UTF_8));
    }
    /**
     * Sent without a token, so no refresh can happen here. Holding refreshLock keeps a concurrent
     * refresh from overwriting the tokens saved here.
     */
    void login(String username, String password) throws Exception {
        synchronized (refreshLock) {
            vault.save(json(call("POST", ROOT + "/auth/login", new JSONObject().put("username", username).put("password", password).put("client", "android"), false)));
        }
    }
    /**
     * Media under ROOT is fetched with the token and static GIFs without one. Either way the
     * content type must start with image/.
     */
    byte[] image(String path) throws Exception {
        if (!path.startsWith(ROOT + "/media/") && !path.startsWith("/static/gifs/")) throw new IOException("Niepoprawny obraz.");
        Response response = call("GET", path, null, path.startsWith(ROOT));
        if (response.contentType == null || !response.contentType.startsWith("image/")) throw new IOException("Niepoprawny format obrazu.");
        return response.bytes;
    }
    /**
     * The vault is cleared in finally, so local tokens are removed even when the server call
     * throws.
     */
    void logout() throws Exception { synchronized (refreshLock) { try { post("/auth/logout", new JSONObject()); } finally { vault.clear(); } } }
}
