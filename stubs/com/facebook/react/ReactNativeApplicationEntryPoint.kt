// Stand-in for React Native's entry point (see README): the real one loads native libraries,
// which do not load on the JVM; this one records that the app loaded React Native.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    loaded = true
  }
}
