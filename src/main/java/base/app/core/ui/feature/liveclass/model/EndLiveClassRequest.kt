/*
 * Holds a nullable entity name and a class id, and as a data class compares by those two values.
 */
package base.app.core.ui.feature.liveclass.model

data class EndLiveClassRequest(val entityName: String?, val classId: Int)
