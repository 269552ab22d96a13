/*
 * Base64 encoding and decoding with the standard Java encoder and decoder, protected so subclasses
 * can use or replace them. decodeBase64 throws IllegalArgumentException on input that is not valid
 * Base64.
 */
package com.galvivan.basecomponents;

import java.util.Base64;

/**
 * Security helpers. Platforms override the Base64 coding with their own.
 */
public class GDSecurity extends GDBase {
    public GDSecurity(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    protected String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    protected byte[] decodeBase64(String input) {
        return Base64.getDecoder().decode(input);
    }
}
