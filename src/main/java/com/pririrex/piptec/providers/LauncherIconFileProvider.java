package com.pririrex.piptec.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;

import bratania.android.simpleprovider.SimpleProvider;

import java.io.File;
import java.util.List;

/**
 * Serves the icon files that the launcher-activity providers generate, under content URIs that other apps
 * may be granted. Its paths ({@code xml/piptec__launcher_icon_file_paths}) name the folder
 * {@link LauncherActivityProvider#ICONS_DIR} of the files dir as {@link #PATH_NAME}.
 */
public class LauncherIconFileProvider extends FileProvider {

    /**
     * The name of the icon folder in the URIs, as the paths XML gives it.
     */
    private static final String PATH_NAME = "launcher_icons";

    /**
     * @return the content URI of an icon file of the given provider.
     */
    @NonNull
    public static Uri getShareableUri(@NonNull Context context,
                                      @NonNull Class<? extends LauncherIconFileProvider> providerClass,
                                      @NonNull File file) {
        return getUriForFile(context, SimpleProvider.getAuthorities(context, providerClass), file);
    }

    /**
     * @return the icon file behind a content URI of the given provider, or {@code null} if the URI is none
     * of its own.
     */
    @Nullable
    public static File getFile(@NonNull Context context,
                               @NonNull Class<? extends LauncherIconFileProvider> providerClass,
                               @NonNull Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !TextUtils.equals(uri.getAuthority(), SimpleProvider.getAuthorities(context, providerClass)))
            return null;
        final List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !PATH_NAME.equals(segments.get(0)))
            return null;
        return new File(new File(context.getFilesDir(), LauncherActivityProvider.ICONS_DIR),
                TextUtils.join(File.separator, segments.subList(1, segments.size())));
    }

}
