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

    // The live session's user and organisation settings.
    public String getUserId() {
        return prefs.getString("user_id", null);
    }

    /** The user's role, compared with AppConstants.UserRole values. */
    public int getUserRole() {
        return prefs.getInt("user_role", 0);
    }

    public int getUserType() {
        return prefs.getInt("user_type", 0);
    }

    public String getUserImageUrl() {
        return prefs.getString("user_image_url", null);
    }

    public String getLogoUrl() {
        return prefs.getString("logo_url", null);
    }

    /** 1 when live classes run on 100ms rooms (the default). */
    public int getHmsEnabled() {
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
        return prefs.getInt("tutor_id", -1);
    }

    public String getSessionOwnerId() {
        return prefs.getString("session_owner_id", null);
    }

    public int getSelectedQuality() {
        return prefs.getInt("selected_quality", -1);
    }

    public boolean isAdaptiveEnabled() {
        return prefs.getBoolean("adaptive_enabled", true);
    }

    public boolean isHandRaiseEnabled() {
        return prefs.getBoolean("hand_raise_enabled", true);
    }

    public String getWatermarkDetail() {
        return prefs.getString("watermark_detail", null);
    }

    public String getWatermarkDetailFallback() {
        return prefs.getString("watermark_detail_fallback", "");
    }

    public String getWatermarkImageUrl() {
        return prefs.getString("watermark_image_url", null);
    }

    public void setActiveLiveSession(String sessionId) {
        prefs.edit().putString("active_live_session", sessionId).apply();
    }
}
