/*
 * Checks a password against a value derived from an address. A string resource is prefixed to the
 * address with its colons removed, and the result is MD5-hashed into lowercase hex. keyValid
 * compares the given password to that hex without regard to case.
 */
package com.cytelin.netview.util;

import android.content.Context;

import com.cytelin.netview.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

public class PreferencesTask {
    private static final int HEX_RADIX = 16;

    public static boolean keyValid(Context context, String address, String password) throws NoSuchAlgorithmException {
        // A null password is rejected before any hashing is done.
        if (password != null) {
            String value = getValue(context, address);
            return password.equalsIgnoreCase(value);
        }
        return false;
    }

    private static String getValue(Context context, String address) throws NoSuchAlgorithmException {
        StringBuilder stringBuilder = new StringBuilder(10);
        stringBuilder.append(context.getString(R.string.label_add));
        // Colons act as delimiters and are dropped, so the address "0A:1B:2C" contributes
        // "0A1B2C".
        StringTokenizer stringTokenizer = new StringTokenizer(address, ":");
        while (stringTokenizer.hasMoreTokens()) {
            stringBuilder.append(stringTokenizer.nextToken());
        }
        return md5(stringBuilder.toString());
    }

    public static String md5(String input) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(input.getBytes());
        byte[] resultByte = messageDigest.digest();
        int len = resultByte.length;
        StringBuilder hexInput = new StringBuilder(len << 1);
        for (byte aResultByte : resultByte) {
            // Each byte becomes two hex digits, high nibble first, with a leading zero kept. For
            // example, byte 0x0A gives "0a", so the 16-byte digest always yields 32 characters.
            hexInput.append(Character.forDigit((aResultByte & 0xF0) >> 4, HEX_RADIX));
            hexInput.append(Character.forDigit((aResultByte & 0x0F), HEX_RADIX));
        }
        return hexInput.toString();
    }
}
