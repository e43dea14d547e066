#!/usr/bin/env bash
# The Android part of the Maven build (phase generate-sources), for want of the Android Gradle plugin:
# unpacks the AARs that maven-dependency-plugin copied to target/aars (and target/aars-test), puts their classes on the
# compile and test class paths, rewrites their aapt2-built res/ for Debian's aapt 10, links the app's res/ with them
# into target/resources.ap_ and writes R.java for the app and every library package, then tells Robolectric where
# the manifest, assets and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aars-res" "$t/assets" "$t/generated-sources/r"

unpack_classes() { # $1 = unpacked AAR folder, $2 = class output folder
    [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2"
    for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    return 0
}

packages=()
res_dirs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aars-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        unpack_classes "$dir" "$t/classes"
        if [ -d "$dir/res" ]; then
            mkdir -p "$t/aars-res/$name" && cp -r "$dir/res" "$t/aars-res/$name/"
            # aapt 10 reads neither aapt2's short forms nor its implicit ids.
            find "$t/aars-res/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<font name=#<item type="font" name=#g' -e 's#</font>#</item>#g' {} +
            find "$t/aars-res/$name/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
    fi
    [ -d "$t/aars-res/$name/res" ] && res_dirs+=(-S "$t/aars-res/$name/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$t"/aars-test/*.aar; do
    [ -f "$aar" ] && [ ! -f "$t/aars/$(basename "$aar")" ] || continue
    dir="$t/aars-unpacked/test-$(basename "$aar" .aar)"
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" && unpack_classes "$dir" "$t/test-classes"; }
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A "$t/assets" -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.taldatix.user
EOF
