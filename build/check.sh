#!/bin/bash
# Developer check without Maven's exclusion list: regenerates R from src/main/res into a private folder and
# compiles every main source (src/main/java, stubs/java) with javac. Prints the errors, optionally only those
# whose path matches a pattern. Usage: build/check.sh NAME [PATTERN]   (needs one `mvn generate-sources` first)
NAME=${1:?name}; PAT=${2:-.}
OUT=/tmp/check-$NAME; rm -rf $OUT; mkdir -p $OUT/r $OUT/classes
M2=~/.m2/repository
if [ ! -f target/cp.txt ] || [ pom.xml -nt target/cp.txt ]; then
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null
fi
CP=target/classes:$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | paste -sd:)
PKGS="com.zendavio.androidtools:com.ixrerex.nv"; RES=""
for d in target/aar/*; do
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  [ -d $d/res ] && RES="$RES -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $OUT/r --extra-packages "$PKGS" 2>&1 | grep -v '^$' | head -40
GEN=""
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  mkdir -p $OUT/proto && target/protoc/protoc.exe -Isrc/main/proto --java_out=lite:$OUT/proto src/main/proto/*.proto && GEN=$OUT/proto
fi
find src/main/java stubs/java $OUT/r $GEN -name '*.java' 2>/dev/null > $OUT/files.txt
PP=$M2/com/github/bumptech/glide/compiler/4.12.0/compiler-4.12.0.jar:$M2/com/github/bumptech/glide/annotations/4.12.0/annotations-4.12.0.jar
javac -nowarn -encoding UTF-8 --release 17 -Xmaxerrs 100000 -cp "$CP" -processorpath "$PP" -d $OUT/classes -s $OUT/gen @$OUT/files.txt > $OUT/errors.txt 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' $OUT/errors.txt | cut -d: -f1 | sort | uniq -c | sort -rn > $OUT/files-with-errors.txt
echo "errors: $(grep -c ': error:' $OUT/errors.txt) in $(wc -l < $OUT/files-with-errors.txt) files (all in $OUT/errors.txt)"
grep -E -A2 "$PAT" $OUT/errors.txt | grep -A2 ': error:' | head -300
