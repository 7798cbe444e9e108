// Stand-in for Google Play services' Task (see README): the outcome of a client call, handed to
// its listeners on the main thread, as the real client does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
  private val main = Handler(Looper.getMainLooper())

  fun addOnSuccessListener(listener: (T?) -> Unit): Task<T> = post { if (exception == null) listener(result) }

  fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = post { exception?.let(listener) }

  fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = post { listener(this) }

  private fun post(block: () -> Unit): Task<T> {
    main.post(block)
    return this
  }

  companion object {
    fun <T> success(result: T?): Task<T> = Task(result, null)

    fun <T> failure(e: Exception): Task<T> = Task(null, e)
  }
}
