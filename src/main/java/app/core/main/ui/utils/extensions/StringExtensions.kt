package app.core.main.ui.utils.extensions

/** True for a text that is neither null, blank nor the word "null". */
fun String?.isValid(): Boolean = !isNullOrBlank() && this != "null"
