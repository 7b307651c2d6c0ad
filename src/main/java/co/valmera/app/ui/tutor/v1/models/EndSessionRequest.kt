/*
 * Carries an entity name and a class id, both nullable.
 */
package co.valmera.app.ui.tutor.v1.models

data class EndSessionRequest(val entityName: String?, val classId: Int?)
