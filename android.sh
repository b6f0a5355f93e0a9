#!/usr/bin/env bash
# Build step run by the pom: bash android.sh TARGET_DIR AAR...
# Puts each AAR's classes on the class path (TARGET_DIR/classes), links src/main/res with the AARs'
# res into TARGET_DIR/resources.ap_ with Debian's aapt, compiles the libraries' R classes and tells
# Robolectric where the resources and the manifest are.
set -eu
t=$1; shift
res=(-S src/main/res); pkgs=(); rm -rf "$t/aar" "$t/r"; mkdir -p "$t/aar" "$t/r" "$t/test-classes/com/android/tools"
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# aapt 1 knows neither the <id name=...> tag nor android:lStar (API 31); the attribute that stands
# in for android:lStar keeps R.styleable.ColorStateListItem_android_lStar, which androidx.core reads.
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/r" \
  --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
