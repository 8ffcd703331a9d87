package com.pridalia.dps.mobile.sdk;

/** Thrown by the package's decoders: no code found. */
public final class NotFoundException extends Exception {
    public static NotFoundException getInstance() {
        return new NotFoundException();
    }
}
