#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class paths and makes R and
# target/resources.ap_ with Debian's aapt from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
res_args=()
for scope in compile test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    mkdir -p "$dest"
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
        if [ "$scope" = compile ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:com.mobeta.android.dslv:com.wefika.horizontalpicker \
    -F "$target/resources.ap_"
