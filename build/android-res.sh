#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), rewrites their aapt2-era resources for aapt v1 (in target only) and runs
# aapt to make target/resources.ap_ and the R classes. Called by the pom (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aarx $T/aar-res $T/generated-sources/r && mkdir -p $T/aarx $T/aar-res $T/classes $T/generated-sources/r
res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $T/aarx/$name
  for jar in $T/aarx/$name/classes.jar $T/aarx/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d $T/aarx/$name/res ] && [ -n "$(ls -A $T/aarx/$name/res)" ]; then
    cp -r $T/aarx/$name/res $T/aar-res/$name
    res_args+=(-S $T/aar-res/$name)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aarx/$name/AndroidManifest.xml | head -1)")
  fi
done
# aapt v1 knows neither the v3x qualifiers nor these aapt2 forms.
find $T/aar-res -path '*/res/*-v3?' -prune -o -type d -name '*-v3?' -print | xargs -r rm -rf
find $T/aar-res -type f -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s/<id name=/<item type="id" name=/g;
  s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
  s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
  s{<dimen name="([^"]*)">(-?[0-9.]+)%</dimen>}{<item name="$1" type="fraction">$2%</item>}g;'
# References to the dimens that became fractions follow them.
for f in $(grep -rhoP '<item name="\K[^"]+(?=" type="fraction">)' $T/aar-res | sort -u); do
  grep -rl "@dimen/$f\b" $T/aar-res | xargs -r perl -pi -e "s/\@dimen\/$f\b/\@fraction\/$f/g"
done
# API 31's android:lStar is not in framework-res (API 29): core gets a plain attr whose styleable
# field keeps the name its classes use (ColorStateListItem_android_lStar).
perl -pi -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' $T/aar-res/core/values/values.xml
# Material's <macro name="m3_x">value</macro> entries are inlined wherever "@macro/m3_x" is used.
for dir in $T/aar-res/material; do
  perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' $dir/values/values.xml > $T/macros.tsv
  grep -rl -e '@macro/' -e '<macro ' $dir | xargs -r perl -0pi -e 'BEGIN { local $/ = "\n"; open my $f, "<", "'$T'/macros.tsv";
    while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
    s/<macro name="[^"]+">[^<]*<\/macro>\s*//g; 1 while s/\@macro\/([\w.]+)/$m{$1}/g;'
done
find $T/aar-res -path '*/layout*' -name '*.xml' -print0 | xargs -0 perl -pi -e 's/"\@id\//"\@+id\//g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is kept by hand; its ids are pinned in res/values/public.xml.
rm -f $T/generated-sources/r/eu/jaldeza/security/owner/R.java
# Robolectric finds the packed resources, manifest and assets through this classpath file.
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
