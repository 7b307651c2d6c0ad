package co.valmera.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one data manager: what the screens keep about the logged-in user and the organisation,
 * stored in shared preferences.
 */
public class UserPrefs {
    private final SharedPreferences prefs;

    public UserPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    public void setAccessToken(String token) {
        prefs.edit().putString("access_token", token).apply();
    }

    /** Whether the organisation's currency symbol goes after amounts; null while it is unknown. */
    public Boolean hasPostfixCurrency() {
        return prefs.contains("postfix_currency") ? prefs.getBoolean("postfix_currency", false) : null;
    }

    /** The organisation's currency symbol, rupees unless it says otherwise. */
    public String getCurrencySymbol() {
        return prefs.getString("currency_symbol", "\u20B9");
    }
}
