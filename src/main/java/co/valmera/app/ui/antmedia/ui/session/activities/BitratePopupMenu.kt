package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * The stream-quality menu: one entry a video height the stream offers; choosing one limits the
 * player's track selection to it and hands the choice to [onQualitySelected].
 */
class BitratePopupMenu(private var selectedQuality: Int, private val onQualitySelected: (Int) -> Unit) {
    lateinit var popupWindow: PopupWindow

    fun bind(context: Context, trackSelector: DefaultTrackSelector, qualities: List<String>) {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        popupWindow = PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
        qualities.forEachIndexed { index, height ->
            list.addView(TextView(context).apply {
                text = if (index == selectedQuality) "${height}p ✓" else "${height}p"
                setOnClickListener {
                    selectedQuality = index
                    trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(Int.MAX_VALUE, height.toInt()))
                    onQualitySelected(index)
                    popupWindow.dismiss()
                }
            })
        }
    }
}
