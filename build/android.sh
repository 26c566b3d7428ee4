#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the androidx AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class path (test AARs on the test class path), and links
# the app's resources with the AARs' resources through Debian's aapt into target/resources.apk, with
# R classes for the libraries' packages (the app's own R.java is committed).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and $framework are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case "$name" in
    androidx.test.*|androidx.work.work-testing-*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 with the API-29 framework rejects a few lines of newer AARs.
    find "$dir/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/@android:color\/system_/d' \
      -e '/android:clipToOutline/d' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e 's#@android:dimen/system_app_widget_background_radius#16dp#g'
    resdirs+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -F "$target/resources.apk" -J "$target/generated-sources/r" \
  --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"}
