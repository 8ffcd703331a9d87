package expo.modules.authentication;

public final class R {
    private R() {
    }
}
