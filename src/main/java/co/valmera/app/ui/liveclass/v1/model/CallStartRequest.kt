/*
 * Carries an entity name, which may be null, and a class id.
 */
package co.valmera.app.ui.liveclass.v1.model

data class CallStartRequest(val entityName: String?, val classId: Int)
