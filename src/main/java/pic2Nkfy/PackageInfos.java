package pic2Nkfy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package information, as {@link PackageInfoHelper} gives it.
 */
public final class PackageInfos {

    private PackageInfos() {
    }

    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return PackageInfoHelper.getPackageInfo(packageManager, packageName, flags);
    }

}
