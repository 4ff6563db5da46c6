#!/bin/sh
# Unpacks the AARs that Maven copied, makes R and the resource package with Debian's aapt from src/main/res and the unpacked AARs'
# res/, compiles R into target/classes beside the AARs' classes, and tells Robolectric where the
# manifest and the resource package lie.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/r $T/classes/com/android/tools
RES="" PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d && unzip -qo $a -d $d
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar")
  # aapt knows ids declared as <item type="id">, not as <id>
  [ -d "$d/res" ] && RES="$RES -S $d/res" && { sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml 2>/dev/null || true; }
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welnevik.app
P
