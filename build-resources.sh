#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AndroidX aars are copied to target/aar (those of the tests to
# target/aar-test): puts their classes in target/classes (target/test-classes), has Debian's aapt compile their res/
# with the app's into target/resources.ap_ (assets included), writes R for launcher.theme and for each AndroidX
# package with resources, and tells Robolectric where all this is.
set -eu
cd "$(dirname "$0")"
out=$PWD/target
res=()
packages=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
  if [ -d "$dir/res" ]; then
    # this aapt refuses a format on a framework attribute (constraintlayout gives some); the framework sets it
    find "$dir/res" -path '*/values*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
for aar in "$out"/aar-test/*.aar; do
  unzip -qo "$aar" classes.jar -d "$out/aar-test/${aar##*/}.d"
  unzip -qo "$out/aar-test/${aar##*/}.d/classes.jar" -d "$out/test-classes"
done
mkdir -p "$out/generated-sources/aapt" "$out/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --custom-package launcher.theme \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPERTIES
