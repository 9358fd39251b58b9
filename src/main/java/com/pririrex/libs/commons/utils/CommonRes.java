package com.pririrex.libs.commons.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for resources which libraries keep in the app's assets.
 *
 */
public class CommonRes {

    /**
     * Static helpers only; no instances.
     */
    private CommonRes() {}

    /**
     * Gets the root folder of a library's assets. For example,
     * {@code "com.example.lib"} gives {@code "com/example/lib"}.
     *
     * @param applicationId the library's application ID.
     * @return the relative asset path.
     */
    @NonNull
    public static String applicationIdToAssetPathRoot(@NonNull String applicationId) {
        return joinPaths(applicationId.replace('.', '/'));
    }//applicationIdToAssetPathRoot()

    /**
     * Joins parts of a path with single {@code "/"}. Empty parts and the separators at both ends
     * are dropped, so the result is a relative asset path.
     *
     * @param parts the parts.
     * @return the joined path.
     */
    @NonNull
    public static String joinPaths(@NonNull String... parts) {
        List<String> names = new ArrayList<>();
        for (String part : parts) {
            if (part == null) continue;
            for (String name : part.split("/+"))
                if (!name.isEmpty()) names.add(name);
        }

        return TextUtils.join("/", names);
    }//joinPaths()

}//class CommonRes
