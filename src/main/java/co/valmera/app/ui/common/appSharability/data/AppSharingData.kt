package co.valmera.app.ui.common.appSharability.data

/** What the app offers to share once a live class ends. */
data class AppSharingData(val title: String? = null, val link: String? = null)
