package co.valmera.app.utils.events

import co.valmera.app.utils.AppConstants

/** Sent on the app's rxBus to tell the players to pause, resume or stop. */
class PlayerActionEvent(val action: AppConstants.PlayerAction, val data: Any?)
