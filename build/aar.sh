#!/bin/bash
# Run by Maven in generate-sources (pom.xml). $1: the pom's excluded.sources.
# Unpacks the AAR dependencies (classes into target/classes or, test-only, target/test-classes),
# runs aapt (target/resources.ap_ + R classes), builds the stand-in .so files, the tree kotlinc
# compiles (target/ksrc) and target/classpath.txt.
set -euo pipefail
EX=${1//,/ } T=$PWD/target X=target/aar G=target/generated-sources/r
rm -rf $X $G target/ksrc && mkdir -p $X $G target/classes target/test-classes target/native
main=$(tr ':' '\n' < $T/aar-main.txt) res=() libs=()
for a in $(tr ':' '\n' < $T/aar-test.txt); do
  d=$X/$(basename "$a" .aar) out=$T/test-classes
  unzip -qo "$a" -d $d
  grep -qxF "$a" <<<"$main" && out=$T/classes
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ $out = $T/classes ] || continue
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || libs+=("$(grep -m1 -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2) $d/R.txt")
done
# aapt v1 rejects some aapt2-only forms: rewrite them in the unpacked copies.
find $X -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
  -e '/<attr .*name="android:/s/ format="[^"]*"//' {} +
find $X -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J $G -F target/resources.ap_ --output-text-symbols $X
# Each library's R: its own symbols (R.txt) with the app's final ids.
for l in "${libs[@]}"; do
  set -- $l; mkdir -p $G/${1//.//}
  sort -s -k2,2 $2 | awk -v P=$1 'NR==FNR { k=$2" "$3; $1=$2=$3=""; v[k]=substr($0,4); next }
    FNR==1 { print "package " P ";\npublic final class R {" }
    !(($2" "$3) in v) { next }
    $2 != t { if (t) print "}"; t=$2; print "public static final class " t " {" }
    { print "public static final " $1 " " $3 " = " v[$2" "$3] ";" }
    END { if (t) print "}"; print "}" }' $X/R.txt - > $G/${1//.//}/R.java
done
set -f
for f in $(cd src/main/java && find . -name '*.kt' -o -name '*.java'); do  # kotlinc has no excludes
  f=${f#./}; for p in $EX; do [[ $f != $p ]] || continue 2; done
  mkdir -p target/ksrc/$(dirname $f) && ln -s "$PWD/src/main/java/$f" target/ksrc/$f
done
for l in openconnect stoken androidbridge; do gcc -shared -fPIC -o target/native/lib$l.so stubs/native/empty.c; done
echo "$T/classes:$(cat $T/cp.txt)" > target/classpath.txt
