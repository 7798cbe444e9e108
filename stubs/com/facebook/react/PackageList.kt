// Stand-in for React Native's generated package list (see README): Expo modules come through
// expo-module.config.json, so no other package is linked.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: List<Any> = emptyList()
}
