// Stand-in for React Native's host and its JS side (see README): keeps the surfaces that
// activities start and the headless tasks that services hand to JS, as the JS runtime receives them.
package com.facebook.react

import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.util.Collections

open class ReactHost {
  val surfaces: MutableList<String> = Collections.synchronizedList(ArrayList())
  val headlessTasks: MutableList<HeadlessJsTaskConfig> = Collections.synchronizedList(ArrayList())
}
