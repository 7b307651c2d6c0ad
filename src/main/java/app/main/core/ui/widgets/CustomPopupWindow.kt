package app.main.core.ui.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/** A popup of the layout [layoutRes] above [anchor]; a tap on one of its items reports the item's id. */
class CustomPopupWindow(layoutRes: Int, private val anchor: View, private val listener: Listener) {
    interface Listener {
        fun onItemSelected(itemId: Int)
        fun onDismiss()
    }

    private val content: View = LayoutInflater.from(anchor.context).inflate(layoutRes, null)
    val popupWindow = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

    init {
        (content as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) group.getChildAt(i).setOnClickListener {
                listener.onItemSelected(it.id)
                popupWindow.dismiss()
            }
        }
        popupWindow.setOnDismissListener { listener.onDismiss() }
    }

    /** Shows the popup at [x], [y] pixels from the anchor. */
    fun setOffsets(x: Float, y: Float) {
        popupWindow.showAsDropDown(anchor, x.toInt(), y.toInt())
    }
}
