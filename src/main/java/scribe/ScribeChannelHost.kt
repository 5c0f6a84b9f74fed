package scribe

import io.flutter.plugin.editing.ScribeHandler

/**
 * scribeHandler starts null and, being a public var, may be swapped at any time.
 */
class ScribeChannelHost {
    /** The handler of Scribe calls. */
    @JvmField
    var scribeHandler: ScribeHandler? = null
}
