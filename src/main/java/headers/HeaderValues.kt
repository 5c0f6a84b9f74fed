package headers

/**
 * Header names and values, alternating name, value, as buildStringArray made them.
 */
class HeaderValues(@JvmField val namesAndValues: Array<String>)
