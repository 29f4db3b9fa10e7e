#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aars and
# target/test-aars, puts their classes on the class paths, and builds the app's resources with Debian's
# aapt into target/resources.ap_ (loaded by Robolectric) and R classes for the libraries.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$d"
  done
}
app=$(unpack $t/aars $t/classes)
[ -d $t/test-aars ] && unpack $t/test-aars $t/test-classes >/dev/null

res=() packages=()
for d in $app; do
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither <id name="x"/>, nor a format on an android: attr in a styleable, nor a
  # forward @id reference.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_

# The committed R classes of the app and of fragment are compiled instead; public.xml keeps their ids.
rm $t/generated-sources/r/com/sytevel/dnschanger/R.java $t/generated-sources/r/androidx/fragment/R.java
