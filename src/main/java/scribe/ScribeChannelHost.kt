package scribe

class ScribeChannelHost {
    /** The handler of Scribe calls. */
    @JvmField
    var scribeHandler: Any? = null
}
