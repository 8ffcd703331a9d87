package expo.modules.zellesdk;

public final class R {
    private R() {
    }
}
