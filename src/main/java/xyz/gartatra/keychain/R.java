package xyz.gartatra.keychain;

public final class R {
    private R() {
    }
}
