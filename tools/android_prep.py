#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.  Run by exec-maven-plugin in
generate-sources, after maven-dependency-plugin copied every AAR of the
dependency tree to target/aar-files/{main,test}/<group path>/<artifact>/<version>/.

 1. unpacks each AAR to target/aar/... and unzips its classes.jar and libs/*.jar
    into target/classes (main scope) or target/test-classes (test scope), so
    that kotlinc, javac and Surefire see them (META-INF/*.kotlin_module files
    get a per-artifact prefix so that none hides another);
 2. compiles src/main/res plus the res/ of every main-scope AAR with Debian's
    aapt (v1) against framework-res.apk (API 29) into target/resources.ap_,
    with src/main/assets and the embedding model's assets, written from what
    maven-dependency-plugin unpacked to target/embedding-model: the ONNX file
    as embedding/all-MiniLM-L6-v2/model.onnx (stored uncompressed, so that the
    app can map it through openFd) and the tokenizer's WordPiece vocabulary,
    one token a line in id order, as vocab.txt beside it.
    aapt v1 predates some AAR syntax, so a copy of each AAR's res/ is adapted
    first: <id name=".."/> becomes <item type="id"/>, and android: attributes
    (and values naming framework resources) that API 29 lacks are dropped;
 3. checks that every id in the committed R.java of the app equals the id aapt
    gave it (src/main/res/values/public.xml pins them);
 4. writes an R.java per AAR package (from the AAR's R.txt and the ids aapt
    gave; styleables of framework attributes take their ids from android-all,
    as AGP does) to target/generated-sources/aapt;
 5. writes com/android/tools/test_config.properties for Robolectric;
 6. links every file of src/main/java into target/src-included, less those that
    excluded-sources.txt lists (files that don't compile yet), for kotlinc.

usage: android_prep.py BASEDIR APP_PACKAGE ANDROID_ALL_JAR"""
import json, os, re, shutil, subprocess, sys, zipfile

base, pkg, android_all = sys.argv[1:4]
t = os.path.join(base, 'target')
framework = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
for tool, hint in ((shutil.which('aapt'), 'aapt'), (os.path.exists(framework) or None, 'android-framework-res')):
    if not tool:
        sys.exit(f'missing {hint}: apt-get install -y aapt android-framework-res')


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f'{" ".join(cmd[:3])} ... failed:\n{r.stdout}{r.stderr}')
    return r.stdout


# 1. unpack, classes onto the class path
SKIP = re.compile(r'(^|/)module-info\.class$|^META-INF/(versions/|MANIFEST\.MF$|[^/]*\.(SF|RSA|DSA)$)')
aars = {'main': [], 'test': []}
shutil.rmtree(os.path.join(t, 'aar'), ignore_errors=True)
for scope, dest in (('main', 'classes'), ('test', 'test-classes')):
    root = os.path.join(t, 'aar-files', scope)
    for d, _, files in sorted(os.walk(root)):
        for f in sorted(x for x in files if x.endswith('.aar')):
            out = os.path.join(t, 'aar', scope, os.path.relpath(d, root))
            zipfile.ZipFile(os.path.join(d, f)).extractall(out)
            aars[scope].append(out)
            tag = os.path.relpath(d, root).replace(os.sep, '_')
            libs = os.path.join(out, 'libs')
            jars = [os.path.join(out, 'classes.jar')]
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if n.endswith('/') or SKIP.search(n):
                            continue
                        name = f'META-INF/{tag}_{os.path.basename(n)}' if n.endswith('.kotlin_module') else n
                        path = os.path.join(t, dest, name)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, 'wb') as fh:
                            fh.write(z.read(n))

# 2. resources
dump = run('aapt', 'dump', 'resources', framework)
known = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+)', dump))  # e.g. attr/lStar


def adapt(text):
    """AAR res/ XML -> what aapt v1 with an API 29 framework-res accepts"""
    text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item name="\1" type="id"/>', text)

    def new_ref(value):  # does the value name a framework resource that API 29 lacks?
        m = re.search(r'[@?]android:(?:(\w+)/)?(\w+)', value)
        return bool(m) and f'{m.group(1) or "attr"}/{m.group(2)}' not in known

    keep_attr = lambda name: f'attr/{name}' in known
    # <attr name="android:X"/> in declare-styleable, <item name="android:X"> in styles
    text = re.sub(r'<(attr|item) name="android:(\w+)"[^>]*?(/>|>.*?</\1>)',
                  lambda m: m.group(0) if keep_attr(m.group(2)) and not new_ref(m.group(3)) else '', text, flags=re.S)
    # values that are just a reference to such a resource: <color name="c">@android:color/X</color>
    text = re.sub(r'<(\w+) name="[^"]*"[^>]*>\s*([@?]android:[\w/]+)\s*</\1>',
                  lambda m: '' if new_ref(m.group(2)) else m.group(0), text)
    # XML attributes android:X="..." (layouts, drawables, colors)
    return re.sub(r'\s(android:(\w+)|[\w:]+)="([^"]*)"',
                  lambda m: '' if (m.group(2) and not keep_attr(m.group(2))) or new_ref(m.group(3)) else m.group(0), text)


res_dirs, lib_pkgs = [], []
for i, aar in enumerate(aars['main']):
    manifest = os.path.join(aar, 'AndroidManifest.xml')
    m = re.search(r'package="([^"]+)"', open(manifest).read()) if os.path.exists(manifest) else None
    if m and os.path.exists(os.path.join(aar, 'R.txt')):
        lib_pkgs.append((m.group(1), os.path.join(aar, 'R.txt')))
    src = os.path.join(aar, 'res')
    if not os.path.isdir(src):
        continue
    dst = os.path.join(t, 'aar-res', str(i))
    shutil.rmtree(dst, ignore_errors=True)
    for folder in sorted(os.listdir(src)):
        os.makedirs(os.path.join(dst, folder))
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if f.endswith('.xml'):
                open(d, 'w', encoding='utf-8').write(adapt(open(s, encoding='utf-8').read()))
            else:
                shutil.copy(s, d)
    res_dirs.append(dst)

app_res = os.path.join(base, 'src', 'main', 'res')
args = ['-S', app_res] if os.path.isdir(app_res) else []
app_assets = os.path.join(base, 'src', 'main', 'assets')
args += ['-A', app_assets] if os.path.isdir(app_assets) else []
# the bundled embedding model (similar/EmbeddingModel.kt) in an asset folder of its own
unpacked = os.path.join(t, 'embedding-model')
model_assets = os.path.join(t, 'generated-assets')
model_dir = os.path.join(model_assets, 'embedding', 'all-MiniLM-L6-v2')
shutil.rmtree(model_assets, ignore_errors=True)
os.makedirs(model_dir)
shutil.copyfile(os.path.join(unpacked, 'all-minilm-l6-v2-q.onnx'), os.path.join(model_dir, 'model.onnx'))
vocab = json.load(open(os.path.join(unpacked, 'all-minilm-l6-v2-q-tokenizer.json'), encoding='utf-8'))['model']['vocab']
with open(os.path.join(model_dir, 'vocab.txt'), 'w', encoding='utf-8', newline='\n') as fh:
    fh.writelines(token + '\n' for token in sorted(vocab, key=vocab.get))
args += ['-A', model_assets, '-0', 'onnx']
for d in res_dirs:
    args += ['-S', d]
aapt_out = os.path.join(t, 'aapt')
shutil.rmtree(aapt_out, ignore_errors=True)
os.makedirs(os.path.join(aapt_out, 'java'))
# the manifest too: attributes newer than API 29 (localeConfig, dataExtractionRules) are dropped
# from the copy that aapt reads; Robolectric reads the manifest itself
manifest = os.path.join(t, 'aapt-manifest', 'AndroidManifest.xml')
os.makedirs(os.path.dirname(manifest), exist_ok=True)
open(manifest, 'w', encoding='utf-8').write(adapt(open(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8').read()))
run('aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
    '-M', manifest, '-I', framework, *args,
    '-J', os.path.join(aapt_out, 'java'), '--output-text-symbols', aapt_out,
    '-F', os.path.join(t, 'resources.ap_'))
ids = {}
for line in open(os.path.join(aapt_out, 'R.txt')):
    p = line.split()
    if p[0] == 'int' and p[1] != 'styleable':
        ids[(p[1], p[2])] = int(p[3], 16)

# 3. the committed R.java must match
committed = os.path.join(base, 'src', 'main', 'java', *pkg.split('.'), 'R.java')
if os.path.exists(committed):
    bad, rtype = [], None
    for line in open(committed):
        c = re.search(r'class (\w+)', line)
        rtype = c.group(1) if c else rtype
        f = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if f and ids.get((rtype, f.group(1))) != int(f.group(2), 0):
            bad.append(f'{rtype}.{f.group(1)}: R.java {f.group(2)}, aapt {ids.get((rtype, f.group(1)))}')
    if bad:
        sys.exit('resource ids differ from the committed R.java (pin them in res/values/public.xml):\n  '
                 + '\n  '.join(bad[:30]) + (f'\n  ... {len(bad)} in all' if len(bad) > 30 else ''))

# 4. one R class per library package
fw = {m.group(1): int(m.group(2)) for m in re.finditer(
    r'int (\w+) = (-?\d+);', run('javap', '-constants', '-cp', android_all, 'android.R$attr'))}
symbols = {}  # package -> {(type, name)} ; styleables: package -> {styleable: [children]}
styleables = {}
for p, rtxt in lib_pkgs:
    if p == pkg:
        continue
    rows = [l.split() for l in open(rtxt) if l.strip()]
    arrays = [r[2] for r in rows if r[0] == 'int[]']
    for r in rows:
        if r[0] == 'int' and r[1] != 'styleable':
            symbols.setdefault(p, set()).add((r[1], r[2]))
        elif r[0] == 'int[]':
            styleables.setdefault(p, {}).setdefault(r[2], [])
        else:
            owner = max((a for a in arrays if r[2].startswith(a + '_')), key=len, default=None)
            if owner is None:
                continue
            kids = styleables.setdefault(p, {}).setdefault(owner, [])
            if r[2][len(owner) + 1:] not in kids:
                kids.append(r[2][len(owner) + 1:])
gen = os.path.join(t, 'generated-sources', 'aapt')
shutil.rmtree(gen, ignore_errors=True)
skipped = []
for p in sorted(set(symbols) | set(styleables)):
    by_type = {}
    for rtype, name in sorted(symbols.get(p, ())):
        if (rtype, name) not in ids:  # old AARs list symbols of libraries not in this tree
            skipped.append(f'{p}.R.{rtype}.{name}')
            continue
        by_type.setdefault(rtype, []).append(f'    public static int {name} = 0x{ids[(rtype, name)]:08x};')
    for s, kids in sorted(styleables.get(p, {}).items()):
        attr_ids = []
        for k in kids:
            i = fw.get(k[8:]) if k.startswith('android_') else ids.get(('attr', k))
            if i is None:
                skipped.append(f'{p}.R.styleable.{s}_{k}')
                continue
            attr_ids.append((i, k))
        attr_ids.sort()
        by_type.setdefault('styleable', []).append(
            f'    public static int[] {s} = {{ {", ".join(f"0x{i:08x}" for i, _ in attr_ids)} }};')
        by_type['styleable'] += [f'    public static int {s}_{k} = {n};' for n, (_, k) in enumerate(attr_ids)]
    out = os.path.join(gen, *p.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as fh:
        fh.write(f'package {p};\n\npublic final class R {{\n  private R() {{}}\n')
        for rtype, lines in sorted(by_type.items()):
            fh.write(f'  public static final class {rtype} {{\n    private {rtype}() {{}}\n' + '\n'.join(lines) + '\n  }\n')
        fh.write('}\n')

# 5. Robolectric reads this file from the test class path
cfg = os.path.join(t, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(cfg), exist_ok=True)
with open(cfg, 'w') as fh:
    fh.write(f'android_merged_manifest={os.path.join(base, "src", "main", "AndroidManifest.xml")}\n'
             f'android_resource_apk={os.path.join(t, "resources.ap_")}\n'
             f'android_custom_package={pkg}\n')
print(f'android_prep: {len(aars["main"])} main and {len(aars["test"])} test AARs, '
      f'{len(res_dirs)} res folders, {len(set(symbols) | set(styleables))} library R classes'
      + (f' ({len(skipped)} R.txt symbols unknown to aapt left out, e.g. {skipped[0]})' if skipped else ''))

# 6. the sources kotlinc compiles: src/main/java less excluded-sources.txt
src = os.path.join(base, 'src', 'main', 'java')
listed = os.path.join(base, 'excluded-sources.txt')
excluded = {l.strip() for l in open(listed) if l.strip() and not l.startswith('#')} if os.path.exists(listed) else set()
missing = sorted(e for e in excluded if not os.path.exists(os.path.join(base, e)))
if missing:
    sys.exit('excluded-sources.txt names files that are not there:\n  ' + '\n  '.join(missing[:30]))
count = 0
# tests of classes still out wait in the same list: src/test/kotlin goes to target/test-included
for tree, inc in ((src, os.path.join(t, 'src-included')),
                  (os.path.join(base, 'src', 'test', 'kotlin'), os.path.join(t, 'test-included'))):
    shutil.rmtree(inc, ignore_errors=True)
    os.makedirs(inc)
    for d, _, files in os.walk(tree):
        for f in files:
            path = os.path.join(d, f)
            if os.path.relpath(path, base) in excluded:
                continue
            link = os.path.join(inc, os.path.relpath(path, tree))
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(path, link)
            count += 1
print(f'android_prep: {count} source and test files in the build, {len(excluded)} left out (excluded-sources.txt)')
