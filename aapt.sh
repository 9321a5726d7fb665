#!/bin/bash
# Unpacks the AARs copied to target/aar: their classes go to target/classes, their res/ folders and
# packages to aapt, which makes R (the app's and each library's, com.facebook included) and the
# resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
rm -rf target/aarx target/generated-sources/r
mkdir -p target/aarx target/generated-sources/r target/classes target/test-classes/com/android/tools
S=""; P="com.facebook"
for f in target/aar/*.aar; do
  n=$(basename "$f" .aar); mkdir -p target/aarx/$n; (cd target/aarx/$n && unzip -qo ../../../"$f")
  [ -f target/aarx/$n/classes.jar ] && (cd target/classes && unzip -qo ../aarx/$n/classes.jar -x 'META-INF/*' 2>/dev/null || true)
  for j in target/aarx/$n/libs/*.jar; do [ -f "$j" ] && (cd target/classes && unzip -qo ../../"$j" -x 'META-INF/*' 2>/dev/null || true); done
  if [ -d target/aarx/$n/res ]; then
    S="$S -S target/aarx/$n/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aarx/$n/AndroidManifest.xml | head -1)"
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
R=""; [ -d stubs/res ] && R="-S stubs/res"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $R $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$P"
rm -f target/generated-sources/r/com/ixverix/tnb/Manifest.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
