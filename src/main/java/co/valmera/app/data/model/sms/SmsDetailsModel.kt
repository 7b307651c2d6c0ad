package co.valmera.app.data.model.sms

/** The backend's SMS balance and price. perSmsCost is in hundredths of the currency unit; tax in per cent. */
class SmsDetailsModel(val data: SmsDetailsData?) {
    class SmsDetailsData(
        val smsLeft: Long,
        val minimumSMS: Int,
        val text: String?,
        val tax: Float?,
        val perSmsCost: Int
    )
}
