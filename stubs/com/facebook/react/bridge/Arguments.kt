// Stand-in for React Native's bridge (see README): a map that JS receives as an object.
package com.facebook.react.bridge

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
  fun createMap(): WritableMap = WritableMap()
}
