#!/bin/bash
# Finds the main sources that compile: drops every file with a javac error, and again, until the rest compiles.
# Prints the dropped files; with --write, puts them into pom.xml's exclusion list. Usage: build/excludes.sh NAME [--write]
NAME=${1:?name}; OUT=/tmp/check-$NAME
build/check.sh $NAME ZZZNOMATCH >/dev/null
CP=target/classes:$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | paste -sd:)
M2=~/.m2/repository
PP=$M2/com/github/bumptech/glide/compiler/4.12.0/compiler-4.12.0.jar:$M2/com/github/bumptech/glide/annotations/4.12.0/annotations-4.12.0.jar
cp $OUT/files.txt $OUT/ok.txt; : > $OUT/dropped.txt
while true; do
  rm -rf $OUT/fp && mkdir -p $OUT/fp
  javac -nowarn -encoding UTF-8 --release 17 -Xmaxerrs 100000 -implicit:none -sourcepath '' -cp "$CP" -processorpath "$PP" -d $OUT/fp -s $OUT/fp @$OUT/ok.txt > $OUT/fp.txt 2>&1
  bad=$(grep -oE '^[^ ]*\.java(:[0-9]+: error)' $OUT/fp.txt | sed 's/:[0-9]*: error//' | sort -u)
  [ -z "$bad" ] && break
  echo "$bad" >> $OUT/dropped.txt
  grep -vxF -f <(echo "$bad") $OUT/ok.txt > $OUT/ok2.txt; mv $OUT/ok2.txt $OUT/ok.txt
done
grep -E '^(src/main/java|stubs/java)/' $OUT/dropped.txt | sed -E 's#^(src/main/java|stubs/java)/##' | sort -u > $OUT/excludes.txt
echo "compiles: $(wc -l < $OUT/ok.txt) files; excluded: $(wc -l < $OUT/excludes.txt)"
if [ "$2" = "--write" ]; then
  python3 - "$OUT/excludes.txt" <<'PY'
import re,sys
ex=[l.strip() for l in open(sys.argv[1]) if l.strip()]
pom=open('pom.xml').read()
body="".join(f"            <exclude>{e}</exclude>\n" for e in ex)
pom=re.sub(r"(<excludes>\n)(.*?)(          </excludes>)", lambda m: m.group(1)+body+m.group(3), pom, count=1, flags=re.S)
open('pom.xml','w').write(pom)
PY
fi
