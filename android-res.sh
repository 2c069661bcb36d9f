#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR into target/aars/{main,test}/ (test = test-only AARs).
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path: unzipped into
#     target/classes (main AARs) or target/test-classes (test-only AARs);
#  2. runs Debian's aapt on src/main/res + every AAR's res/ -> R.java for the app and
#     every AAR package, and a resource APK;
#  3. un-relocates the kotlin-android-extensions compiler plugin (see tools/Relocate.java);
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASEDIR=${1:?basedir}
APP_PACKAGE=${2:?app package}
KAE_JAR=${3:?kotlin-android-extensions jar}
ASM_CP=${4:?asm.jar:asm-commons.jar}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASEDIR"
T=target
AARS=$T/aars
GEN=$T/generated-sources/r
OUT=$T/android
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. explode each AAR copied by maven-dependency-plugin (target/aars/<scope>/*.aar)
for scope in main test; do
  for a in $AARS/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  done
done
# aapt2-only syntax that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
grep -rlE '<id name=' $AARS/main/*/res/values*/ 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' 

# 1. classes
mkdir -p $T/classes $T/test-classes
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for d in $AARS/$scope/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
done

# 2. resources
rm -rf $GEN $OUT; mkdir -p $GEN $OUT
res_args=(-S src/main/res)
pkgs=()
for d in $AARS/main/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J $GEN --extra-packages "$extra" \
  -F $OUT/resources.ap_
cp src/main/AndroidManifest.xml $OUT/AndroidManifest.xml

# 3. kotlin-android-extensions for kotlin-maven-plugin's unshaded compiler
java -cp "$ASM_CP" tools/Relocate.java "$KAE_JAR" $T/kotlin-plugins/kotlin-android-extensions.jar

# 4. Robolectric build-system properties
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASEDIR/$OUT/AndroidManifest.xml
android_resource_apk=$BASEDIR/$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: R for $APP_PACKAGE + ${#pkgs[@]} AAR packages; $(ls -d $AARS/main/*/ | wc -l) main AARs, $(ls -d $AARS/test/*/ 2>/dev/null | wc -l) test AARs"
