/*
 * Builds a code-entry dialog from the strings and flag that newInstance stores in its arguments.
 * Each button press is reported, with the current input, to the SearchListener set through
 * setListener. Neither button dismisses the dialog here; that is left to the listener.
 * setInputText works both before and after the view exists.
 */
package co.valmera.app.ui.common.shared.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.ui.common.shared.listener.SearchListener

/** A dialog asking for a code: title, input with hint (pre-filled when given), and two buttons for its listener. */
class BatchSearchDialog : DialogFragment() {
    private var listener: SearchListener? = null
    /**
     * Null until onCreateView runs; setInputText uses it to tell whether the view exists yet.
     */
    private var input: EditText? = null
    private var pendingText: String? = null

    fun setListener(listener: SearchListener) {
        this.listener = listener
    }

    fun setInputText(text: String) {
        // Before the view exists, the text is kept in pendingText, which onCreateView prefers to
        // the "text" argument.
        input?.setText(text) ?: run { pendingText = text }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // A missing flag reads as false, so the dialog then can't be dismissed by back or by an
        // outside touch.
        isCancelable = args.getBoolean("cancelable")
        val view = inflater.inflate(R.layout.dialog_batch_search, container, false)
        view.findViewById<TextView>(R.id.tv_dialog_title).text = args.getString("title")
        input = view.findViewById<EditText>(R.id.et_batch_code).apply {
            hint = args.getString("hint")
            setText(pendingText ?: args.getString("text"))
        }
        view.findViewById<Button>(R.id.btn_negative).apply {
            text = args.getString("negative")
            // Without a listener the button does nothing.
            setOnClickListener { listener?.onNegativeClick(input?.text.toString()) }
        }
        view.findViewById<Button>(R.id.btn_positive).apply {
            text = args.getString("positive")
            setOnClickListener { listener?.onPositiveClick(input?.text.toString()) }
        }
        return view
    }

    companion object {
        const val TAG = "BatchSearchDialog"

        /**
         * Everything but the listener goes into the arguments, which the fragment manager
         * restores. The listener lives only in a field.
         */
        fun newInstance(title: String, negative: String, positive: String, hint: String, cancelable: Boolean, text: String?) =
            BatchSearchDialog().apply {
                arguments = Bundle().apply {
                    putString("title", title); putString("negative", negative); putString("positive", positive)
                    putString("hint", hint); putBoolean("cancelable", cancelable); putString("text", text)
                }
            }
    }
}
