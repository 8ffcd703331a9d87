package com.pridalia.dps.mobile.sdk;

import com.google.zxing.FormatException;
import com.google.zxing.common.CharacterSetECI;

import java.nio.charset.Charset;

/** A character set named by its ECI value (zxing's table). */
public final class EncodingType {
    private final Charset charset;

    private EncodingType(Charset charset) {
        this.charset = charset;
    }

    /** The encoding of the ECI value, or null when there is none. */
    public static EncodingType forValue(int value) {
        try {
            CharacterSetECI eci = CharacterSetECI.getCharacterSetECIByValue(value);
            return eci == null ? null : new EncodingType(eci.getCharset());
        } catch (FormatException e) {
            return null;
        }
    }

    public Charset getCharset() {
        return charset;
    }
}
