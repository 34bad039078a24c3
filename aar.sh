#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar, builds the R classes and
# resources.ap_ with aapt, and tells Robolectric where the manifest and resources are.
# Usage: aar.sh TARGET R_SOURCES
set -euo pipefail
target=$1
r_sources=$2
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=()
for scope_dir in "$target"/aar/*/; do
    scope=$(basename "$scope_dir")
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    mkdir -p "$classes"
    for aar in "$scope_dir"*.aar; do
        exploded="$target/aar-exploded/$(basename "$aar" .aar)"
        rm -rf "$exploded" && mkdir -p "$exploded"
        unzip -q -o "$aar" -d "$exploded"
        for jar in "$exploded"/classes.jar "$exploded"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$scope" != test ]; then
            [ -d "$exploded/res" ] && res_args+=(-S "$exploded/res")
            if [ -s "$exploded/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$exploded/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$r_sources"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$r_sources" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cytelin.netview
EOF
