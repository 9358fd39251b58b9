package pic2Nkfy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package information.
 */
public final class PackageInfoHelper {

    private PackageInfoHelper() {
    }

    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

}
