#!/usr/bin/env bash
# Build step for Maven (exec-maven-plugin, generate-sources): unpacks the AARs, runs aapt and aidl,
# and writes Robolectric's test_config.properties. Usage: android-gen.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1
target=$2
work=$target/aar
gen=$target/generated-sources/android
tmp=$target/android-gen.tmp
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/android"
rm -rf "$tmp" && mkdir -p "$tmp"

# Unpacks each AAR of a list file into a numbered folder and puts its jars' classes in $2.
unpack() {
	local list=$1 dest=$2 prefix=$3 n=0 aar dir jar
	[ -f "$list" ] || return 0
	while IFS= read -r aar || [ -n "$aar" ]; do
		[ -n "$aar" ] || continue
		n=$((n + 1))
		dir=$work/$prefix$n
		if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
			rm -rf "$dir" && mkdir -p "$dir"
			unzip -q -o "$aar" -d "$dir"
			for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
				[ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
			done
			touch "$dir/.done"
		fi
		echo "$dir"
	done < <(tr ':' '\n' < "$list")
}

main_aars=$(unpack "$target/aars-main.txt" "$target/classes" m)
unpack "$target/aars-test.txt" "$target/test-classes" t > /dev/null

res_args=(-S "$base/src/main/res")
packages=()
for dir in $main_aars; do
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$tmp/java"
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk \
	"${res_args[@]}" --extra-packages "$extra" \
	-J "$tmp/java" -F "$target/android/resources.ap_"

if [ -d "$base/src/main/aidl" ]; then
	find "$base/src/main/aidl" -name '*.aidl' | while read -r f; do
		grep -q '^parcelable' "$f" || aidl --lang=java -I"$base/src/main/aidl" -o "$tmp/java" "$f"
	done
fi

# Copies only what changed, so that an unchanged build does not recompile everything.
(cd "$tmp/java" && find . -type f) | while read -r f; do
	if ! cmp -s "$tmp/java/$f" "$gen/$f"; then
		mkdir -p "$(dirname "$gen/$f")"
		cp "$tmp/java/$f" "$gen/$f"
	fi
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.dradator.datasharing
PROPS
