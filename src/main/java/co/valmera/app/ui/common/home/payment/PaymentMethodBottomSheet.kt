/*
 * Builds a vertical list with one tappable row per payment method handed in. A tap passes that
 * method to the home contract and dismisses the sheet. A null list gives an empty sheet.
 */
package co.valmera.app.ui.common.home.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.ui.common.home.HomeTabContract
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Lists the payment methods; the one tapped goes back to the home screen and the sheet closes. */
class PaymentMethodBottomSheet(
    private val contract: HomeTabContract,
    private val methods: ArrayList<GatewayMethodModel>?
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        methods.orEmpty().forEach { method ->
            list.addView(TextView(inflater.context).apply {
                // Without a title, the row reads the gateway code and method code. For example,
                // gateway "G1" with no method code gives "G1 ", which is trimmed to "G1".
                text = method.title ?: "${method.gatewayCode} ${method.methodCode ?: ""}".trim()
                setPadding(48, 36, 48, 36)
                setOnClickListener {
                    contract.onPaymentMethodSelected(method)
                    dismiss()
                }
            })
        }
        return list
    }
}
