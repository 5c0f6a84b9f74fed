package loading

/**
 * Implemented by a model that can be loaded.
 */
interface ModelSource
