package xyz.gartatra.client.manifest

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import xyz.gartatra.client.NativeReactNativeManifestSpec

@ReactModule(name = ReactNativeManifestModule.NAME)
class ReactNativeManifestModule(reactContext: ReactApplicationContext) :
  NativeReactNativeManifestSpec(reactContext) {

  override fun getName(): String = NAME

  override fun getManifest(): WritableMap {
    val map = Arguments.createMap()
    // Hard-coded literal; the reported SDK version changes only when this line is edited.
    map.putString("sdkVersion", "1.33.3")
    return map
  }

  companion object {
    const val NAME = "DynamicClientManifest"
  }
}
