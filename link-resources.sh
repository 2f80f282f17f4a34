#!/usr/bin/env bash
# Resource step of the build, run by `mvn test` (exec-maven-plugin) with Debian's aapt:
# unpacks the AndroidX and Cordova AARs, puts their classes in the compile output, links the
# app's, Capacitor's and the AARs' resources and assets into one resource apk, writes the R
# sources of Capacitor and each AAR, and tells Robolectric where the linked resources are.
set -euo pipefail
cap=$1 out=$2
rm -rf "$out/aar-x" "$out/assets"
mkdir -p "$out/aar-x" "$out/assets" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res") pkgs=()
for aar in "$out"/aar/*.aar; do
    d="$out/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out/classes" && jar xf "$j")
    done
    if [ -d "$d/res" ]; then
        # aapt 1 does not know the short form <id name="x"/>
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$out/assets" -F "$out/resources.ap_" -J "$out/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.branevio.platform
PROPS
