#!/usr/bin/env bash
# Runs in generate-sources: unpacks the support-library AARs that target/aars holds (their classes
# onto the class paths), then lets Debian's aapt make the R classes and the resource APK that
# Robolectric reads. Usage: build/aapt.sh <build directory>
set -euo pipefail
out=$1
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

# Packages whose R the code imports; bratania.android.wake_lock_service and
# bratania.android.temp_file_provider keep their own R.java files
# under src/main/java.
extra=bratania.android.fad7:bratania.android.res:com.pririrex.libs.commons
extra=$extra:com.pririrex.libs.app_widgets.digital_clock:com.pririrex.libs.app_widgets.flashlight
extra=$extra:com.pririrex.libs.app_widgets.material_battery_widget:com.pririrex.libs.app_widgets.weather
extra=$extra:com.pririrex.libs.app_widgets.inventory:com.pririrex.libs.embedded_apk_installer
extra=$extra:com.pririrex.piptec

res=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    case $name in
        androidx.test.*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            # exit code 11: a jar with nothing outside META-INF
            unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
        fi
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case $package in
        androidx.test.*|"") ;;
        *) extra=$extra:$package ;;
    esac
done

assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.pririrex.materialthings
PROPS
