// Stand-in for React Native (see README): an application that owns a React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
