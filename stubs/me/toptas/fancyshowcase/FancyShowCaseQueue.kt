// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which no registry here serves: a queue
// that shows its showcases one after another and reports when the last one is dismissed.
package me.toptas.fancyshowcase

import me.toptas.fancyshowcase.listener.OnCompleteListener

class FancyShowCaseQueue {
    private val queue = ArrayDeque<FancyShowCaseView>()
    private var completeListener: OnCompleteListener? = null

    /** The showcase on screen now. */
    var current: FancyShowCaseView? = null
        private set

    fun add(showCaseView: FancyShowCaseView): FancyShowCaseQueue {
        queue.addLast(showCaseView)
        return this
    }

    fun setCompleteListener(listener: OnCompleteListener?) {
        completeListener = listener
    }

    /** Shows the next showcase; when none is left, tells the complete listener. */
    fun show() {
        val next = queue.removeFirstOrNull()
        current = next
        if (next == null) {
            completeListener?.onComplete()
            return
        }
        next.onHidden = { if (current === next) show() }
        next.show()
    }

    /** Drops the showcases still waiting, and hides the one on screen if [hideCurrent]. */
    fun cancel(hideCurrent: Boolean) {
        queue.clear()
        val showing = current
        current = null
        if (hideCurrent) showing?.hide()
    }
}
