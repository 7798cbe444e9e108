// Stand-in for Expo's permissions module (see README): answers from Android's granted state, as
// the system dialog would once the user has chosen.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise

open class Permissions(private val context: Context) {
  open fun granted(permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  companion object {
    /** Resolves with each permission's status, or rejects when there is no permissions module. */
    @JvmStatic
    fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissionTypes: String) {
      if (manager == null) return promise.reject("E_NO_PERMISSIONS", "Permissions module is not available", null)
      promise.resolve(permissionTypes.associateWith { if (manager.granted(it)) "granted" else "denied" })
    }
  }
}
