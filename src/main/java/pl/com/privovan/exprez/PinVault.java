/*
 * The app PIN's store, kept in the app's private preferences. enabled is true when a PIN is set.
 */
package pl.com.privovan.exprez;

import android.content.Context;

final class PinVault {
    private final Context context;

    PinVault(Context context) { this.context = context; }

    boolean enabled() { return context.getSharedPreferences("pin", Context.MODE_PRIVATE).contains("pin"); }
}
