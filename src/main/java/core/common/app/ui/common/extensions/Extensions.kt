package core.common.app.ui.common.extensions

/** True when the text is there and not empty. */
fun CharSequence?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()
