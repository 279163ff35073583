#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the aar libraries so that javac and
# Robolectric see their classes, then runs aapt to make R (the app's and the libraries') and
# target/resources.ap_, which Robolectric loads (see src/test/resources/com/android/tools).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aars-unpacked $T/classes $T/generated-sources/r
res=()
pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aars-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
assets=()
if [ -d assets ]; then assets=(-A assets); fi
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -M AndroidManifest.xml -S res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
