#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven fetched (classes onto the class path, res into aapt), then runs
# Debian's aapt: R.java for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
M=src/main
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for scope in main test; do
	out=$T/classes; [ $scope = test ] && out=$T/test-classes
	for a in $T/aars/$scope/*.aar; do
		[ -e "$a" ] || continue
		d=$T/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*' || true
		if [ $scope = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
			RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
		fi
	done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M $M/AndroidManifest.xml -S $M/res "${RES[@]}" -A $M/assets \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$EXTRA" \
	-J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$M/AndroidManifest.xml
android_merged_assets=$PWD/$M/assets
android_custom_package=lanlabex.exodus.app
P
