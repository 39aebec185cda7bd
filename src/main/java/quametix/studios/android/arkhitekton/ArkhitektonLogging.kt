package quametix.studios.android.arkhitekton

/**
 * Logging of the library's debug messages.
 */
object ArkhitektonLogging {

    /**
     * Prints the given debug [message] as one line `D/<tag>: <message>` to standard output.
     *
     * @param tag Tag which identifies the source of the message.
     * @param message The message to be logged.
     */
    fun d(tag: String, message: String) {
        println("D/$tag: $message")
    }
}
