/*
 * Gets a view's window insets and returns a WindowInsetValues for it.
 */
package insets

import android.view.View

interface InsetsListener {
    fun applyWindowInsets(view: View, insets: WindowInsetValues): WindowInsetValues
}
