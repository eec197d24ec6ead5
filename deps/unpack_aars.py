"""Unpacks the AARs that maven-dependency-plugin copied into <target>/aars.

classes.jar and libs/*.jar go into <target>/classes (the module's jar); res/, assets/, R.txt and the
manifest go into <target>/aar/<name>/. The resources were compiled for aapt2; Debian's aapt (v1, API 29
framework) needs the rewrites below before it accepts them.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
target = sys.argv[1]
classes = os.path.join(target, 'classes')
out = os.path.join(target, 'aar')


def framework_attrs():
    dump = subprocess.run(['aapt', 'd', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101[0-9a-f]+ android:attr/(\w+)', dump))


def extract_jar(data):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.endswith('module-info.class') or (
                    name.startswith('META-INF/') and not name.endswith('.kotlin_module')
                    and not name.startswith('META-INF/services/')):
                continue
            path = os.path.join(classes, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(entry))


def api_level(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text, known, macros):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]*)">([^<]*)</id>', r'<item type="id" name="\1">\2</item>', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:\w+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else '', text)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in known else '', text)

    def dedupe(styleable):
        seen = set()

        def one(m):
            if m.group(1) in seen:
                return ''
            seen.add(m.group(1))
            return m.group(0)
        return re.sub(r'<attr name="([^"]*)"[^>]*?(/>|>.*?</attr>)', one, styleable.group(0), flags=re.S)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def rewrite_other(text, known, macros):
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else '', text)
    return inline_macros(text, macros)


def unpack(aar, known):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(out, name)
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for n in names:
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                extract_jar(z.read(n))
        macros = {}
        for n in names:
            if n.startswith('res/values') and n.endswith('.xml'):
                for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', z.read(n).decode('utf-8')):
                    macros[m.group(1)] = m.group(2).strip()
        for n in names:
            if n.endswith('/'):
                continue
            if n in ('R.txt', 'AndroidManifest.xml') or n.startswith('assets/'):
                path = os.path.join(dest, n)
            elif n.startswith('res/'):
                folder = n.split('/')[1]
                if api_level(folder) > 29:
                    continue
                path = os.path.join(dest, n)
            else:
                continue
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.startswith('res/') and n.endswith('.xml'):
                text = data.decode('utf-8')
                if n.split('/')[1].startswith('values'):
                    text = rewrite_values(text, known, macros)
                else:
                    text = rewrite_other(text, known, macros)
                data = text.encode('utf-8')
            with open(path, 'wb') as f:
                f.write(data)


def main():
    known = framework_attrs()
    os.makedirs(classes, exist_ok=True)
    aars = sorted(os.path.join(target, 'aars', f) for f in os.listdir(os.path.join(target, 'aars')))
    for aar in aars:
        unpack(aar, known)


main()
