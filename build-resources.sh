#!/usr/bin/env bash
# Unpacks every AAR that Maven resolved (listed in target/aars.txt) onto the class path and links
# the app's resources with theirs through Debian's aapt: R goes to target/r, the resource apk to
# target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aars" "$T/r" "$T/androidx-ids"
mkdir -p "$T/aars" "$T/r" "$T/classes/com/android/tools" "$T/androidx-ids/values"
res_args=() packages=() ids=()
n=0
for aar in $(tr ':' '\n' < "$T/aars.txt"); do
    n=$((n + 1)); d=$T/aars/$n
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    case "$aar" in
        */androidx/*) [ -f "$d/R.txt" ] && ids+=($(awk '$2 == "id" {print $3}' "$d/R.txt")) ;;
        *) [ -d "$d/res" ] && res_args+=(-S "$d/res") ;;
    esac
done
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    printf '    <item type="id" name="%s"/>\n' $(printf '%s\n' "${ids[@]}" | sort -u)
    echo '</resources>'
} > "$T/androidx-ids/values/ids.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -S "$T/androidx-ids" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$T/r" -F "$T/resources.ap_"
echo "android_resource_apk=$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
