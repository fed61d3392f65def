/*
 * Declares the abstract React Native module, registered under NAME, that lets JavaScript switch
 * screenshot protection on or off.
 */
package xyz.gartatra.client;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeScreenshotProtectionSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "DynamicClientScreenshotProtection";

    public NativeScreenshotProtectionSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override // com.facebook.react.bridge.NativeModule
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * There is no Promise or return value, so JavaScript gets no confirmation that the change took
     * effect.
     */
    @ReactMethod
    public abstract void setEnabled(boolean enabled);
}
