#!/bin/bash
# Unpacks the AARs that dependency:copy-dependencies put in target/aars (and target/test-aars),
# jetifies the scwang ones, puts their classes in target/classes (test ones in target/test-aar-classes),
# mends what aapt v1 rejects in their res, runs aapt (R for the app, the libraries and the three modules;
# target/resources.ap_ for Robolectric) and compiles the R classes. Arg 1: class path holding jetifier.
# Skipped while its stamp is newer than its inputs.
set -euo pipefail; shopt -s nullglob
cd "$(dirname "$0")/.."
T=target STAMP=target/prepare.stamp
IN="pom.xml build src/main/AndroidManifest.xml src/main/res src/main/assets"
if [ -f $STAMP ] && [ -z "$(find $IN -newer $STAMP 2>/dev/null | head -1)" ]; then
  echo "prepare: up to date"; exit 0
fi
rm -rf $T/aar $T/gen-r $T/test-aar-classes
touch $STAMP.new  # inputs changed during the run make the next run redo it
mkdir -p $T/aar $T/gen-r $T/classes $T/test-aar-classes
java -cp "$1" build/Jetify.java $T/aars/io.github.scwang90.*.aar
for f in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  out=$T/classes; [[ $f == $T/test-aars/* ]] && out=$T/test-aar-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
done
for o in $T/classes $T/test-aar-classes; do  # no signature files; the kotlin_module files stay
  rm -f $o/META-INF/*.SF $o/META-INF/*.RSA $o/META-INF/*.DSA $o/META-INF/MANIFEST.MF $o/module-info.class
done
# aapt v1 (framework-res API 29) rejects these forms found in library res
find $T/aar/*/res -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
find $T/aar/*/res -path '*/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
RES=() PKGS=com.renlalio.baselibrary:com.renlalio.location
[ -d src/main/res ] && RES+=(-S src/main/res)
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  RES+=(-S "$d/res")
  PKGS+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" "${ASSETS[@]}" -J $T/gen-r \
  --custom-package com.renlalio.mybase --extra-packages "$PKGS" -F $T/resources.ap_
find $T/gen-r -name R.java > $T/gen-r/files
javac -nowarn -encoding UTF-8 --release 8 -d $T/classes @$T/gen-r/files
mv $STAMP.new $STAMP
