#!/usr/bin/env bash
# Does what Android's Gradle plug-in would before javac: fetches Capacitor from npm, puts the AARs'
# classes on the class path, makes R with Debian's aapt from every res/ and writes the files that
# Robolectric reads. Maven runs it (pom.xml), after copying the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm install --no-audit --no-fund
mkdir -p $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # Debian's old aapt wants <item type="id"> where newer AARs write <id>.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.ionic.starter\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/assets" "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
