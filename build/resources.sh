#!/usr/bin/env bash
# Run by the build before compiling: copies the sources that compile (all of src/main/java but
# the files named in build/leave-out.txt) to target/built-sources, puts the classes of each AAR on
# the class path, and compiles src/main/res with the libraries' resources into R and an .ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
rm -rf $t/built-sources $t/libres $t/generated-sources/r
mkdir -p $t/built-sources $t/libres $t/generated-sources/r $t/classes $t/test-classes
cp -r src/main/java/. $t/built-sources/
grep -v '^\s*\(#\|$\)' "${LEAVE_OUT:-build/leave-out.txt}" | (cd $t/built-sources && xargs -r rm -rf) || true

java -cp $t/tools/asm.jar build/HiddenApi.java "$2" $t/classes

packages=()
resdirs=()
for file in $t/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$t/aars/$name
  rm -rf "$aar" && unzip -qo "$file" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$aar" 2>/dev/null || true
  dest=$t/classes
  [ "$name" = monitor ] && dest=$t/test-classes
  if unzip -p "$aar/classes.jar" 2>/dev/null | grep -a 'android/support/v4' >/dev/null; then
    java -cp $t/tools/asm.jar:$t/tools/asm-commons.jar build/Jetify.java "$aar/classes.jar" $dest
  elif [ -f "$aar/classes.jar" ]; then
    unzip -qo "$aar/classes.jar" -d $dest
  fi
  [ "$name" = monitor ] && continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" $t/libres/$name
    # Debian's aapt is version 1: three textual patches make the libraries' resources readable to it.
    find $t/libres/$name -path '*/values*/*.xml' -exec perl -pi \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="$1"/>|g;' \
      -e 's{<attr\b[^>]*name="android:[^>]*>}{ (my $a = $&) =~ s/\s+format="[^"]*"//; $a }ge' {} +
    find $t/libres/$name -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    resdirs+=(-S $t/libres/$name)
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package mobi.calrono.app.fair_exports \
  --extra-packages "$extra" -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_

# Robolectric reads the compiled resources and the manifest through this file.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=mobi.calrono.app.fair_exports
PROPS
