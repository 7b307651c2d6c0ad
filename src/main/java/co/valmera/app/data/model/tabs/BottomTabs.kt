package co.valmera.app.data.model.tabs

/** One bottom tab of the home screen as the backend gives it; its screen picks the tab's page. */
data class BottomTabs(
    val name: String? = null,
    val screen: String? = null,
    val query: String? = null,
    val imageUrl: String? = null,
    val selectedImageUrl: String? = null,
    private val isNew: Int? = null,
    private val isHighlighted: Boolean? = null
) {
    fun isNew(): Int? = isNew
    fun isHighlighted(): Boolean? = isHighlighted
}
