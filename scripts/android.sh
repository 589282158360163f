#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources (Gradle's job on a phone build):
# unzips the classes of the AARs that Maven copied to target/aar, links the app's resources with
# the libraries' through aapt into target/resources.ap_ and the R classes, and tells Robolectric
# where they are.
# Arguments: the folder for the generated R sources, the folder for the test-only AARs' classes.
set -euo pipefail
r_dir=$1 test_dir=$2
t=$PWD/target
rm -rf "$r_dir" "$test_dir" "$t/aar/res" "$t/aar/jars"
mkdir -p "$r_dir" "$test_dir" "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/res" "$t/aar/jars"

unzip_classes() { # AAR, destination
    local jars=$t/aar/jars/$(basename "$1" .aar)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$jars" 2>/dev/null || true
    for jar in $(find "$jars" -name '*.jar'); do unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
}

res_args=() packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar")
    if [ ! -f "$t/aar/main/$name" ]; then
        unzip_classes "$aar" "$test_dir"
        continue
    fi
    unzip_classes "$aar" "$t/classes"
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        unzip -q -o "$aar" 'res/*' -d "$t/aar/res/${name%.aar}"
        res_args+=(-S "$t/aar/res/${name%.aar}/res")
    fi
    if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
        packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" -A src/main/assets -J "$r_dir" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.fenvotro.cheats
EOF
