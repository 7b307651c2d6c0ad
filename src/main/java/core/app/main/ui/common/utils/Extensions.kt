package core.app.main.ui.common.utils

/** The value, or false when it is null. */
fun Boolean?.orFalse(): Boolean = this ?: false
