#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, their res are merged with the app's by aapt into target/resources.ap_, and the
# libraries' R classes are compiled. Robolectric finds the app through test_config.properties.
set -euo pipefail
top=$PWD
target=$top/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt links against the API 29 framework: drop what it doesn't know, in the unpacked copies only.
find "$target/aar-unpacked" -path '*/res/*' -name '*.xml' -exec sed -i \
  -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
# The app's own R.java is hand-written; the generated one goes to the first library's package.
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "${packages[0]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelreza.podcast
PROPS
