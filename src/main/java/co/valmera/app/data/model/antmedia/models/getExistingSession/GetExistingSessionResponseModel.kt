/*
 * Wraps an existing session's data, falling back to an all-default ExistingData.
 */
package co.valmera.app.data.model.antmedia.models.getExistingSession

import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData

data class GetExistingSessionResponseModel(val existingData: ExistingData = ExistingData())
