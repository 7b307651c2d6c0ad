/*
 * Models a dynamic card answer: optional data holding the card and a background colour, where the
 * card has a title, colour, image, one emblem and up to two call-to-action buttons. Each button
 * may carry a deeplink, and every field defaults to null.
 */
package co.valmera.app.data.model.dynamiccards.revampModels

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The backend's answer for a dynamic card (the sticky course card). */
class DynamicCardCommonResponseModel(val data: DynamicCardCommonDataModel? = null)

class DynamicCardCommonDataModel(val card: Card? = null, val bgColor: String? = null) {
    class Card(
        val title: String? = null,
        val titleColor: String? = null,
        val imageUrl: String? = null,
        val emblem1: Emblem? = null,
        val cta: Cta? = null,
        val cta2: Cta? = null
    )

    class Emblem(val text: String? = null, val color: String? = null)

    class Cta(
        val text: String? = null,
        val color: String? = null,
        val bgColor: String? = null,
        val deeplink: DeeplinkModel? = null
    )
}
