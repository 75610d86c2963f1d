// Stand-in for the UI engine's method channel, which is not part of this project: a call goes to the
// handler that the UI side registered under the channel's name; with none registered, nothing happens.
package channel

class MethodChannel(private val name: String) {
    fun invokeMethod(method: String, arguments: Any?, callback: Any?) {
        handlers[name]?.invoke(method, arguments)
    }

    companion object {
        /** The UI side's handlers, by channel name. */
        val handlers = HashMap<String, (String, Any?) -> Unit>()
    }
}
