"""Compiles the app's resources with the libraries' (unpacked by deps/unpack_aars.py) through Debian's aapt.

Writes target/resources.ap_ (resource table, manifest and assets, read by Robolectric), the app's R and one
R a library with only the symbols of its own R.txt (ids from the app's R.txt) into target/generated-sources/r,
and com/android/tools/test_config.properties, through which Robolectric finds the app without Gradle.
"""
import os
import re
import shutil
import subprocess
import sys

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.qualera.tully'
KEEP_R = {'androidx.cardview'}  # src/main/java/androidx/cardview/R.java stands as cardview's R
L_STAR = 0x01010647  # android:lStar, newer than the API 29 framework that aapt knows

main, aar_dir, target = sys.argv[1:4]
gen = os.path.join(target, 'generated-sources', 'r')
work = os.path.join(target, 'aapt')
manifest = os.path.join(main, 'AndroidManifest.xml')


def libraries():
    libs = []
    for name in sorted(os.listdir(aar_dir)):
        d = os.path.join(aar_dir, name)
        with open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        libs.append((d, package))
    return libs


def read_symbols(path):
    """(type, name) -> value for plain ints; styleable name -> list of ids; styleable children by index."""
    ints, arrays, children = {}, {}, {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            kind, rtype, name, value = parts
            if kind == 'int[]':
                arrays[name] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
            elif rtype == 'styleable':
                children[name] = int(value)
            else:
                ints[(rtype, name)] = int(value, 16)
    return ints, arrays, children


def library_r(package, rtxt, app_ints, framework):
    ints, arrays, children = read_symbols(rtxt)
    types = {}
    for (rtype, name) in ints:
        if (rtype, name) in app_ints:
            types.setdefault(rtype, []).append('public static int %s = 0x%08x;' % (name, app_ints[(rtype, name)]))
    owned = {}  # styleable -> child suffixes; a child belongs to the longest styleable name it starts with
    for child in children:
        owner = max((a for a in arrays if child.startswith(a + '_')), key=len, default=None)
        if owner:
            owned.setdefault(owner, []).append(child[len(owner) + 1:])
    styleables = []
    for array in arrays:
        members = []  # (app id, child suffix), sorted by id as obtainStyledAttributes needs
        for suffix in owned.get(array, []):
            if suffix.startswith('android_'):
                attr = framework.get(suffix[8:], L_STAR if suffix == 'android_lStar' else None)
            else:
                attr = app_ints.get(('attr', suffix))
            if attr is not None:
                members.append((attr, suffix))
        members.sort()
        styleables.append('public static int[] %s = { %s };' % (array, ', '.join('0x%08x' % a for a, _ in members)))
        for i, (_, suffix) in enumerate(members):
            styleables.append('public static int %s_%s = %d;' % (array, suffix, i))
    if styleables:
        types['styleable'] = styleables
    body = ''.join('  public static final class %s {\n%s  }\n' % (t, ''.join('    %s\n' % l for l in lines))
                   for t, lines in sorted(types.items()))
    return 'package %s;\n\npublic final class R {\n%s}\n' % (package, body)


def framework_attrs():
    dump = subprocess.run(['aapt', 'd', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return {n: int(v, 16) for v, n in re.findall(r'spec resource (0x0101[0-9a-f]+) android:attr/(\w+)', dump)}


def main_():
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(work)
    libs = libraries()
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-S', os.path.join(main, 'res')]
    for d, _ in libs:
        if os.path.isdir(os.path.join(d, 'res')):
            cmd += ['-S', os.path.join(d, 'res')]
    if os.path.isdir(os.path.join(main, 'assets')):
        cmd += ['-A', os.path.join(main, 'assets')]
    cmd += ['-I', FRAMEWORK, '-J', work, '--output-text-symbols', work, '--min-sdk-version', '21',
            '--target-sdk-version', '34', '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    app_r = os.path.join(gen, *PACKAGE.split('.'), 'R.java')
    os.makedirs(os.path.dirname(app_r))
    shutil.copy(os.path.join(work, *PACKAGE.split('.'), 'R.java'), app_r)
    app_ints, _, _ = read_symbols(os.path.join(work, 'R.txt'))
    framework = framework_attrs()
    for d, package in libs:
        rtxt = os.path.join(d, 'R.txt')
        if package in KEEP_R or package == PACKAGE or not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        path = os.path.join(gen, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w', encoding='utf-8') as f:
            f.write(library_r(package, rtxt, app_ints, framework))
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.abspath(manifest), os.path.abspath(os.path.join(target, 'resources.ap_')), PACKAGE))


main_()
