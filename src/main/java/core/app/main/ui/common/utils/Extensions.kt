package core.app.main.ui.common.utils

/** The value, or false when it is null. */
fun Boolean?.orFalse(): Boolean = this ?: false

fun Boolean?.isFalse(): Boolean = this == false

/** An id is valid when it is set: -1 stands for none. */
fun Int?.isValidObject(): Boolean = this != null && this != -1

fun Int?.isInvalidObject(): Boolean = !isValidObject()
