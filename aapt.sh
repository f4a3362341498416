#!/bin/bash
# Run by Maven (generate-sources) after dependency:copy-dependencies copied every AAR to target/aar/.
# Puts each AAR's classes.jar into target/classes, links app + AAR resources with aapt
# into target/resources.ap_ (read by Robolectric), and compiles R for the app and each AAR package.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf r && mkdir -p r classes
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir "$d"
  (cd "$d" && jar xf "../${a#aar/}")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# Debian's aapt (v1) does not know the <id name=".."/> short form that newer AARs use.
grep -rl --include='*.xml' '<id name=' aar | xargs -r sed -i 's/<id name=/<item type="id" name=/'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ \
  -J r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find r -name R.java)
