/*
 * Shows the shared placeholder layout with its text set to "FeedbackActivity". Nothing is read
 * from the intent.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Chat feedback (plainest form). */
class FeedbackActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_plain_screen)
        findViewById<TextView>(R.id.tv_screen_content).text = "FeedbackActivity"
    }
}
