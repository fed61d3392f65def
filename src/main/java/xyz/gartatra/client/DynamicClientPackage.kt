/*
 * Exposes four native modules to React Native under their NAME constants. getModule builds a
 * module for a requested name, and the info provider describes the same four names as TurboModules
 * that are loaded lazily and may not replace an existing module of the same name. The two lists
 * must stay in step: a name present only in the info map would be advertised but yield null when
 * requested.
 */
package xyz.gartatra.client

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import xyz.gartatra.client.keychain.KeychainModule
import xyz.gartatra.client.manifest.ReactNativeManifestModule
import xyz.gartatra.client.screenshot.ScreenshotProtectionModule
import xyz.gartatra.client.webview.DynamicWebViewModule

class DynamicClientPackage : BaseReactPackage() {
    /**
     * Returns null for any name not listed, meaning this package does not supply it; each call
     * constructs a new instance rather than reusing one.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (name) {
            DynamicWebViewModule.NAME -> DynamicWebViewModule(reactContext)
            ScreenshotProtectionModule.NAME -> ScreenshotProtectionModule(reactContext)
            ReactNativeManifestModule.NAME -> ReactNativeManifestModule(reactContext)
            KeychainModule.NAME -> KeychainModule(reactContext)
            else -> null
        }

    /**
     * The map key and the first two constructor arguments are the same name, so the lookup key,
     * module name and class name all match.
     */
    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(
            KeychainModule.NAME to ReactModuleInfo(
                KeychainModule.NAME, KeychainModule.NAME,
                canOverrideExistingModule = false, needsEagerInit = false,
                isCxxModule = false, isTurboModule = true,
            ),
            ReactNativeManifestModule.NAME to ReactModuleInfo(
                ReactNativeManifestModule.NAME, ReactNativeManifestModule.NAME,
                canOverrideExistingModule = false, needsEagerInit = false,
                isCxxModule = false, isTurboModule = true,
            ),
            DynamicWebViewModule.NAME to ReactModuleInfo(
                DynamicWebViewModule.NAME, DynamicWebViewModule.NAME,
                canOverrideExistingModule = false, needsEagerInit = false,
                isCxxModule = false, isTurboModule = true,
            ),
            ScreenshotProtectionModule.NAME to ReactModuleInfo(
                ScreenshotProtectionModule.NAME, ScreenshotProtectionModule.NAME,
                canOverrideExistingModule = false, needsEagerInit = false,
                isCxxModule = false, isTurboModule = true,
            ),
        )
    }
}
