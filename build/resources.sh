#!/usr/bin/env bash
# Android resources for the Maven build: unzips the AARs onto the classpath, links src/main/res with
# every AAR's res through Debian's aapt2, writes R.java for the app and each library package, the
# resource apk and merged manifest that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/res
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/res $T/generated-sources/r

# 1. AARs: classes.jar (and libs/*.jar) into target/classes, test-only ones into target/test-classes.
for aar in $T/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  out=$T/classes
  [ -f "$T/aars/$name.aar" ] || out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 'META-INF/versions/*'
  done
done

# 2. Platform symbols newer than the framework-res.apk (API 29) that the libraries' res use.
python3 build/platform_symbols.py $T/platform/android-all-*.jar $FW $T/platform-symbols
# 3. Compile and link.
python3 build/link.py
