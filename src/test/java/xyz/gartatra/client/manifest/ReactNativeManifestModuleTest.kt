/*
 * Checks that the manifest module, fetched by name, returns a map whose only entry is sdkVersion
 * with the exact expected string.
 */
package xyz.gartatra.client.manifest

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.gartatra.AppHost

@RunWith(RobolectricTestRunner::class)
class ReactNativeManifestModuleTest {
  @Test fun getManifestGivesTheSdkVersion() = AppHost().use { host ->
    val manifest = host.module<ReactNativeManifestModule>("DynamicClientManifest").getManifest()
    assertEquals(mapOf("sdkVersion" to "1.33.3"), manifest.toHashMap())
  }
}
