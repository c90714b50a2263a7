#!/bin/bash
# Unpacks the AARs that Maven copied (classes onto the class paths) and runs aapt over the app's
# and the libraries' resources: R.java for every package, and target/resources.ap_ for Robolectric.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
target=$1
cd "$(dirname "$0")"
res=() packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [[ $aar == */test-aars/* ]] && classes=$target/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [[ $aar == */aars/* && -d $dir/res ]]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" -S src/main/res "${res[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
