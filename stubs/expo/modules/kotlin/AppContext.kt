// Stand-in for Expo's runtime (see README): what a module sees of its host.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions
import java.util.Collections

class AppContext(val reactContext: Context?, var permissions: Permissions?) {
  /** Events delivered by sendEvent, as the JS listeners would receive them, in order. */
  val events: MutableList<Pair<String, Map<String, Any?>>> = Collections.synchronizedList(ArrayList())
}
