package xyz.gartatra.client.screenshot

import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import xyz.gartatra.client.NativeScreenshotProtectionSpec

@ReactModule(name = ScreenshotProtectionModule.NAME)
class ScreenshotProtectionModule(reactContext: ReactApplicationContext) :
  NativeScreenshotProtectionSpec(reactContext) {

  override fun getName(): String = NAME

  // Only read and written on the main thread, inside mainHandler posts.
  private var didAddSecureFlag = false
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun setEnabled(enabled: Boolean) {
    mainHandler.post {
      // With no foreground activity the request is dropped, not deferred, so a later call has to
      // apply it again.
      val window = reactApplicationContext.currentActivity?.window ?: return@post
      if (enabled) {
        if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
          // FLAG_SECURE was already set by someone else; leave it alone so we
          // don't strip FLAG_SECURE out from under an owner we didn't create.
          return@post
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        didAddSecureFlag = true
      } else if (didAddSecureFlag) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        didAddSecureFlag = false
      }
    }
  }

  companion object {
    const val NAME = "DynamicClientScreenshotProtection"
  }
}
