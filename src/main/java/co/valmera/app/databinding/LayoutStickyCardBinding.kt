/*
 * Holds the sticky card's title, image, emblem, call-to-action and close views; it has no inflate
 * and is bound from the view that ActivityHomeBinding finds.
 */
package co.valmera.app.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.R

/** View binding of layout layout_sticky_card (written by hand in the generator's form). */
class LayoutStickyCardBinding private constructor(
    val root: ConstraintLayout,
    val clRoot: ConstraintLayout,
    val tvTitle: TextView,
    val ivImage: ImageView,
    val tvEmblem: TextView,
    val tvCta: TextView,
    val ivClose: ImageView
) {
    companion object {
        /**
         * The same view fills both root and clRoot, so both name the card's ConstraintLayout.
         */
        fun bind(view: View) = LayoutStickyCardBinding(
            view as ConstraintLayout, view,
            view.findViewById(R.id.tv_title),
            view.findViewById(R.id.iv_image),
            view.findViewById(R.id.tv_emblem),
            view.findViewById(R.id.tv_cta),
            view.findViewById(R.id.iv_close)
        )
    }
}
