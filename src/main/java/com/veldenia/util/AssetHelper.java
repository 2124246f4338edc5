package com.veldenia.util;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class AssetHelper {
    /**
     * The paths of the entries of an asset folder, such as "smma/model/face-pnn" for "smma/model";
     * an empty array when the folder is empty or missing. An asset manager that lists the files
     * under the folder ("face-pnn/model.bin") gives the same entries.
     */
    public static String[] listAssetPaths(Context context, String dir) throws IOException {
        String[] names = context.getAssets().list(dir);
        Set<String> paths = new LinkedHashSet<>();
        if (names != null) {
            for (String name : names) {
                int slash = name.indexOf('/');
                paths.add(dir + "/" + (slash < 0 ? name : name.substring(0, slash)));
            }
        }
        return paths.toArray(new String[0]);
    }
}
