# Unpacks the support AARs and has aapt write R (and the resource apk Robolectric reads).
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"; PKGS=""
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); mkdir -p $T/aar/$n && unzip -q -o "$a" -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $T/aar/$n/res ]; then
    RES="$RES -S $T/aar/$n/res"
    PKGS="$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)"
  fi
done
for a in $T/test-aars/*.aar; do
  if [ ! -f $T/aars/$(basename "$a") ]; then
    unzip -p "$a" classes.jar > $T/tc.jar && unzip -q -o $T/tc.jar -d $T/test-classes -x 'META-INF/*'
  fi
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.evmelin.android.edu --extra-packages "$PKGS:net.fennono.android.mdk" -F $T/resources.ap_
# the permission names are in src/main/java/com/evmelin/android/edu/Manifest.java
rm -f $T/generated-sources/r/com/evmelin/android/edu/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evmelin.android.edu
P
