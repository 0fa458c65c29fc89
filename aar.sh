#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# merges their res/ with the app's through aapt and makes R for the app and each library package.
set -e
T=target
S="-S src/main/res"; P=""
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  case $a in
    */test/*) o=$T/test-classes ;;
    *) o=$T/classes
       [ -d $d/res ] && S="$S -S $d/res"
       P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)" ;;
  esac
  mkdir -p $o
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S \
  -J $T/generated-sources/r -F $T/app.ap_ --extra-packages ${P#:}
