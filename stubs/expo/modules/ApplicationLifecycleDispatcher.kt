// Stand-in for Expo's runtime (see README): hands the application's lifecycle to the modules'
// listeners. The modules here register none, so only the calls are recorded.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @Volatile var created: Application? = null
    private set

  fun onApplicationCreate(application: Application) {
    created = application
  }

  fun onConfigurationChanged(@Suppress("UNUSED_PARAMETER") application: Application, @Suppress("UNUSED_PARAMETER") newConfig: Configuration) = Unit
}
