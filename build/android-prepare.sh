#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs (Debian's aapt):
# R.java for the app and each library package, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1                       # the Maven build directory
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work" && mkdir -p "$work/libs" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resdirs=() packages=()
for aar in "$target"/aars/*/*.aar; do
  name=$(basename "$aar" .aar); lib=$work/libs/$name
  mkdir -p "$lib" && unzip -q -o "$aar" -d "$lib"
  out=$target/classes; [[ $aar == */test/* ]] && out=$target/test-classes
  [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$out" -x 'META-INF/*'
  # the Kotlin module files, which let Kotlin find the libraries' top-level functions (lifecycleScope, ...)
  [ -f "$lib/classes.jar" ] && { unzip -q -o "$lib/classes.jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; }
  for jar in "$lib"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; done
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    # aapt 1 is older than these files: <id name=".."/> and "@id/ before its @+id/ are spelled the old way
    find "$lib/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$lib/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    if [ "${name#constraintlayout-}" != "$name" ]; then
      python3 - "$lib/res/values/values.xml" <<'PY'
import re, sys
p = sys.argv[1]; s = open(p).read()
s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', s)
def dedupe(m):
    seen, out = set(), []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr [^>]*name="([^"]+)"', line)
        if a and line.strip().endswith('/>'):
            if a.group(1) in seen: continue
            seen.add(a.group(1))
        out.append(line)
    return '\n'.join(out)
s = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, s, flags=re.S)
open(p, 'w').write(s)
PY
    fi
    resdirs+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$work/app.ap_" --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=co.valmera.app
PROPS
