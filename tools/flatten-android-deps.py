#!/usr/bin/env python3
"""Flatten the Android dependency closure into android-libs/pom.xml.

Why: Google's POMs name many AAR dependencies without <type>aar</type>, so Maven
asks for a .jar that does not exist; and Gradle 'implementation' deps come as
runtime scope. We let Maven collect the graph of android-libs/roots/pom.xml
(maven-dependency-plugin 3.8.1 tree: collection only, no jar download), then
list every node once, typed by its POM's <packaging> (aar or jar), scope compile,
each with a '*' exclusion so Maven does not re-walk the broken metadata.
Usage: python3 tools/flatten-android-deps.py   (from the project root)
"""
import os, re, subprocess, sys
from functools import cmp_to_key
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
roots = os.path.join(root, 'libs', 'roots')
out = os.path.join(root, 'target', 'android-libs-tree.txt')
os.makedirs(os.path.dirname(out), exist_ok=True)
r = subprocess.run(['mvn', '-B', '-q', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree',
                    '-DoutputFile=' + out], cwd=roots, capture_output=True, text=True)
if r.returncode != 0:
    sys.exit(r.stdout[-4000:] + r.stderr[-2000:])
m2 = os.path.expanduser('~/.m2/repository')
def vkey(v): return [int(x) if x.isdigit() else x for x in re.split(r'[.-]', v)]
def cmpv(a, b):
    for x, y in zip(vkey(a), vkey(b)):
        if x == y: continue
        if type(x) == type(y): return -1 if x < y else 1
        return 1 if isinstance(x, int) else -1
    return (len(vkey(a)) > len(vkey(b))) - (len(vkey(a)) < len(vkey(b)))
nodes = {}
for line in open(out).read().splitlines()[1:]:
    coord = re.sub(r'^[|+\\\- ]*', '', line).split(' ')[0]
    parts = coord.split(':')
    if len(parts) == 5: g, a, t, v, s = parts; c = ''
    elif len(parts) == 6: g, a, t, c, v, s = parts
    else: continue
    if s == 'test': continue
    pom = os.path.join(m2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')
    if not os.path.exists(pom):
        print('WARNING: no POM served for', coord, '- left out'); continue
    pk = re.search(r'<packaging>([^<]+)</packaging>', open(pom).read())
    if pk and pk.group(1).strip() == 'pom':
        continue  # POM-only (e.g. kotlin-stdlib-common 2.x)
    typ = 'aar' if (pk and pk.group(1).strip() == 'aar') else t
    key = (g, a, c)
    if key not in nodes or cmpv(nodes[key][1], v) < 0:
        nodes[key] = (typ, v)
rows = []
for (g, a, c), (t, v) in sorted(nodes.items()):
    rows.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                + (f'<classifier>{c}</classifier>' if c else '')
                + (f'<type>{t}</type>' if t != 'jar' else '')
                + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
pom = os.path.join(root, 'libs', 'pom.xml')
text = open(pom).read()
text = re.sub(r'(<!-- BEGIN FLATTENED.*?-->\n).*?(\s*<!-- END FLATTENED -->)',
              lambda mm: mm.group(1) + '\n'.join(rows) + mm.group(2), text, flags=re.S)
open(pom, 'w').write(text)
print(f'{len(rows)} dependencies written to {pom} ({sum(1 for x in nodes.values() if x[0]=="aar")} aar)')
