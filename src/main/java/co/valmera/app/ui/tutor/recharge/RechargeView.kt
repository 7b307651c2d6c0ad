/*
 * Callbacks that the recharge presenter calls with fetched SMS or live-stream data, a successful
 * recharge of either kind, or an error message, which may be empty.
 */
package co.valmera.app.ui.tutor.recharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel

/** The recharge screen as its presenter sees it. */
interface RechargeView {
    fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?)
    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)
    fun onSmsRechargeSuccess()
    fun onLiveStreamRechargeSuccess()
    fun showError(message: String)
}
