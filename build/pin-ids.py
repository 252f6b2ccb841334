#!/usr/bin/env python3
"""Writes values/public.xml into a copy of res so that aapt gives each resource the id the committed R.java has.

usage: pin-ids.py R.java RES_DIR
Each resource RES_DIR defines is pinned with <public type= name= id=/>; ids also get <item type="id"/>
(aapt refuses a pin for an id that values don't declare). A resource that R.java doesn't name fails the build.
"""
import os, re, sys

r_java, res = sys.argv[1], sys.argv[2]
ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

FILE_TYPES = {'anim', 'animator', 'drawable', 'layout', 'menu', 'raw', 'xml', 'color', 'mipmap'}
VALUE_TAGS = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}
defined = set()
declared_ids = set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        if kind in FILE_TYPES:
            defined.add((kind, f.split('.')[0]))
        if kind == 'values':
            for tag, attrs in re.findall(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text):
                a = dict(re.findall(r'([\w:]+)="([^"]*)"', attrs))
                if 'name' not in a or ':' in a['name'] or tag in ('declare-styleable', 'public', 'enum', 'flag'):
                    continue
                t = a.get('type') if tag == 'item' else VALUE_TAGS.get(tag, tag)
                if t is None:
                    continue
                if t == 'id':
                    declared_ids.add(a['name'])
                defined.add((t, a['name']))
        for name in re.findall(r'@\+id/(\w+)', text):
            defined.add(('id', name))

missing = sorted('%s/%s' % d for d in defined if (d[0], d[1].replace('.', '_')) not in ids)
if missing:
    sys.exit('resources that R.java does not name: ' + ', '.join(missing))
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, name in sorted(defined):
        if t == 'id' and name not in declared_ids:
            out.write('    <item type="id" name="%s"/>\n' % name)
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, name, ids[(t, name.replace('.', '_'))]))
    out.write('</resources>\n')
