#!/usr/bin/env python3
"""Build step (generate-sources): lays out what javac, kotlinc, aapt and Robolectric need.

1. target/src-build: links to every file of src/main/java except the excluded ones (argv[1],
   whitespace-separated paths relative to src/main/java), the tree both compilers read; likewise
   target/test-src-build for src/test/java less argv[2].
2. Drops generated GraphQL classes whose path already exists in src/main/java (the first
   commit's copy is the one built).
3. Unzips each AAR of target/aars: classes.jar and libs/*.jar into target/classes, res/ to aapt.
4. aapt makes R.java for the app and each library package with resources, and target/resources.ap_.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = 'target'
SRC = 'src/main/java'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def link_sources(src, out, excluded):
    out = os.path.join(TARGET, out)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            if rel in excluded:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(src, rel)), dest)


def drop_regenerated():
    gen = os.path.join(TARGET, 'generated-sources', 'graphql')
    for path in glob.glob(os.path.join(gen, '**', '*.java'), recursive=True):
        if os.path.exists(os.path.join(SRC, os.path.relpath(path, gen))):
            os.remove(path)


def unpack_aars():
    res_dirs, packages = [], []
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        dest = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith('.class') and not entry.startswith('META-INF/'):
                            z.extract(entry, classes)
        res = os.path.join(dest, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
    for res in res_dirs:
        cmd += ['-S', res]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['-J', gen, '-F', os.path.join(TARGET, 'resources.ap_')]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)


def main():
    excluded = set(sys.argv[1].split()) if len(sys.argv) > 1 else set()
    excluded_tests = set(sys.argv[2].split()) if len(sys.argv) > 2 else set()
    for stale in ('classes', 'test-classes'):  # the app's classes are always compiled anew
        shutil.rmtree(os.path.join(TARGET, stale, 'prilatia'), ignore_errors=True)
    link_sources(SRC, 'src-build', excluded)
    link_sources('src/test/java', 'test-src-build', excluded_tests)
    drop_regenerated()
    run_aapt(*unpack_aars())


if __name__ == '__main__':
    main()
