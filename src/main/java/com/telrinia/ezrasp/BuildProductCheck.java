/*
 * Checks whether the device product string contains any of nine substrings rebuilt at run time
 * from a private byte table. It returns 5 on the first hit and 0 otherwise. probeProduct is the
 * only entry point. Because the conditions short-circuit, later candidates are never built once
 * one matches.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class BuildProductCheck {
    private static final byte []productBytes={71, 76, 22, -13, 11, 3, -5, 8, -4, -3, 23, -12, 10, -17, 16, 12, -61, 1, 61, -12, 10, -9, 28, -61, 1, -12, 10, -9, 11, 11, 3, -5, 8, -4, 4, 12, 3, -27, -6, 21, -20, 31, 17, -14, 9, 11, 2, -12, 10, 48, -7, 24, 49, 0, -3, -2, -45, 39};
    private static int productMask=225;
    public static int probeProduct(){
        return checkProduct();
    }

    private static int checkProduct() {

        // Some keys are negated table entries because buildString subtracts indexKey from 52. For
        // example, productBytes[6] is -5, so the key is 5 and reading starts at index 47.
        if (Build.PRODUCT.contains(buildString(productBytes[5],-productBytes[6],productBytes[53])) ||
                Build.PRODUCT.contains(buildString(53,productBytes[5],productBytes[17])) ||
                Build.PRODUCT.contains(buildString(productBytes[46],productBytes[14],productBytes[44])) ||
                Build.PRODUCT.contains(buildString(productBytes[14]-1,productBytes[49],-productBytes[50])) ||
                Build.PRODUCT.contains(buildString(productBytes[52]+1,productBytes[53],productBytes[34])) ||
                Build.PRODUCT.contains(buildString(productBytes[7],productBytes[42]+1,productBytes[53])) ||
                Build.PRODUCT.contains(buildString(productBytes[5],productMask&63,productBytes[34])) ||
                Build.PRODUCT.contains(buildString(productBytes[5],-productBytes[37],-productBytes[50])) ||
                Build.PRODUCT.contains(buildString(productBytes[53],productBytes[57],productBytes[34]))) {
            // Writes a stage marker to standard output before reporting the hit.
            System.out.println(">> stage11: 5");
            return 5;
        }

        return 0;
    }

    // Rebuilds an obfuscated string from the product byte table.
    private static String buildString(int valueKey, int indexKey, int lengthKey) {
        int index=52-indexKey;
        int value=118-valueKey;
        byte[] table = productBytes;
        int length=lengthKey+3;
        byte[] out = new byte[length];
        int pos;
        if (table == null) {
            int previous = index;
            index++;
            value = previous + length - 3;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            // next is computed before the write so the loop stops right after filling the last
            // slot, without reading a table entry it doesn't need.
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next == length) {
                // Each byte becomes a char with a zero high byte; intern returns the pooled
                // instance.
                return new String(out, 0).intern();
            }
            byte step = table[index];
            index++;
            value = value + step - 3;
            pos = next;
        }
    }
}
