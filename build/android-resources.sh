#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into <target>/aar and <target>/test-aar,
# then runs Debian's aapt over the app's and the libraries' resources: R classes and resources.ap_.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aar-x" "$target/generated-sources/r" "$target/device-bin"
# The tests' PATH, as on a phone without su or busybox: only the plain tools the JVM's launcher may use.
for tool in bash cat cp cut env flock grep ln mkdir mv paste rm sed; do
  [ -x "/usr/bin/$tool" ] && ln -sf "/usr/bin/$tool" "$target/device-bin/$tool"
done
unpack() { # aar folder, classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
    fi
  done
}
unpack "$target/aar" "$target/classes"
[ -d "$target/test-aar" ] && unpack "$target/test-aar" "$target/test-aar-classes"
res=() packages=(com.veldenia.vvutils com.google.android.gms)
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
