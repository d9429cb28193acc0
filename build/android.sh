#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AndroidX AARs and link the resources with
# Debian's aapt (R classes and app.ap_ for Robolectric), and build the C stand-ins of the
# native engines in stubs/native with gcc.
set -euo pipefail
step=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
case "$step" in
resources)
  framework=$3
  gen=$target/generated-sources/r
  mkdir -p "$gen" "$target/classes" "$target/test-classes" "$target/aar/x"
  res_args=() packages=(com.zenvetia.dictionaryaar com.zenvetia.recognize com.zenvetia.tipsmanager com.zenvetia.ppbasicsupport)
  for scope in main test; do
    dest=$target/classes; [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
      [ -e "$aar" ] || continue
      x=$target/aar/x/$(basename "$aar" .aar)
      if [ ! -d "$x" ]; then
        mkdir -p "$x" && unzip -qo "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest" -x 'META-INF/*'
        for jar in "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
        # aapt 10 reads <item type="id"> but not the newer <id name=".."/> form
        [ -d "$x/res" ] && { grep -rl '<id name=' "$x/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
      fi
      if [ "$scope" = main ] && [ -d "$x/res" ]; then
        res_args+=(-S "$x/res")
        if [ -s "$x/R.txt" ]; then
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
        fi
      fi
    done
  done
  assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  rm -f "$target/app.ap_"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$gen" -F "$target/app.ap_" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
  [ -f "$target/app.ap_" ] || { echo "aapt wrote no app.ap_" >&2; exit 1; }
  ;;
native)
  java_home=$3
  mkdir -p "$target/native"
  for c in "$base"/stubs/native/*.c; do
    [ -e "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
      -o "$target/native/lib$(basename "$c" .c).so" "$c"
  done
  ;;
esac
