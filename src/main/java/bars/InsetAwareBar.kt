package bars

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * A bar whose view keeps clear of the window insets: updateMargins sets its left, right and bottom
 * margins to the ones it had when the bar was made plus the insets.
 */
class InsetAwareBar(private val view: View) {
    var bottomInset = 0
    var leftInset = 0
    var rightInset = 0

    /**
     * These are the margins from construction, so each update replaces the old insets instead of
     * adding to them. The top margin is never changed.
     */
    private val base = (view.layoutParams as ViewGroup.MarginLayoutParams).run {
        Rect(leftMargin, topMargin, rightMargin, bottomMargin)
    }

    fun updateMargins() {
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = base.left + leftInset
            rightMargin = base.right + rightInset
            bottomMargin = base.bottom + bottomInset
        }
        // The new margins take effect only at the next layout pass.
        view.requestLayout()
    }
}
