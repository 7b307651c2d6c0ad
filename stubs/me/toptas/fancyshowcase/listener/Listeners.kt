// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which no registry here serves: the
// listeners of a showcase and of a queue of showcases.
package me.toptas.fancyshowcase.listener

import android.view.View

/** Hears when a showcase's custom view was inflated, to fill it in. */
interface OnViewInflateListener {
    fun onViewInflated(view: View)
}

/** Hears when every showcase of a queue was dismissed. */
interface OnCompleteListener {
    fun onComplete()
}

/** Hears when a showcase was dismissed, or skipped because it was shown once before. */
interface DismissListener {
    fun onDismiss(id: String?)
    fun onSkipped(id: String?)
}
