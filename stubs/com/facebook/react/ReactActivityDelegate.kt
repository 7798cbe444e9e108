// Stand-in for React Native (see README): starts the activity's JS component on the app's host.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(val activity: ReactActivity, open val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { (activity.application as ReactApplication).reactHost.surfaces.add(it) }
  }

  /** JS has no back handler here, so the press goes to the activity's default. */
  open fun onBackPressed() {
    activity.invokeDefaultOnBackPressed()
  }
}
