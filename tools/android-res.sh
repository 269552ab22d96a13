#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (called by maven-antrun-plugin in generate-sources).
#
#   android-res.sh <basedir> <build-dir> <framework> [<extra-packages>]
#
#   <build-dir>/aar/main/*.aar        AARs of scope compile+runtime (maven-dependency-plugin copy-dependencies)
#   <build-dir>/aar/test/*.aar        AARs of every scope; those not in aar/main are test-only
#                                     (androidx.test:monitor, espresso-idling-resource from Robolectric)
#   <framework>                       the android resource table to link against (aapt2 -I):
#                                     Debian's framework-res.apk (API 29).
#   <extra-packages>                  colon-separated packages of the app's own code that also use an
#                                     unqualified R (e.g. a former library module): each gets a full R.
#
# Produces
#   <build-dir>/classes/              classes.jar (+ libs/*.jar) of every main AAR
#   <build-dir>/test-classes/         classes.jar (+ libs/*.jar) of every test-only AAR
#   <build-dir>/android/resources.apk app res + every AAR's res + src/main/assets, linked by aapt2
#   <build-dir>/generated-sources/r/  R.java for the app package and every AAR package with resources
set -euo pipefail

base=$(cd "$1" && pwd)
target=$2
framework=$3
own_extra=${4:-}
mkdir -p "$target"
target=$(cd "$target" && pwd)

manifest=$base/src/main/AndroidManifest.xml
res=$base/src/main/res
assets=$base/src/main/assets
out=$target/android
gen=$target/generated-sources/r

AAPT2=${AAPT2:-aapt2}
command -v "$AAPT2" >/dev/null || { echo "android-res.sh: aapt2 not found (apt-get install aapt)" >&2; exit 1; }

mkdir -p "$out/flat" "$gen" "$target/classes" "$target/test-classes"

# ---- 1. unpack AARs (the dependency plugin has no 'aar' unarchiver) and take their classes -----
unpack_aars() { # <dir with *.aar> [<dir to skip names from>]: each x.aar -> <dir>/x/
  local a d
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ -n "${2:-}" ] && [ -f "$2/$(basename "$a")" ]; then rm -rf "$d"; continue; fi
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
      touch "$d"
    fi
  done
}
unpack_aars "$target/aar/main"
unpack_aars "$target/aar/test" "$target/aar/main"   # test dir holds all scopes: keep test-only

extract_classes() { # <aar-root> <dest>
  local d j
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
extract_classes "$target/aar/main" "$target/classes"
extract_classes "$target/aar/test" "$target/test-classes"

# ---- 2. framework resource table to link against (Debian's framework-res.apk) ---------------
fwapk=$framework
[ -s "$fwapk" ] || { echo "android-res.sh: framework resources not found: $fwapk" >&2; exit 1; }

# ---- 3. compile resources (one flat zip per AAR, cached until the AAR dir changes) ----------
manifest_package() { # <AndroidManifest.xml>
  tr '\n\r\t' '   ' < "$1" | grep -o '<manifest[^>]*>' | head -1 \
    | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p'
}
app_pkg=$(manifest_package "$manifest")

overlays=()
declare -A lib_rtxt=()   # library package -> its R.txt file(s)
for d in "$target"/aar/main/*/; do
  d=${d%/}; name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    flat=$out/flat/$name.zip
    if [ ! -s "$flat" ] || [ "$d" -nt "$flat" ]; then
      "$AAPT2" compile --dir "$d/res" -o "$flat.tmp" && mv "$flat.tmp" "$flat"
    fi
    overlays+=(-R "$flat")
  fi
  # an R class is needed for every AAR whose code refers to R (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(manifest_package "$d/AndroidManifest.xml")
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && lib_rtxt[$p]+="${lib_rtxt[$p]:+ }$d/R.txt"
  fi
done
rm -f "$out/flat/_app.zip"
if [ -d "$res" ]; then
  "$AAPT2" compile --dir "$res" -o "$out/flat/_app.zip"
  overlays+=(-R "$out/flat/_app.zip")   # last overlay wins: app overrides libraries
fi

# ---- 4. link everything into one resource APK + the app's R.java -------------------------
rm -rf "$gen" && mkdir -p "$gen"
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")   # Robolectric 4.18.1 reads assets from this APK
"$AAPT2" link -o "$out/resources.apk" \
  -I "$fwapk" \
  --manifest "$manifest" \
  --auto-add-overlay \
  --java "$gen" \
  ${own_extra:+--extra-packages "$own_extra"} \
  --output-text-symbols "$out/R.txt" \
  "${asset_args[@]}" \
  "${overlays[@]}"

# ---- 5. an R class per library package, as Gradle does: the symbols of the AAR's R.txt with the
# final ids from the app's R.txt. (aapt2 --extra-packages would copy ALL ~12k symbols into every
# package: 30 packages = 1.4M lines of R.java, ~10 s more javac.)
missing=0
for p in $(printf '%s\n' "${!lib_rtxt[@]}" | sort); do
  case ":$own_extra:" in *":$p:"*) continue ;; esac   # already has a full R
  dir=$gen/${p//.//}
  mkdir -p "$dir"
  # shellcheck disable=SC2086
  awk -v pkg="$p" -v app="$out/R.txt" '
    FILENAME != app { k = $2 " " $3; if (!(k in want)) { want[k] = 1; order[++n] = k; lk[k] = $1 } ; next }
    { k = $2 " " $3; if (k in want) { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; kind[k] = $1 } }
    END {
      print "/* generated by android-res.sh from R.txt: do not edit */"
      print "package " pkg ";"
      print ""
      print "public final class R {"
      print "  private R() {}"
      nt = 0
      for (i = 1; i <= n; i++) { split(order[i], a, " "); if (!(a[1] in seen)) { seen[a[1]] = 1; types[++nt] = a[1] } }
      for (t = 1; t <= nt; t++) {
        print "  public static final class " types[t] " {"
        print "    private " types[t] "() {}"
        for (i = 1; i <= n; i++) {
          split(order[i], a, " "); if (a[1] != types[t]) continue
          if (order[i] in val) {
            print "    public static final " kind[order[i]] " " a[2] " = " val[order[i]] ";"
          } else {
            miss++
            print "    public static final " lk[order[i]] " " a[2] (lk[order[i]] == "int[]" ? " = {};" : " = 0;")
          }
        }
        print "  }"
      }
      print "}"
      if (miss > 0) print "android-res.sh: " pkg ": " miss " stale R.txt symbols (resources of other versions of its dependencies) set to 0" > "/dev/stderr"
    }' ${lib_rtxt[$p]} "$out/R.txt" > "$dir/R.java"
done

echo "android-res.sh: linked $(ls "$out"/flat/*.zip | wc -l) resource sets against $(basename "$fwapk"); R for $app_pkg${own_extra:+:$own_extra} and ${#lib_rtxt[@]} library packages"
