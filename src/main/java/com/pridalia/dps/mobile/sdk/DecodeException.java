package com.pridalia.dps.mobile.sdk;

/** Thrown by the package's decoders: content that cannot be decoded. */
public final class DecodeException extends Exception {
    public static DecodeException getInstance() {
        return new DecodeException();
    }
}
