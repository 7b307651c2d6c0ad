/*
 * Wraps one private shared-preferences file with a typed getter and setter per key. Every setter
 * writes with apply(), so later reads see the change at once while the disk write finishes in the
 * background. The organisation details and settings are stored as Gson JSON text and parsed again
 * on each read. Each getter falls back to its own default for a key that was never written, so
 * callers must treat values such as -1, 0 or null as unset where that matters.
 */
package co.valmera.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Set;

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.login_signup_otp.OrgSettingsResponse;

/**
 * The app's one data manager: what the screens keep about the logged-in user and the organisation,
 * stored in shared preferences.
 */
public class UserPrefs {
    private final SharedPreferences prefs;

    public UserPrefs(Context context) {
        // Taking the application context keeps this object from holding on to whatever context was
        // passed in, such as an activity; MODE_PRIVATE keeps the file to this app.
        prefs = context.getApplicationContext().getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Lets subclasses reach keys that have no typed accessor here.
     */
    protected SharedPreferences getPrefs() {
        return prefs;
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    public void setAccessToken(String token) {
        prefs.edit().putString("access_token", token).apply();
    }

    /** Whether the batches tab hides its action button. */
    public Boolean getBatchFabFlag() {
        // The primitive read is boxed, so this never returns null; an unset key gives false.
        return prefs.getBoolean("batch_fab_flag", false);
    }

    public void setBatchFabFlag(boolean hide) {
        prefs.edit().putBoolean("batch_fab_flag", hide).apply();
    }

    public String getOrgColorCode() {
        return prefs.getString("org_color_code", null);
    }

    public void setOrgColorCode(String color) {
        prefs.edit().putString("org_color_code", color).apply();
    }

    public int getReviewerFlag() {
        // -1 when the flag was never stored.
        return prefs.getInt("reviewer_flag", -1);
    }

    public void setReviewerFlag(int reviewer) {
        prefs.edit().putInt("reviewer_flag", reviewer).apply();
    }

    /** 3 for a tutor (AppConstants.UserRole.TUTOR), 1 for a student; -1 before a login. */
    public int getUserType() {
        return prefs.getInt("user_type", -1);
    }

    public void setUserType(int type) {
        prefs.edit().putInt("user_type", type).apply();
    }

    public Set<String> getUserPermissions() {
        // An unset key gives an immutable empty set, so callers must not add to the result.
        return prefs.getStringSet("user_permissions", Collections.<String>emptySet());
    }

    public void setUserPermissions(Set<String> permissions) {
        prefs.edit().putStringSet("user_permissions", permissions).apply();
    }

    public OrganizationDetails getOrganizationDetails() {
        String json = prefs.getString("organization_details", null);
        // A new Gson is made on each call; a missing key gives null rather than an empty object.
        return json == null ? null : new Gson().fromJson(json, OrganizationDetails.class);
    }

    public void setOrganizationDetails(OrganizationDetails details) {
        // Passing null stores the JSON text null, which the getter parses back to null.
        prefs.edit().putString("organization_details", new Gson().toJson(details)).apply();
    }

    /** The organisation's settings as the backend last sent them, or null before they came. */
    public OrgSettingsResponse getOrgSettings() {
        String json = prefs.getString("org_settings", null);
        return json == null ? null : new Gson().fromJson(json, OrgSettingsResponse.class);
    }

    public void setOrgSettings(OrgSettingsResponse settings) {
        prefs.edit().putString("org_settings", new Gson().toJson(settings)).apply();
    }

    public void setLoginMobile(String mobile) {
        prefs.edit().putString("login_mobile", mobile).apply();
    }

    public void setLoginEmail(String email) {
        prefs.edit().putString("login_email", email).apply();
    }

    public int getUserId() {
        // Unlike user type and tutor id, an unset user id reads as 0, not -1.
        return prefs.getInt("user_id", 0);
    }

    public void setUserId(int id) {
        prefs.edit().putInt("user_id", id).apply();
    }

    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    public void setUserName(String name) {
        prefs.edit().putString("user_name", name).apply();
    }

    /** Whether the organisation's currency symbol goes after amounts; null while it is unknown. */
    public Boolean hasPostfixCurrency() {
        // The contains check makes this three-valued: never stored gives null, a stored false
        // gives false, so a missing setting is not mistaken for a prefix currency.
        return prefs.contains("postfix_currency") ? prefs.getBoolean("postfix_currency", false) : null;
    }

    /** The organisation's currency symbol, rupees unless it says otherwise. */
    public String getCurrencySymbol() {
        return prefs.getString("currency_symbol", "\u20B9");
    }

    public String getUserImageUrl() {
        return prefs.getString("user_image_url", null);
    }

    public String getLogoUrl() {
        return prefs.getString("logo_url", null);
    }

    /** 1 when live classes run on 100ms rooms (the default). */
    public int getHmsEnabled() {
        // An unset key reads as 1, so rooms are on until a 0 is stored.
        return prefs.getInt("hms_enabled", 1);
    }

    /** 1 reads the version-3 join answer; anything else the older one. */
    public int getJoinSessionApiVersion() {
        return prefs.getInt("join_session_api_version", 0);
    }

    public int getLiveClassMode() {
        return prefs.getInt("live_class_mode", 0);
    }

    public int getLiveFlowType() {
        return prefs.getInt("live_flow_type", 0);
    }

    public int getTutorId() {
        // -1 when no tutor id was stored.
        return prefs.getInt("tutor_id", -1);
    }

    public String getSessionOwnerId() {
        return prefs.getString("session_owner_id", null);
    }

    public int getSelectedQuality() {
        // -1 when no quality was picked.
        return prefs.getInt("selected_quality", -1);
    }

    public boolean isAdaptiveEnabled() {
        // Adaptive mode is on until false is stored; hand raise below follows the same rule.
        return prefs.getBoolean("adaptive_enabled", true);
    }

    public boolean isHandRaiseEnabled() {
        return prefs.getBoolean("hand_raise_enabled", true);
    }

    public String getWatermarkDetail() {
        return prefs.getString("watermark_detail", null);
    }

    public String getWatermarkDetailFallback() {
        // Unlike the detail above, an unset key gives empty text rather than null.
        return prefs.getString("watermark_detail_fallback", "");
    }

    public String getWatermarkImageUrl() {
        return prefs.getString("watermark_image_url", null);
    }

    public void setActiveLiveSession(String sessionId) {
        // Passing null removes the key, as putString does for a null value.
        prefs.edit().putString("active_live_session", sessionId).apply();
    }
}
