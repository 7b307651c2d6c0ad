package com.app.core.ui.live.session.components.collectors

import co.valmera.app.ui.common.views.dialogs.PanelFragment

/** The live session's chat panel. */
class EventsCollector : PanelFragment("Chat")
