#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar, their classes to target/classes, and makes with aapt
# the resource APK, the libraries' R classes (target/r) and the merged assets that Robolectric loads.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=
pkgs=com.getcapacitor.android
mkdir -p classes assets
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && mkdir $dir
  (cd $dir && jar xf ../../$aar)
  if [ -f $dir/classes.jar ]; then (cd classes && jar xf ../$dir/classes.jar); fi
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
  if [ -d $dir/res ]; then
    # aapt v1 knows the framework up to API 29 and takes ids only as items.
    rm -rf $dir/res/*-v3[0-9]*
    find $dir/res -path '*/values*.xml' -exec sed -i 's/<id /<item type="id" /g; /android:lStar/d' {} +
    res="$res -S $dir/res"
  fi
done
cp -r ../src/main/assets/. $cap/assets/. assets
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res $res \
  -A assets -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages $pkgs -F app.apk
rm -r r/collective
