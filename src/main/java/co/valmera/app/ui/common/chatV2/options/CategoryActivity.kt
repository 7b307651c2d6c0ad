/*
 * Shows the shared placeholder layout with the class name and the intent's IS_FROM_STUDENT flag,
 * which reads false when the extra is missing.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Chat categories (plainest form): shows whom it was opened for. */
class CategoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_plain_screen)
        findViewById<TextView>(R.id.tv_screen_content).text =
            "CategoryActivity\nIS_FROM_STUDENT: ${intent.getBooleanExtra("IS_FROM_STUDENT", false)}"
    }
}
