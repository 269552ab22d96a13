/*
 * Supplies GDSecurity's Base64 conversions through android.util.Base64 with the DEFAULT flags.
 */
package com.galvivan.androidbase;

import android.util.Base64;

import com.galvivan.basecomponents.GDSecurity;
import com.galvivan.basecomponents.GDSessionContext;

public class GDAndroidSecurity extends GDSecurity {
    public GDAndroidSecurity(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    @Override
    protected String encodeBase64(byte[] bytes) {
        // DEFAULT encoding breaks long output into lines. The bytes become a String using the
        // platform default charset.
        return new String(Base64.encode(bytes, Base64.DEFAULT));
    }

    @Override
    protected byte[] decodeBase64(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

}
