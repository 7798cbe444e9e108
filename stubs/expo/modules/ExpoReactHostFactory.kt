// Stand-in for Expo's runtime (see README): builds the React host with the Expo modules that
// expo-module.config.json names, as autolinking would, each given an AppContext and created.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

class ExpoReactHost(val appContext: AppContext, val modules: Map<String, Module>) : ReactHost()

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, @Suppress("UNUSED_PARAMETER") packageList: List<Any>): ReactHost {
    val appContext = AppContext(context, Permissions(context))
    val config = javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")!!
      .use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
    val names = config.getJSONObject("android").getJSONArray("modules")
    val modules = (0 until names.length()).associate { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.create(appContext).name to module
    }
    return ExpoReactHost(appContext, modules)
  }
}
