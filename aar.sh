#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and runs Debian's aapt:
# R for the app package and the module packages the code imports, plus the resource APK Robolectric reads.
set -e
out=target/aar; mkdir -p $out target/classes
pk="com.calnefen.rydrawing.note:com.calnefen.rydrawing.login:com.calnefen.rydrawing.hwr:com.calnefen.rydrawing.web:com.calnefen.base"; sdirs=""
for a in $out/*.aar; do
  n=$(basename $a .aar); d=$out/$n; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then sdirs="$sdirs -S $d/res"; pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
for a in target/test-aar/*.aar; do [ -f "$a" ] && mkdir -p ${a%.aar} && unzip -qo $a classes.jar -d ${a%.aar}; done
mkdir -p target/generated-sources/r target/res-out/com/android/tools src/main/assets
aapt package -f -m --auto-add-overlay -J target/generated-sources/r --extra-packages "$pk" \
  -M src/main/AndroidManifest.xml -S src/main/res $sdirs -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res-out/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/res-out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/res-out/com/android/tools/test_config.properties
