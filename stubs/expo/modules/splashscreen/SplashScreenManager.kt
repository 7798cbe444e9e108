// Stand-in for Expo's splash screen (see README): the activity keeps its splash theme
// (Theme.App.SplashScreen) until JS hides it; this records the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered: WeakReference<Activity>? = null

  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }

  fun isRegisteredOn(activity: Activity): Boolean = registered?.get() === activity
}
