package com.pridalia.dps.mobile.sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

/** A decoded code: zxing's result. */
public final class DecodeResult {
    private final Result result;

    public DecodeResult(String text, byte[] rawBytes, ResultPoint[] points, BarcodeFormat format) {
        result = new Result(text, rawBytes, points, format);
    }

    public String getText() {
        return result.getText();
    }

    public void putMetadata(ResultMetadataType type, Object value) {
        result.putMetadata(type, value);
    }
}
