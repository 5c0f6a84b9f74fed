/*
 * Receives one decoded method call and answers it through the given CallResult.
 */
package channels

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: CallResult)
}
