#!/usr/bin/env bash
# Maven's generate-sources step. Maven puts no AAR on a class path, so this unpacks the AARs that
# dependency:copy-dependencies left in target/aar, puts their classes into target/classes, and runs
# Debian's aapt over the app's, Capacitor's and the AARs' resources and assets: it writes the R
# classes of Capacitor and the AARs to target/android/gen and the resource table that Robolectric
# reads to target/android/resources.ap_. The app's own R.java is committed and stays as it is.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out"
mkdir -p "$out/aar" "$out/gen" target/classes
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in target/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name="x"/> in a values file.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -A src/main/assets -A "$cap/assets" -J "$out/gen" -F "$out/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
