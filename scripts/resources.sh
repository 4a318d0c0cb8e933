#!/usr/bin/env bash
# Turns the AARs of target/aar into classes and resources, then runs aapt over the app's and
# their resources: R.java for every package and the resource APK that Robolectric loads.
set -euo pipefail
framework=$1
target=target
mkdir -p $target/classes $target/generated-sources/r
res_args=() packages=()
for aar in $target/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Debian's aapt is older than these AARs
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -n "$dir/classes.jar" -d $target/classes
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" \
  -J $target/generated-sources/r -F $target/resources.ap_
