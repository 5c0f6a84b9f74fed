// Stand-in for the host engine's Scribe input handler, which these machines lack. It asks the
// InputMethodManager.
package io.flutter.plugin.editing

import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

class f_2(private val view: View, private val inputMethodManager: InputMethodManager) {
    /** Whether the feature is available: API 34 or later, and stylus handwriting available. */
    fun a(): Boolean = Build.VERSION.SDK_INT >= 34 && b()

    fun b(): Boolean = inputMethodManager.isStylusHandwritingAvailable

    fun c() = inputMethodManager.startStylusHandwriting(view)
}
