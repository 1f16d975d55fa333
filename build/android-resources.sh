#!/usr/bin/env bash
# Does for Maven what Android's build does with the AARs: unpacks each one that target/aar holds
# (one folder a scope), links all resources with Debian's aapt into the R classes and the
# resource apk that Robolectric loads, and puts each AAR's classes beside the app's or the tests'.
# Debian's aapt reads the API 29 framework, so the unpacked resources are first brought to it.
set -euo pipefail
cd "$(dirname "$0")/.."

unpacked=target/aar-unpacked
rm -rf "$unpacked"
res=()
packages=com.quaderex.notebook
for aar in target/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    [ "$scope" = test ] && continue
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    rm -rf "$dir"/res/*-v3?
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
        -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' \
        -e 's|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
