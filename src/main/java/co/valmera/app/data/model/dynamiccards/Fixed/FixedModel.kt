package co.valmera.app.data.model.dynamiccards.Fixed

/** The subscription (paywall) component the home tabs come with. */
class FixedModel(val title: String? = null)
