/*
 * A message dialog whose newInstance sets only the title, "Stats for nerds", and leaves the
 * message unset.
 */
package app.main.core.ui.live.session.components.dialogs

import co.valmera.app.ui.common.views.dialogs.MessageDialogFragment

/** The player's statistics. */
class StatsForNerdsDialog : MessageDialogFragment() {
    companion object {
        fun newInstance() = StatsForNerdsDialog().apply { title = "Stats for nerds" }
    }
}
