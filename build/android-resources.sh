#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project root, after dependency:copy-dependencies has
# put the app's AARs in target/aars and all AARs (tests' too) in target/aars-all.
# Maven puts no AAR on a class path: their classes go into target/classes (test-only AARs into
# target/test-classes). Debian's aapt makes R.java for the app and every AAR package, and the
# resources apk that Robolectric reads through com/android/tools/test_config.properties.
# $1: the keystore of the firmware server stand-in, made once with keytool.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=()
packages=()
for aar in "$t"/aars-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  [ -f "$t/aars/$name.aar" ] && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ "$out" = "$t/classes" ]; then
    # aapt v1 rejects the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.zalrezo.t_sox
PROPS
if [ ! -f "$1" ]; then
  keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass changeit -alias firmware \
    -keyalg RSA -validity 3650 -dname CN=api.firmware.example \
    -ext SAN=dns:api.firmware.example,dns:api.firmware-vendor.example
fi
