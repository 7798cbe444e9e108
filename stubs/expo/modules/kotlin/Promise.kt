// Stand-in for Expo's runtime (see README): the promise a JS caller awaits.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)

  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)

  fun reject(exception: Throwable) = reject("ERR_UNEXPECTED", exception.message, exception)
}

/** The outcome JS sees: settled once, with a value or a code and message. */
class JsPromise : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message
    settled = true
  }
}
