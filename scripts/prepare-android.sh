#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R with aapt and
# the back-end stand-in's certificate.
# Usage: prepare-android.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aars

# Each AAR is unpacked beside itself; its classes.jar (and libs/*.jar) go to the class path:
# the app's libraries into target/classes, the test-only ones into target/test-libs (surefire adds
# it to the class path; in test-classes surefire would take their Test* classes for tests).
for scope in main test; do
    [ -d "$aars/$scope" ] || continue
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-libs
    mkdir -p "$out"
    find "$aars/$scope" -name '*.aar' | while read -r aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        find "$dir" \( -name classes.jar -o -path '*/libs/*.jar' \) -exec unzip -qo {} -d "$out" -x 'META-INF/*' \;
    done
done

# support-compat 28's attrs clash with androidx.core's, which cover them.
res_args=(-S "$base/src/main/res")
while read -r res; do
    res_args+=(-S "$res")
done < <(find "$aars/main" -type d -name res -not -path '*/support-compat/*' | sort)

packages=com.calsatra.sdk:com.google.android.gms.common:com.google.android.gms.base:android.support.compat
packages=$packages:android.support.coordinatorlayout:android.support.mediacompat:androidx.core:androidx.appcompat
packages=$packages:androidx.appcompat.resources:androidx.fragment:pub.devrel.easypermissions

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the app's resources and manifest in that apk.
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

# The back-end stand-in's certificate and the trust store that the test JVM is given.
[ -f "$target/backend/truststore.p12" ] || java "$base/stubs/server/BackendServer.java" --certificate "$target/backend"
