package com.veldenia.util;

import android.content.Context;

import java.io.IOException;

public class AssetHelper {
    /**
     * The paths of the entries of an asset folder, such as "smma/model/face-pnn" for "smma/model";
     * an empty array when the folder is empty or missing.
     */
    public static String[] listAssetPaths(Context context, String dir) throws IOException {
        String[] names = context.getAssets().list(dir);
        if (names == null) {
            return new String[0];
        }
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = dir + "/" + names[i];
        }
        return paths;
    }
}
