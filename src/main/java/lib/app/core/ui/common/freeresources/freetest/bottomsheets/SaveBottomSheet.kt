/*
 * Inflates sheet_timeline_saved and shows the edited or saved message depending on isEdit. Close
 * dismisses the sheet and then calls the listener.
 */
package lib.app.core.ui.common.freeresources.freetest.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells that the test was saved (or, with [isEdit], its edit was saved); its Close tells [listener]. */
class SaveBottomSheet(
    private val listener: SaveBottomSheetListener,
    private val isEdit: Boolean
) : BottomSheetDialogFragment() {

    interface SaveBottomSheetListener {
        fun onClose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_timeline_saved, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvSavedMessage)
            .setText(if (isEdit) R.string.timeline_test_edited else R.string.timeline_test_saved)
        view.findViewById<View>(R.id.btnSavedClose).setOnClickListener {
            // Dismissal is requested first, so onClose runs once per Close tap while the sheet is
            // already going away.
            dismiss()
            listener.onClose()
        }
    }
}
