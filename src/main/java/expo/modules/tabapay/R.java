package expo.modules.tabapay;

public final class R {
    private R() {
    }
}
