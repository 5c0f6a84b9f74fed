// Stand-in for the host engine's Scribe input handler, which these machines lack. It asks the
// InputMethodManager.
package io.flutter.plugin.editing

import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

class ScribeHandler(private val view: View, private val inputMethodManager: InputMethodManager) {
    /** Whether the feature is available: API 34 or later, and stylus handwriting available. */
    fun isFeatureAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isStylusHandwritingAvailable()

    fun isStylusHandwritingAvailable(): Boolean = inputMethodManager.isStylusHandwritingAvailable

    fun startStylusHandwriting() = inputMethodManager.startStylusHandwriting(view)
}
