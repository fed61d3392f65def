/*
 * Checks the package's registry: exactly four names, each one a TurboModule whose getModule builds
 * a module reporting that same name, and null for any name the registry does not list.
 */
package xyz.gartatra.client

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.gartatra.AppHost

@RunWith(RobolectricTestRunner::class)
class DynamicClientPackageTest {
  private val host = AppHost()

  @After fun closeHost() = host.close()

  @Test fun registersTheFourTurboModulesAndBuildsEachByName() {
    val infos = DynamicClientPackage().getReactModuleInfoProvider().getReactModuleInfos()
    val names = setOf(
      "DynamicClientKeychain", "DynamicClientManifest",
      "DynamicClientScreenshotProtection", "DynamicClientWebView",
    )
    assertEquals(names, infos.keys)
    for (name in names) {
      assertTrue(infos.getValue(name).isTurboModule)
      assertEquals(name, DynamicClientPackage().getModule(name, host.context)!!.name)
    }
    assertNull(DynamicClientPackage().getModule("DynamicClientOther", host.context))
  }
}
