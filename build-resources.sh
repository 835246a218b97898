#!/usr/bin/env bash
# Maven step (generate-sources): puts each AAR's classes on the class path, compiles the app's and
# the AARs' resources with Debian's aapt into target/resources.ap_ and R.java, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    out="$target/aar/$name"
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
    fi
    # androidx.test comes from Robolectric, for the tests alone
    case "$name" in
        androidx.test*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    if [ -f "$out/classes.jar" ]; then
        unzip -q -o "$out/classes.jar" -d "$classes"
    fi
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ] && [ "$classes" = "$target/classes" ]; then
        res_args+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$target/resources.ap_
android_custom_package=com.teltavex.configurator
EOF
