package co.valmera.app.data.model.base

/** An item of the home toolbar. */
class ToolbarItem(val title: String? = null)
