/*
 * Declares the abstract React Native module, registered under NAME, whose single method hands a
 * map to JavaScript synchronously.
 */
package xyz.gartatra.client;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeReactNativeManifestSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "DynamicClientManifest";

    public NativeReactNativeManifestSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override // com.facebook.react.bridge.NativeModule
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Because this is a blocking synchronous method, the JavaScript caller waits and receives the
     * WritableMap directly instead of through a Promise, so a slow implementation stalls that
     * caller.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableMap getManifest();
}
