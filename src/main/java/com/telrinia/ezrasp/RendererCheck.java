/*
 * Queries the OpenGL ES renderer string and gives 10 when it contains either of two decoded
 * strings, else 0. rendererScore hands off to checkRenderer. A null renderer string and any
 * exception both lead to 0.
 */
package com.telrinia.ezrasp;

import android.opengl.GLES20;

class RendererCheck {
    private static final byte[] rendererData = {91, 50, -81, 67, 19, -28, 2, -6, -18, -22, 8, -16, -8, 31, -2, -27, 3, -10, -30, -9, -3, -3};
    private static int rendererSeed = 245;

    public static int rendererScore() {
        return checkRenderer();
    }

    private static int checkRenderer() {
        try {
            // glGetString reads from the GL context that is current on the calling thread, so the
            // result depends on which thread calls rendererScore.
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (renderer != null) {
                if (renderer.contains(decodeString(0, 0, 1)) || renderer.contains(decodeString(rendererSeed & 3, (rendererSeed & 3) -1,
                        (rendererSeed & 3) -1))) {
                    System.out.println(">> stage19: 10");
                    return 10;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    // Decodes a string hidden in the byte table
    private static String decodeString(int indexKey, int lengthKey, int valueKey) {
        // indexKey k makes the first read data[13-9k], and lengthKey n gives 3n+10 bytes. The
        // first call's keys therefore give 10 bytes read from data[13] onward.
        int index = (12 - indexKey * 9);
        int length = (lengthKey * 3) + 10;
        byte[] data = RendererCheck.rendererData;
        int value = (84 - valueKey * 18);
        byte[] bytes = new byte[length];
        int last =(bytes.length-1);
        if (data == null) {
            value = last + index + 11;
        }
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            // Each next byte is the previous one plus the entry plus 11.
            value += (data[++index] + 11);
            pos++;
        }
        return new String(bytes, 0);
    }

}
