package app.notification

import android.content.Context
import android.widget.FrameLayout

/**
 * The layout whose padding, width and children a BoundsCallback reads.
 */
class ChildLayout(context: Context) : FrameLayout(context)
