#!/bin/bash
# Makes the AARs usable by javac and Robolectric: jetifies the pre-AndroidX ones, unpacks their classes,
# and runs Debian's aapt over the app's res and every AAR's res to write R.java and the resource apk,
# which also holds the app's and every AAR's assets.
# Arguments: the jetifier class path, framework-res.apk, the build directory.
set -e
JETIFIER_CP="$1"
FRAMEWORK="$2"
T="${3:-target}"
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
STAMP=$T/aar/.done
if [ ! -f $STAMP ] || [ -n "$(find pom.xml -newer $STAMP)" ]; then
  rm -rf $T/aar $T/aar-jetified && mkdir -p $T/aar $T/aar-jetified
  JETIFY="floatingsearchview materialdatetimepicker stripe-android viewpropertyobjectanimator zxing-android-embedded logger"
  ARGS=""
  for n in $JETIFY; do ARGS="$ARGS $T/aar-files/$n.aar"; done
  java -cp "$JETIFIER_CP" build/Jetify.java $T/aar-jetified $ARGS
  for f in $T/aar-files/*.aar; do
    n=$(basename $f .aar)
    [ -f $T/aar-jetified/$n.aar ] && f=$T/aar-jetified/$n.aar
    mkdir -p $T/aar/$n
    unzip -qo $f -d $T/aar/$n
    unzip -qo $T/aar/$n/classes.jar -d $T/classes -x 'META-INF/*' || [ $? = 11 ]
  done
  for f in $T/aar-files-test/*.aar; do
    n=$(basename $f .aar)
    [ -f $T/aar-files/$n.aar ] && continue
    mkdir -p $T/aar-test/$n
    unzip -qo $f -d $T/aar-test/$n
    unzip -qo $T/aar-test/$n/classes.jar -d $T/test-classes -x 'META-INF/*' || [ $? = 11 ]
  done
  # aapt v1 can't read some aapt2-era res: rewrite those spots in the unpacked copies
  for d in $T/aar/*/res; do
    grep -rlE '<id name=' $d 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rlE '<attr format="[^"]*" name="android:' $d 2>/dev/null | xargs -r sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' $d 2>/dev/null | sed 's#@+id/##' | sort -u)
    if [ -n "$ids" ]; then
      mkdir -p $d/values
      { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > $d/values/zz_declared_ids.xml
    fi
  done
  touch $STAMP
fi
# The protocol buffers of the BLE box (javalite), with the served protoc
rm -rf $T/generated-sources/protobuf && mkdir -p $T/generated-sources/protobuf
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  chmod +x $T/protoc/protoc.exe
  $T/protoc/protoc.exe -Isrc/main/proto --java_out=lite:$T/generated-sources/protobuf src/main/proto/*.proto
fi
PKGS="com.zendavio.androidtools:com.ixrerex.nv"
RES=""
rm -rf $T/assets && mkdir -p $T/assets
for d in $T/aar/*; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  PKGS="$PKGS:$p"
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
done
# the app's assets last, so that they win over a library's of the same name
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A $T/assets -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
