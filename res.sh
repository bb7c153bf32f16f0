#!/usr/bin/env bash
# Run by Maven in initialize: unpacks the androidx AARs that the pom fetched into target/aar, puts
# their classes in target/classes, links their resources with the app manifest into
# target/resources.ap_ with aapt2, compiles the R classes, and points Robolectric at both.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/flat" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
rm -f "$t"/flat/*
packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
  if [ -d "$d/res" ]; then
    # framework-res.apk (Android 10) has no android:lStar, which androidx.core names.
    find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    aapt2 compile --dir "$d/res" -o "$t/flat/$(basename "$d").zip"
  fi
done
aapt2 link -o "$t/resources.ap_" --manifest src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay -R "$t"/flat/*.zip \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ir.daldalio.main
PROPS
