/*
 * Shows every extra the launching intent carried as a plain text list, one "key: value" line each.
 * buildIntent is the way in: it packs the session's launch settings under short keys, and onCreate
 * reads them back, so each key written there becomes one line on screen.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity

/** The summary shown once a live session ends: what it was handed, one a line. */
class EndSessionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        setContentView(TextView(this).apply {
            // Keys are sorted, so lines come out alphabetically whatever the insertion order. With
            // no extras the set is empty and the screen is blank. A null value prints as "null": a
            // null agoraFlag shows "agora: null".
            text = extras?.keySet().orEmpty().sorted().joinToString("\n") { "$it: ${extras?.get(it)}" }
        })
    }

    companion object {
        /**
         * The stored keys differ from the parameter names (whoCalledMe goes under "caller",
         * sessionRole under "role"), and those keys are what the screen prints. The nullable Int
         * agoraFlag goes through putExtra's Serializable overload, so a null is stored as a
         * present key with a null value.
         */
        fun buildIntent(
            context: Context, roomTitle: String, isTutor: Boolean, sessionType: Int, canGoBack: Boolean,
            titleText: String, classId: Int, whoCalledMe: String, agoraFlag: Int?, paramList: String,
            hmsRoomId: String?, entityType: String?, userId: Int, isRecordingEnabled: Boolean,
            packageName: String, packageDescription: String, packageImage: String, sessionRole: Int
        ): Intent = Intent(context, EndSessionActivity::class.java)
            .putExtra("room", roomTitle).putExtra("tutor", isTutor).putExtra("type", sessionType)
            .putExtra("canGoBack", canGoBack).putExtra("title", titleText).putExtra("classId", classId)
            .putExtra("caller", whoCalledMe).putExtra("agora", agoraFlag).putExtra("params", paramList)
            .putExtra("roomId", hmsRoomId).putExtra("entityType", entityType).putExtra("userId", userId)
            .putExtra("recording", isRecordingEnabled).putExtra("package", packageName)
            .putExtra("packageDescription", packageDescription).putExtra("packageImage", packageImage)
            .putExtra("role", sessionRole)
    }
}
