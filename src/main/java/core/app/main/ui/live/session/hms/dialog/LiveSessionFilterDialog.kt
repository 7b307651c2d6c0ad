package core.app.main.ui.live.session.hms.dialog

import co.valmera.app.ui.common.views.dialogs.MessageDialogFragment

/** The live session's filter dialog. */
class LiveSessionFilterDialog : MessageDialogFragment()
