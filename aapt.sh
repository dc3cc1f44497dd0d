#!/usr/bin/env bash
# Called by Maven: puts the AARs' classes on the class path, links all resources with Debian's aapt
# into target/app.ap_ (read by Robolectric) and target/gen (R classes).
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/gen && mkdir -p $T/aar-x $T/gen $T/classes $T/test-classes $T/assets
RES=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar) && d=$T/aar-x/$n
  unzip -qo "$a" -d "$d"
  case $n in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac # Robolectric's
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
done
# aapt 1 takes no <id name="x"/>, and framework-res (API 29) has no android:lStar.
sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' $T/aar-x/*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' $T/aar-x/core-1.*/res/values/values.xml
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${RES[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.getcapacitor.android
# The hand-written R.java stays (public.xml keeps its ids).
rm $T/gen/com/example/medicalapp/user/R.java
sed -i 's#\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);#&\n        \1android_lStar = \2;#' $T/gen/androidx/core/R.java
