/*
 * Keeps the access token, the refresh token and the signed-in user in the app's private
 * preferences. access and refresh give "" and user gives null when nothing is stored.
 */
package pl.com.privovan.exprez;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenVault {
    private final SharedPreferences preferences;

    TokenVault(Context context) { preferences = context.getSharedPreferences("tokens", Context.MODE_PRIVATE); }

    String access() { return preferences.getString("access_token", ""); }

    String refresh() { return preferences.getString("refresh_token", ""); }

    JSONObject user() {
        String user = preferences.getString("user", null);
        try { return user == null ? null : new JSONObject(user); } catch (JSONException broken) { return null; }
    }

    /** Takes a login or refresh response: {"access_token", "refresh_token", "user"}. */
    void save(JSONObject response) throws Exception {
        preferences.edit().putString("access_token", response.getString("access_token"))
            .putString("refresh_token", response.getString("refresh_token"))
            .putString("user", response.getJSONObject("user").toString()).commit();
    }

    void clear() { preferences.edit().clear().commit(); }
}
