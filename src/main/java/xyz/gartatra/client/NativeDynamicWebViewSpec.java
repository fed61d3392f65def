/*
 * Declares the abstract React Native module, registered under NAME, that JavaScript uses to open,
 * message and close web views keyed by an id string; a concrete subclass must implement every
 * method.
 */
package xyz.gartatra.client;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDynamicWebViewSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * The bridge resolves the module by this exact string, so JavaScript callers must use the same
     * name.
     */
    public static final String NAME = "DynamicClientWebView";

    public NativeDynamicWebViewSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override // com.facebook.react.bridge.NativeModule
    @Nonnull
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void close(String id);

    /**
     * Only open reports back, through the promise; close and sendMessage return nothing.
     */
    @ReactMethod
    public abstract void open(String id, String url, Promise promise);

    /**
     * The count is a double because JavaScript numbers cross the bridge as doubles; this pairs
     * with addListener for event subscriptions.
     */
    @ReactMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    public abstract void sendMessage(String id, ReadableMap message);
}
