#!/usr/bin/env bash
# Build step (run by Maven at generate-sources, after the AARs are copied to target/aars):
# unpacks each AAR's classes onto the class path (target/classes), then links the app's and the
# AARs' resources with aapt into the R classes of the library packages and the resource APK that
# Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
t=target; a=$t/aar-res; gen=$t/generated-sources/aapt
rm -rf "$a" "$gen" $t/aapt
mkdir -p "$a" "$gen" $t/classes $t/test-classes/com/android/tools
pkgs=(); res=()
for f in $t/aars/*.aar; do
  d=$a/$(basename "$f" .aar)
  unzip -qo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # The API-29 framework that aapt links against lacks android:lStar, and aapt reads no short <id/>.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
# The API-29 framework has no android:dataExtractionRules either; Robolectric reads the full manifest.
mkdir -p $t/aapt && sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
  -F $t/resources.ap_
# The app keeps its own R.java in src/main/java.
rm "$gen/com/example/mathfilestidyup/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.example.mathfilestidyup \
  > $t/test-classes/com/android/tools/test_config.properties
