/*
 * Reads the start of two files whose paths are decoded from contentData, and gives 10 when either
 * file's text contains a third decoded string, else 0. fileContentScore hands off to
 * checkFileContent, which tries the files in order and returns at the first match. Exceptions are
 * caught per file, so an unreadable file only moves the loop on to the next one.
 */
package com.telrinia.ezrasp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class FileContentCheck {
    private static final byte[] contentData = {86, -87, -34, -114, 10, -1, -6, 4, 5, 12, -9, 67, 4, -1, -10, -50, 54, 15, 7, -10, 7, -6, 11, 67, 4, -1, -10, -50, 71, 2, 7, -72, 55, 16, -7,
            15, -15,
            15, 3};
    private static int contentSeed = 218;

    public static int fileContentScore() {
        return checkFileContent();
    }

    private static int checkFileContent() {
        // Both paths are decoded on every call, and intern hands back pooled instances.
        File[] files = {new File(decodeString(contentSeed & 55, contentData[5] +1, -contentData[10]).intern()),
                new File(decodeString(-contentData[6], contentData[5] +1, contentData[8]).intern())};
        for (File file : files) {
            // A file that is missing or cannot be read is skipped without being opened.
            if (file.exists() && file.canRead()) {
                // Only the first 1024 bytes are examined, so text further into the file is never
                // matched.
                byte[] buffer = new byte[1024];
                try {
                    InputStream stream = new FileInputStream(file);
                    // A single read may fill fewer bytes than the buffer holds. The unfilled slots
                    // stay zero and become NUL chars in the text.
                    stream.read(buffer);
                    stream.close();
                    new String(buffer);
                    // new String(byte[]) decodes with the platform default charset, whereas
                    // decodeString maps one byte to one char.
                    if ((new String(buffer)).contains(decodeString(contentData[5], -contentData[5], -contentData[5] -1).intern())) {
                        System.out.println(">> stage24: 10");
                        return 10;
                    }
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int indexKey, int valueKey, int lengthKey) {
        // lengthKey n gives n+8 bytes, and valueKey v gives a first byte of 47+56v. indexKey k
        // makes the first read data[k+5], so k=0 reads from data[5].
        int length = (lengthKey + 8);
        int value = (47 + valueKey * 56);
        byte[] data = FileContentCheck.contentData;
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        int index = (indexKey + 4);
        if (data == null) {
            value += (index - 2);
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one plus the entry minus 2.
            value += (data[++index] - 2);
            pos++;
        }
        return new String(bytes, 0);

    }

}
