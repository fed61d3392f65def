/*
 * Checks that setEnabled sets and clears FLAG_SECURE on the activity's window once the work it
 * posts has run.
 */
package xyz.gartatra.client.screenshot

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.gartatra.AppHost

@RunWith(RobolectricTestRunner::class)
class ScreenshotProtectionModuleTest {
  private val host = AppHost()
  private val module = host.module<ScreenshotProtectionModule>("DynamicClientScreenshotProtection")
  private val window = host.activity.window

  @After fun closeHost() = host.close()

  private fun setEnabled(enabled: Boolean): Int {
    module.setEnabled(enabled)
    host.idle()
    return window.attributes.flags and FLAG_SECURE
  }

  @Test fun setEnabledAddsAndClearsFlagSecure() {
    assertEquals(FLAG_SECURE, setEnabled(true))
    assertEquals(0, setEnabled(false))
  }

  /**
   * A FLAG_SECURE set before enabling survives setEnabled(false), so the module clears only a flag
   * it added.
   */
  @Test fun leavesAFlagSecureItDidNotAdd() {
    window.addFlags(FLAG_SECURE)
    assertEquals(FLAG_SECURE, setEnabled(true))
    assertEquals(FLAG_SECURE, setEnabled(false))
  }
}
