package quametix.studios.android.arkhitekton.util

/**
 * Checks of the arguments passed to the library's components.
 *
 * @see Messages
 */
object Preconditions {

    /**
     * Messages describing failed checks.
     */
    object Messages {

        /**
         * Creates the message for a `null` argument.
         *
         * @param argumentName Name of the argument which is `null`.
         *
         * @return The message, for example `Argument(viewModel) cannot be null.`
         */
        fun nullArgument(argumentName: String): String {
            return "Argument($argumentName) cannot be null."
        }
    }

    /**
     * Checks that the given [reference] is not `null`.
     *
     * @param reference The reference to be checked.
     * @param message Message of the exception thrown when the reference is `null`.
     *
     * @return The given [reference].
     *
     * @throws NullPointerException If the given [reference] is `null`.
     */
    fun <T> checkNotNull(reference: T?, message: String): T {
        return reference ?: throw NullPointerException(message)
    }
}
