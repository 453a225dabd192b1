#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:build-classpath wrote the resolved AAR lists
# target/aars/{main,test}.list (paths into ~/.m2, ':'-separated).
#  1. unzips each AAR to target/aars/<name>/ and rewrites what Debian's aapt (v1, Android 10)
#     rejects in its res/: aapt2-only syntax, and folders for API levels above 29;
#  2. puts the AARs' classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs), so javac, kotlinc and surefire see them;
#  3. runs aapt over src/main/res + every AAR's res/ (against Debian's API 29 framework-res.apk):
#     R.java for the app package, the binary resource apk Robolectric loads, and an R.java for
#     every AAR package holding the symbols of that AAR's R.txt;
#  4. writes BuildConfig.java and com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "${1:?usage: android-res.sh <basedir> <app-package> [extra R packages a:b:c]}" && pwd)
APP_PKG=${2:?app package}
EXTRA_R=${3:-}
BUILD_TYPE=${4:-release}
FLAVOR=${5:-}
T=$BASE/target
A=$T/aars
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then bash "$BASE/tools/install-android-tools.sh"; fi

list() { tr ':' '\n' < "$A/$1.list" | grep '\.aar$' || true; }
mapfile -t MAIN < <(list main)
mapfile -t TEST < <(list test)

# 1. unzip + normalise
unpack() {  # aar path -> prints unpacked dir
  local f=$1 d=$A/$(basename "${1%.aar}")
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    if [ -d "$d/res" ]; then
      # resource folders for API levels above the framework-res.apk's (29) may name framework
      # resources aapt cannot know (@android:color/system_neutral1_1000, android:lStar...): drop them
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      #   <id name="x"/>                             -> <item type="id" name="x"/>
      #   <attr name="android:x" format="dimension"/> -> <attr name="android:x"/>  (declare-styleable)
      #   <attr name="android:lStar"/> (API 31, unknown to framework-res 29) -> app attr android_lStar,
      #     so R.styleable.ColorStateListItem_android_lStar still exists for androidx.core's code
      #   <dimen name="x">30%</dimen>                  -> <item name="x" type="dimen" format="fraction">30%</item>
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)}{<item type="id" name="$1"/>}g;
        s{<attr\s+name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
        s{<attr\b[^>]*?\bname="(android:[^"]+)"[^>]*?/>}{<attr name="$1"/>}g;
        s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
      #   <macro name="m">v</macro> + "@macro/m" (aapt2 compile-time text macros) -> v, inlined
      if grep -rqs '<macro ' "$d/res"; then
        find "$d/res" -name '*.xml' -print0 | xargs -0 perl -0e '
          my %m; my @f = @ARGV;
          for my $f (@f) { local @ARGV = ($f); my $t = <>; $m{$1} = $2 while $t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs; }
          for my $f (@f) {
            local @ARGV = ($f); my $t = <>; my $o = $t;
            $t =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
            1 while $t =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : die "undefined macro $1 in $f\n"}ge;
            if ($t ne $o) { open my $h, ">", $f or die; print $h $t; close $h; }
          }'
      fi
      #   "@id/x" (forward reference in a layout; aapt2 allows it) -> "@+id/x"
      find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    fi
    touch "$d/.done"
  fi
  echo "$d"
}
MAIN_DIRS=(); for f in "${MAIN[@]}"; do MAIN_DIRS+=("$(unpack "$f")"); done
TEST_DIRS=(); for f in "${TEST[@]}"; do
  printf '%s\n' "${MAIN[@]}" | grep -qxF "$f" || TEST_DIRS+=("$(unpack "$f")")
done

# 2. classes (redone only when the resolved AAR set changed)
classes_into() {  # dest dir...
  local dest=$1; shift
  mkdir -p "$dest"
  for d in "$@"; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
}
if ! cmp -s "$A/main.list" "$A/main.unpacked"; then
  rm -rf "$T/classes"; classes_into "$T/classes" "${MAIN_DIRS[@]}"; cp "$A/main.list" "$A/main.unpacked"
fi
if ! cmp -s "$A/test.list" "$A/test.unpacked"; then
  rm -rf "$T/test-classes"; classes_into "$T/test-classes" "${TEST_DIRS[@]}"; cp "$A/test.list" "$A/test.unpacked"
fi

# 3. R.java + resource apk. aapt writes the app's R.java and R.txt (every symbol, final ids); each
#    library package then gets an R.java holding only the symbols of its own R.txt (as the Android
#    Gradle plugin does) -- far smaller than aapt's --extra-packages, which copies everything.
res_args=(-S "$BASE/src/main/res")
libs=()   # "package<TAB>R.txt"
for d in "${MAIN_DIRS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then libs+=("$p	$d/R.txt"); fi
done
assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
G=$T/generated-sources/r
rm -rf "$G" "$T/robolectric"; mkdir -p "$G" "$T/robolectric"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -J "$G" --output-text-symbols "$T/robolectric" \
  -F "$T/robolectric/resources.ap_"
{ printf '%s\n' "${libs[@]}"
  if [ -n "$EXTRA_R" ]; then tr ':' '\n' <<<"$EXTRA_R" | sed 's/$/\t-/'; fi
} | perl -e '
  my ($app, $out, $missf) = @ARGV; my (%v, %pk);
  open my $a, "<", $app or die "$app: $!";
  while (<$a>) { chomp; my ($jt, $t, $n, $val) = split / /, $_, 4; $v{"$t $n"} = [$jt, $val]; }
  my $missing = 0; open my $m, ">", $missf or die "$missf: $!";
  while (<STDIN>) {
    chomp; my ($p, $txt) = split /\t/; next if !$p || $pk{$p}++;
    my %by;
    if ($txt eq "-") { for (keys %v) { my ($t, $n) = split / /; push @{$by{$t}}, $n } }   # full copy
    else { open my $l, "<", $txt or die "$txt: $!"; while (<$l>) { my (undef, $t, $n) = split / /; push @{$by{$t}}, $n } }
    my $dir = "$out/" . ($p =~ s{\.}{/}gr); system("mkdir", "-p", $dir);
    open my $o, ">", "$dir/R.java" or die; print $o "package $p;\n\npublic final class R {\n";
    for my $t (sort keys %by) {
      print $o "  public static final class $t {\n";
      my %seen;
      for my $n (grep { !$seen{$_}++ } @{$by{$t}}) {
        my $e = $v{"$t $n"};
        if (!$e) { $missing++; print $m "$p $t $n\n"; next; }
        my ($jt, $val) = @$e; $val = "{ ".join(", ", $val =~ /(0x[0-9a-fA-F]+)/g)." }" if $jt eq "int[]";
        print $o "    public static final $jt $n = $val;\n";
      }
      print $o "  }\n";
    }
    print $o "}\n"; close $o;
  }
  print "android-res.sh: ".(scalar keys %pk)." library R classes; $missing symbols of libraries absent from the merged resources (left out, see target/robolectric/missing-symbols.txt)\n";
' "$T/robolectric/R.txt" "$G" "$T/robolectric/missing-symbols.txt"

# BuildConfig of the app package (the fields the code reads)
mkdir -p "$G/${APP_PKG//.//}"
cat > "$G/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
  public static final String BUILD_TYPE = "$BUILD_TYPE";
  public static final String FLAVOR = "$FLAVOR";
}
JAVA

# 4. Robolectric build-system config (binary resources)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/robolectric/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: ${#MAIN_DIRS[@]} main AARs, ${#TEST_DIRS[@]} test-only AARs"
