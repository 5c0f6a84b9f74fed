package app.notification

import android.view.View

/**
 * Bounds of a layout and of its children.
 */
interface BoundsCallback {
    fun getCount(): Int

    fun getScrollRange(): Int

    /**
     * Null is allowed, so callers check before using the view.
     */
    fun getViewAt(index: Int): View?

    fun computeLeftOffset(view: View): Int

    fun computeRightOffset(view: View): Int
}
