#!/bin/bash
# Developer test run while parts of the tree don't compile yet: works out which main sources compile
# (build/excludes.sh), writes a private copy of the pom with that exclusion list and with only the test
# files matching the given Ant patterns, and runs Maven in a private build folder.
# Usage: build/test.sh NAME 'com/zendavio/x/**/*Test.java' [more patterns] [-- maven args, e.g. -Dtest=FooTest]
# REUSE=1 reuses NAME's last exclusion list.
NAME=${1:?name}; shift
PATTERNS=(); while [ $# -gt 0 ] && [ "$1" != "--" ]; do PATTERNS+=("$1"); shift; done; [ "$1" = "--" ] && shift
[ "$REUSE" = 1 ] && [ -f /tmp/check-$NAME/excludes.txt ] || build/excludes.sh $NAME
python3 - "$NAME" "${PATTERNS[@]}" <<'PY'
import re,sys
name=sys.argv[1]; pats=sys.argv[2:]
ex=[l.strip() for l in open(f'/tmp/check-{name}/excludes.txt') if l.strip()]
pom=open('pom.xml').read()
body="".join(f"            <exclude>{e}</exclude>\n" for e in ex)
pom=re.sub(r"(<excludes>\n)(.*?)(          </excludes>)", lambda m: m.group(1)+body+m.group(3), pom, count=1, flags=re.S)
pats+=["com/zendavio/stubserver/**","com/zendavio/stubdevice/**","com/zendavio/testsupport/**"]
inc="".join(f"<testInclude>{p}</testInclude>" for p in pats)
pom=pom.replace("<useIncrementalCompilation>", f"<testIncludes>{inc}</testIncludes>\n          <useIncrementalCompilation>",1)
open(f'pom-{name}.xml','w').write(pom)
PY
# Compile freely; run the tests one developer at a time (they share the stand-in server's port).
{ mvn -B -f pom-$NAME.xml -DbuildDir=/tmp/mvn-$NAME "$@" test-compile && \
  flock /tmp/stub-port.lock mvn -B -o -f pom-$NAME.xml -DbuildDir=/tmp/mvn-$NAME -Dsurefire.failIfNoSpecifiedTests=false "$@" surefire:test; } 2>&1 \
  | tee /tmp/mvn-$NAME.log | grep -E 'Tests run|FAIL|ERROR|BUILD' | head -60
