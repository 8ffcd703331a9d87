package com.pridalia.dps.mobile.sdk;

/** Thrown by the package's decoders: a code whose check fails. */
public final class FormatException extends Exception {
    public static FormatException getInstance() {
        return new FormatException();
    }
}
