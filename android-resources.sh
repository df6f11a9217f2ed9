#!/usr/bin/env bash
# Called by the Maven build before compiling: unpacks the AARs that Maven copied to target/, puts
# their classes on the class paths, and runs Debian's aapt to write R for the app and for each
# library, and the resource package that Robolectric loads (target/scanner.ap_).
set -euo pipefail
cd "$(dirname "$0")/target"
resources=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in test-aar/*.aar; do
    unzip -q -o "$aar" classes.jar -d "${aar%.aar}"
    unzip -q -o "${aar%.aar}/classes.jar" -d test-classes
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F scanner.ap_
