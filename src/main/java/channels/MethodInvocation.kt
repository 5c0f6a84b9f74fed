/*
 * One method call: its method name and its arguments, which may be null.
 */
package channels

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?)
