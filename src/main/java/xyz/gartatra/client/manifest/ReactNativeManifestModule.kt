/*
 * Exposes a React Native native module whose getManifest builds a new map on each call, holding
 * one string, sdkVersion, taken from the build-time BuildConfig.DYNAMIC_SDK_VERSION constant.
 */
package xyz.gartatra.client.manifest

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import xyz.gartatra.client.BuildConfig
import xyz.gartatra.client.NativeReactNativeManifestSpec

@ReactModule(name = ReactNativeManifestModule.NAME)
class ReactNativeManifestModule(reactContext: ReactApplicationContext) :
  NativeReactNativeManifestSpec(reactContext) {

  override fun getName(): String = NAME

  override fun getManifest(): WritableMap {
    val map = Arguments.createMap()
    map.putString("sdkVersion", BuildConfig.DYNAMIC_SDK_VERSION)
    return map
  }

  companion object {
    const val NAME = "DynamicClientManifest"
  }
}
