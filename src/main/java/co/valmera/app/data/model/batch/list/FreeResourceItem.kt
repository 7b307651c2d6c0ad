package co.valmera.app.data.model.batch.list

import co.valmera.app.data.model.base.NameId

/** One study material, video or test of a free-resources list, with its tags. */
data class FreeResourceItem(val id: Int = 0, val title: String? = null, val tags: List<NameId>? = null)
