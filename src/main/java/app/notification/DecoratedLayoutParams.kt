package app.notification

import android.graphics.Rect
import android.widget.FrameLayout

/**
 * Layout params of a child with the insets of its decorations.
 */
class DecoratedLayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height) {
    /**
     * A val Rect, so callers change the insets in place with set.
     */
    @JvmField
    val decorInsets = Rect()
}
