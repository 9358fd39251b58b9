/*
 * Resolves launcher activity icons, preferring an icon pack drawable over the icon the base class
 * generates. A raw appfilter XML resource is parsed once, on first lookup, into a map from
 * "package/activity" component strings to android.resource URIs. generateActivityIcon either
 * copies the matched drawable to a requested output URI or returns its URI directly. When no match
 * exists, it converts the base class's file result into a shareable URI. deleteIconUri leaves
 * resource URIs alone and deletes only files owned by LauncherIconFileProvider, and clearDatabase
 * drops the map so the next lookup parses the XML again.
 */
package com.pririrex.piptec.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.piptec.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DefaultIconPackLauncherActivityProvider extends LauncherActivityProvider {
    private static final String CLASSNAME = DefaultIconPackLauncherActivityProvider.class.getName();

    /**
     * Null until the first lookup and reset to null by clearDatabase; it is read and written only
     * inside synchronized methods, so the instance lock guards it.
     */
    private Map<String, Uri> mMapAppsIcons;

    @Override
    protected String getDatabaseFileName() {
        return "com.pririrex.materialthings.default-icon-pack-launcher-activities.sqlite";
    }

    @Override
    protected Uri generateActivityIcon(@NonNull Uri baseUri, @Nullable ContentValues values) {
        // A null values, an empty package name or an empty activity class name means no icon can
        // be matched, so null is returned.
        if (values == null)
            return null;

        final String packageName = values.getAsString("package_name");
        if (TextUtils.isEmpty(packageName))
            return null;

        final String activityClassName = values.getAsString("activity_class_name");
        if (TextUtils.isEmpty(activityClassName))
            return null;

        /*
         * The specific output location, if any.
         */
        final String outputUriStr = values.getAsString("output_uri");
        // An absent or empty output_uri leaves this null, which selects returning the icon pack
        // URI itself instead of copying it.
        Uri outputUri = TextUtils.isEmpty(outputUriStr) ? null : Uri.parse(outputUriStr);
        Uri result = null;

        // Built in the same form as the map keys, e.g. "com.example/com.example.Main" for package
        // "com.example" and activity "com.example.Main".
        final String componentNameStr = packageName + "/" + activityClassName;
        Uri iconPackIcon = checkToLoadMapAppsIcons().get(componentNameStr);
        if (iconPackIcon == null) {
            // With no icon pack icon the base class supplies one. Only a file result is turned
            // into a shareable URI; any other scheme, or none (e.g. the activity is gone), gives null.
            result = super.generateActivityIcon(baseUri, values);
            if (result != null && "file".equals(result.getScheme())) {
                result = LauncherIconFileProvider.getShareableUri(getContext(), LauncherIconFileProvider.class, new File(result.getPath()));
            } else
                result = null;
        } else if (outputUri != null) {
            /* copy the icon pack icon to the output location */
            InputStream is = null;
            OutputStream os = null;
            try {
                try {
                    is = getContext().getContentResolver().openInputStream(iconPackIcon);
                    os = getContext().getContentResolver().openOutputStream(outputUri);
                    // Copies in 8 KB chunks and checks for interruption after each write, so an
                    // interrupted copy stops early and yields null instead of reporting a partly
                    // written output.
                    byte[] b = new byte[8192];
                    int l;
                    boolean interrupted = false;
                    while ((l = is.read(b)) >= 0) {
                        os.write(b, 0, l);
                        if (Thread.currentThread().isInterrupted()) {
                            interrupted = true;
                            break;
                        }
                    }

                    result = interrupted ? null : outputUri;
                } finally {
                    // The nested finally closes the output stream first, then still closes the
                    // input stream even if closing the output throws.
                    try {
                        if (os != null)
                            os.close();
                    } finally {
                        if (is != null)
                            is.close();
                    }
                }
            } catch (Throwable t) {
                // Any failure while opening, copying or closing is only printed and yields null,
                // so callers see no icon rather than an exception.
                t.printStackTrace();
                result = null;
            }
        } else
            /*
             * No output location: return the icon pack icon itself.
             */
            result = iconPackIcon;

        return result;
    }

    @NonNull
    private synchronized Map<String, Uri> checkToLoadMapAppsIcons() {
        if (mMapAppsIcons != null)
            return mMapAppsIcons;

        // Assigned before parsing, so a failed or partial parse still caches a non-null map and is
        // not retried until clearDatabase runs.
        mMapAppsIcons = new HashMap<>();
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            return mMapAppsIcons;
        }

        try {
            XmlPullParser xmlPullParser = factory.newPullParser();
            InputStream is = getContext().getResources().openRawResource(R.raw.appfilter);
            try {
                xmlPullParser.setInput(is, null);

                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                        case XmlPullParser.END_TAG:
                            break;
                        // Attributes are read at the start tag, the only event that has them.
                        case XmlPullParser.START_TAG:
                            String component = xmlPullParser.getAttributeValue(null, "component");
                            if (component != null)
                                component = component.trim();
                            if (!TextUtils.isEmpty(component)) {
                                // Strips an optional wrapper, e.g.
                                // "ComponentInfo{com.example/com.example.Main}" becomes
                                // "com.example/com.example.Main"; an unwrapped value passes
                                // through unchanged. A later entry with the same component
                                // replaces an earlier one.
                                component = component.replaceAll("(^ComponentInfo\\{)|(\\}$)", "").trim();
                                if (!TextUtils.isEmpty(component)) {
                                    String drawable = xmlPullParser.getAttributeValue(null, "drawable");
                                    if (drawable != null)
                                        drawable = drawable.trim();
                                    if (!TextUtils.isEmpty(drawable)) {
                                        // Drawables are addressed by name in the
                                        // com.pririrex.materialthings package, not by resource ID.
                                        mMapAppsIcons.put(component, new Uri.Builder()
                                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                                .authority("com.pririrex.materialthings")
                                                .appendPath("drawable")
                                                .appendPath(drawable)
                                                .build());
                                    }
                                }
                            }
                            break;
                    }

                    // A parse error thrown here ends the loop through the outer catch, keeping
                    // whatever entries were already added.
                    eventType = xmlPullParser.next();
                }
            } finally {
                if (is != null)
                    is.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return mMapAppsIcons;
    }

    @Override
    protected Uri deleteIconUri(@NonNull Uri baseUri, @Nullable ContentValues values) {
        if (values == null)
            return null;

        final String iconUriStr = values.getAsString("icon_uri");
        if (TextUtils.isEmpty(iconUriStr))
            return null;

        final Uri iconUri = Uri.parse(iconUriStr);
        final String scheme = iconUri.getScheme();
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme))
            /* This is an icon pack icon. Needless to do anything */
            return iconUri;

        // Null here means the URI does not map to a file of LauncherIconFileProvider.
        final File file = LauncherIconFileProvider.getFile(getContext(), LauncherIconFileProvider.class, iconUri);
        if (file != null)
            if (file.delete())
                /*
                 * Successfully deleted this file. Need to remove this URI too.
                 */
                return null;
            else
                return iconUri; /* doesn't need to call super.deleteIconUri */
        else
            /*
             * Not a launcher icon file of this provider; let the super class handle it.
             */
            return super.deleteIconUri(baseUri, values);
    }

    @Override
    protected synchronized void clearDatabase() {
        // The base class is cleared first; dropping the map afterwards makes the next icon lookup
        // re-read the appfilter resource.
        super.clearDatabase();
        if (mMapAppsIcons != null) {
            mMapAppsIcons.clear();
            mMapAppsIcons = null;
        }
    }

}
