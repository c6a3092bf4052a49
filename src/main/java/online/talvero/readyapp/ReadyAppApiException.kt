/*
 * Carries the server error code and HTTP status alongside the message.
 */
package online.talvero.readyapp

class ReadyAppApiException(
    val code: String,
    message: String,
    val status: Int,
) : Exception(message)
