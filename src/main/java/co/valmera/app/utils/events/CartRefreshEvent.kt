package co.valmera.app.utils.events

/** Sent on the app's rxBus when a cart changed and its screens should reload it. */
class CartRefreshEvent
