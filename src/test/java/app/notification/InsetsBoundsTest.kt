/*
 * Checks with Robolectric views two NotificationParams variants: one made around an InsetAwareBar
 * moves the bar's margins by the window insets, and one made around a ChildLayout reports bounds
 * of the layout and its children.
 */
package app.notification

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import bars.InsetAwareBar
import insets.WindowInsetValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InsetsBoundsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun insetsMoveTheBarsMargins() {
        val view = View(context).apply { layoutParams = ViewGroup.MarginLayoutParams(10, 10).apply { setMargins(1, 2, 3, 4) } }
        val bar = NotificationParams(0, InsetAwareBar(view))
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        val insets = WindowInsetValues(10, 20, 30, 40)
        // The same insets object is returned after the margins have changed.
        assertSame(insets, bar.applyWindowInsets(view, insets))
        // Each margin is its starting value plus the inset: left 1+10, right 3+30, bottom 4+40.
        // Top stays 2, as no top inset is applied.
        assertEquals(listOf(11, 2, 33, 44), listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin))
        bar.applyWindowInsets(view, WindowInsetValues(0, 0, 0, 5))
        // Margins are rebuilt from the starting ones rather than added up, so bottom is 4+5 = 9,
        // not 44+5.
        assertEquals(listOf(1, 2, 3, 9), listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin))
    }

    @Test
    fun boundsOfALayoutsChildren() {
        val layout = ChildLayout(context).apply { setPadding(96, 0, 7, 0) }
        val first = View(context)
        val second = View(context)
        layout.addView(first, DecoratedLayoutParams(200, 50).apply {
            leftMargin = 4
            rightMargin = 4
            decorInsets.set(8, 0, 8, 0)
        })
        layout.addView(second, DecoratedLayoutParams(10, 10))
        // Measuring and laying out at 400 by 100 places the children, so their left and right are
        // set before the bounds are read.
        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        layout.layout(0, 0, 400, 100)

        val bounds = NotificationParams(0, layout)
        // 96 matches the left padding set above, although only two children were added.
        assertEquals(96, bounds.getCount())
        // 393 is the width 400 minus the right padding 7.
        assertEquals(393, bounds.getScrollRange())
        assertSame(second, bounds.getViewAt(1))
        // FrameLayout places the child at the left padding plus its left margin, 96 + 4 = 100, and
        // its right edge at 100 + 200 = 300.
        assertEquals(100 to 300, first.left to first.right)
        // 88 is the child's left 100 minus its left margin 4 and its left decoration inset 8.
        assertEquals(88, bounds.computeLeftOffset(first))
        // 312 is the child's right 300 plus its right margin 4 and right decoration inset 8.
        assertEquals(312, bounds.computeRightOffset(first))
    }
}
