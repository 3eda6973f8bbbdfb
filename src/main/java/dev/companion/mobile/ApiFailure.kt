/*
 * An IOException that also carries a numeric status alongside its message.
 */
package dev.companion.mobile

import java.io.IOException

class ApiFailure(val status: Int, message: String) : IOException(message)
