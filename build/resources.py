#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin at generate-sources, from the project root).

1. Unpacks the classes of every AAR in target/aars into target/classes (androidx.test ones into
   target/test-classes), and their res/ folders into target/android/libs, mended where Debian's
   aapt (v1) rejects what newer build tools accept.
2. Compiles src/main/res with all library resources into target/android/resources.ap_ (read by
   Robolectric through src/test/resources/com/android/tools/test_config.properties).
3. Writes R for ru.valvaria.a2fa and, from each library's R.txt, R for each library package with the
   final ids; androidx.cardview's R ships with the sources, and res/values/public.xml keeps its ids.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = 'target'
AARS = os.path.join(TARGET, 'aars')
WORK = os.path.join(TARGET, 'android')
LIBS = os.path.join(WORK, 'libs')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = glob.glob(os.path.expanduser(
    '~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar'))[0]
SHIPPED_R = {'androidx.cardview'}


def run(*args, **kw):
    return subprocess.run(args, check=True, capture_output=True, text=True, **kw).stdout


def unpack():
    """Extracts classes and resources of each AAR; returns [(package, res dir or None, R.txt or None)]."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(LIBS, name)
        classes = os.path.join(TARGET, 'test-classes' if name.startswith('androidx.test') else 'classes')
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith('META-INF/')])
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml')).read()).group(1)
        res = os.path.join(dest, 'res')
        rtxt = os.path.join(dest, 'R.txt')
        libs.append((package, res if os.path.isdir(res) and os.listdir(res) else None,
                     rtxt if os.path.exists(rtxt) else None))
    return libs


def mend(res):
    """Rewrites what aapt v1 can't read in a library's res folder."""
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()):
            macros[m.group(1)] = m.group(2).strip()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = original = open(path).read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        for _ in range(3):
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if os.path.basename(os.path.dirname(path)).startswith('layout'):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(path, 'w').write(text)


def framework_names():
    """Names (type/name) of the framework-res.apk resources; and every android.R id of SDK 35."""
    have = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+)', run('aapt', 'dump', 'resources', FRAMEWORK)))
    ids = {}
    for kind in ('attr', 'color'):
        out = run('javap', '-constants', '-cp', ANDROID_ALL, 'android.R$' + kind)
        for name, value in re.findall(r'public static final int (\w+) = (-?\d+);', out):
            ids[kind + '/' + name] = int(value) & 0xffffffff
    return have, ids


def extras(res_dirs):
    """Builds a small package 'android' with the ids newer than framework-res.apk that the res uses."""
    have, ids = framework_names()
    used = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            text = open(path).read()
            used.update('attr/' + n for n in re.findall(r'android:(\w+)', text))
            used.update(m[0] + '/' + m[1] for m in re.findall(r'@android:(attr|color)/(\w+)', text))
    missing = sorted(n for n in used if n in ids and n not in have)
    root = os.path.join(WORK, 'extras')
    os.makedirs(os.path.join(root, 'res', 'values'), exist_ok=True)
    values, public = [], []
    for n in missing:
        kind, name = n.split('/')
        fmt = ' format="float"' if name == 'lStar' else ''
        values.append(f'<attr name="{name}"{fmt}/>'
                      if kind == 'attr' else f'<color name="{name}">#ff000000</color>')
        public.append(f'<public type="{kind}" name="{name}" id="0x{ids[n]:08x}"/>')
    open(os.path.join(root, 'res', 'values', 'values.xml'), 'w').write('<resources>\n' + '\n'.join(values) + '\n</resources>\n')
    open(os.path.join(root, 'res', 'values', 'public.xml'), 'w').write('<resources>\n' + '\n'.join(public) + '\n</resources>\n')
    open(os.path.join(root, 'AndroidManifest.xml'), 'w').write('<manifest package="android"/>\n')
    apk = os.path.join(root, 'extras.apk')
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(root, 'AndroidManifest.xml'),
        '-S', os.path.join(root, 'res'), '-I', FRAMEWORK, '-F', apk)
    return apk


def symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    table = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, rtxts, merged):
    classes = {}
    for (kind, name) in sorted(set().union(*(symbols(r) for r in rtxts))):
        if (kind, name) in merged:
            classes.setdefault(kind, []).append((name,) + merged[(kind, name)])
    out = [f'package {package};\n\npublic final class R {{']
    for kind in sorted(classes):
        out.append(f'    public static final class {kind} {{')
        for name, jtype, value in classes[kind]:
            out.append(f'        public static final {jtype} {name} = {value};')
        out.append('    }')
    out.append('}\n')
    folder = os.path.join(GEN, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w').write('\n'.join(out))


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libs = unpack()
    res_dirs = [res for _, res, _ in libs if res]
    for res in res_dirs:
        mend(res)
    # the app first: aapt takes the first definition of a resource; Material overrides AppCompat
    res_dirs.sort(key=lambda r: 'material' not in r)
    extra = extras(res_dirs + ['src/main/res'])
    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
            '-I', FRAMEWORK, '-I', extra, '-F', os.path.join(WORK, 'resources.ap_'), '-J', GEN,
            '--output-text-symbols', WORK, '-S', 'src/main/res']
    for res in res_dirs:
        args += ['-S', res]
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        raise SystemExit(result.stdout + result.stderr)
    merged = symbols(os.path.join(WORK, 'R.txt'))
    packages = {}
    for package, res, rtxt in libs:
        if rtxt and package not in SHIPPED_R:
            packages.setdefault(package, []).append(rtxt)
    for package, rtxts in packages.items():
        write_r(package, rtxts, merged)


if __name__ == '__main__':
    main()
