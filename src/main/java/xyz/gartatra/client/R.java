package xyz.gartatra.client;

public final class R {
    private R() {
    }
}
