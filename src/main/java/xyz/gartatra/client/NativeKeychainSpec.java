/*
 * Declares the abstract React Native module, registered under NAME, for key pairs stored under
 * string aliases. JavaScript can check availability, create, read, sign with and delete keys, and
 * every result comes back through a Promise rather than a return value.
 */
package xyz.gartatra.client;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeKeychainSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "DynamicClientKeychain";

    public NativeKeychainSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override // com.facebook.react.bridge.NativeModule
    @Nonnull
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void deleteKey(String alias, Promise promise);

    @ReactMethod
    public abstract void generateKeyPair(String alias, Promise promise);

    @ReactMethod
    public abstract void getPublicKey(String alias, Promise promise);

    @ReactMethod
    public abstract void hasKey(String alias, Promise promise);

    /**
     * Takes no alias, so it reports on the key store as a whole rather than on any one key.
     */
    @ReactMethod
    public abstract void isAvailable(Promise promise);

    /**
     * The payload arrives as a String; how it is encoded before signing is left to the subclass.
     */
    @ReactMethod
    public abstract void sign(String alias, String payload, Promise promise);
}
