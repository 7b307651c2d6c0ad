package app.common.core.ui.live.session.room.dialogs

import co.valmera.app.ui.common.views.dialogs.MessageDialogFragment

/** Tells the user how the session's connection stands. */
class ConnectionDialog : MessageDialogFragment()
