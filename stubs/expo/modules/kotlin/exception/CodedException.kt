// Stand-in for Expo's runtime (see README): an error that reaches JS with a code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
