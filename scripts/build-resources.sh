#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes), and
# compiles the app's, Capacitor's and the AARs' resources with aapt into target/resources.ap_
# (read by Robolectric) and the R classes of every library package (target/generated-sources/r).
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither <id name=…/>, android:lStar, nor the API 31+ splash attributes.
      rm -rf "$dir"/res/*-v3?
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    fi
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
