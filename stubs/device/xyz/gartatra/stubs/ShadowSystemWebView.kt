// Stand-in for the System WebView package: Robolectric's WebView shadow, whose class loader now
// holds the support-library glue stand-in (org.chromium.support_lib_glue.SupportLibReflectionUtil).
package xyz.gartatra.stubs

import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowSystemWebView : ShadowWebView() {
  companion object {
    /**
     * Returns the test's own class loader, where Android gives the WebView provider package's
     * loader.
     */
    @JvmStatic
    @Implementation
    fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
  }
}
