package options

/**
 * Options of a model load.
 */
class LoadOptions
