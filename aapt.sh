#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that target/aar holds, puts their classes
# in target/classes, compiles the app's resources with theirs (Debian's aapt 1) into
# target/resources.ap_ and compiles the libraries' R classes. The app's R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/assets $t/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # What aapt 1 can't read: <id name=…/>, a format on android: attrs, and @id/ before the id is declared.
  find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $t/resources.ap_ -J $t/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -r $t/r/info
javac -nowarn -d $t/classes $(find $t/r -name R.java)
