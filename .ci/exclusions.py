#!/usr/bin/env python3
"""Recomputes the list of first-commit files that do not compile yet.

Compiles every module's sources with javac against the Maven class path, leaves out each file that
has errors, and repeats until the rest compiles. Writes the result into each module pom between the
EXCLUDES markers and into README.md between the OUT-OF-BUILD markers, each file with its reason. Test
files that do not compile against what is in the build go between the TEST-EXCLUDES markers.
Files kept out on purpose (a class that stands twice) are named in KEPT_OUT with their reason.
Run from the root after `mvn -q -DskipTests install` has resolved the dependencies:
    python3 .ci/exclusions.py
"""
import collections, os, re, shutil, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MODULES = ['stubs/required', '001_common', '002_utils', 'stubs/contributing']
KEPT_OUT = {}  # path -> reason
for line in open(os.path.join(ROOT, '.ci', 'kept-out.txt')) if os.path.exists(os.path.join(ROOT, '.ci', 'kept-out.txt')) else []:
    if line.strip() and not line.startswith('#'):
        path, reason = line.rstrip('\n').split('\t', 1)
        KEPT_OUT[path] = reason


def classpath():
    subprocess.run(['mvn', '-q', '-f', os.path.join(ROOT, 'stubs', 'required', 'pom.xml'), 'install',
                    '-Dmaven.test.skip=true'], check=True)
    out = os.path.join(tempfile.mkdtemp(), 'cp.txt')
    subprocess.run(['mvn', '-q', '-f', os.path.join(ROOT, '001_common', 'pom.xml'), 'dependency:build-classpath',
                    '-Dmdep.outputFile=' + out], check=True)
    cp = [e for e in open(out).read().strip().split(':') if 'com.ibm.cic.common.stubs' not in e]
    m2 = os.path.expanduser('~/.m2/repository/')
    return ':'.join(cp + [m2 + 'net/sf/jt400/jt400/20.0.7/jt400-20.0.7.jar', m2 + 'commons-net/commons-net/3.11.1/commons-net-3.11.1.jar'])


def compile_until_clean(files, cp, out):
    """Compiles the files, leaving out those with errors until the rest compiles; returns {file: errors}."""
    excluded = {}
    while True:
        inc = [s for s in files if s not in excluded]
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        if not inc:
            return excluded
        with open(out + '.txt', 'w') as f:
            f.write('\n'.join(inc))
        r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000', '-proc:none', '-d', out,
                            '-cp', cp, '-implicit:none', '@' + out + '.txt'], capture_output=True, text=True)
        if r.returncode == 0:
            return excluded
        errs = collections.defaultdict(list)
        cur = None
        for line in r.stderr.splitlines():
            m = re.match(r'^(/\S+\.java):(\d+): error: (.*)$', line)
            if m:
                cur = m.group(1)
                errs[cur].append(m.group(3))
            elif cur and line.startswith('  symbol:'):
                errs[cur][-1] += ' ' + line.strip()
        if not errs:
            sys.exit(r.stderr[-3000:])
        excluded.update(errs)
        print('left out %d files' % len(excluded), file=sys.stderr)


def main():
    cp = classpath()
    srcs = []
    for m in MODULES:
        d0 = os.path.join(ROOT, m, 'src', 'main', 'java')
        for d, _, fs in os.walk(d0):
            srcs += [os.path.join(d, f) for f in fs if f.endswith('.java')]
    srcs = sorted(s for s in srcs if os.path.relpath(s, ROOT) not in KEPT_OUT)
    work = tempfile.mkdtemp()
    excluded = compile_until_clean(srcs, cp, os.path.join(work, 'classes'))
    tests = []
    for m in MODULES:
        for d, _, fs in os.walk(os.path.join(ROOT, m, 'src', 'test', 'java')):
            tests += [os.path.join(d, f) for f in fs if f.endswith('.java')]
    kept_tests = [t for t in tests if os.path.relpath(t, ROOT) in KEPT_OUT]
    test_excluded = compile_until_clean(sorted(set(tests) - set(kept_tests)), os.path.join(work, 'classes') + ':' + cp,
                                        os.path.join(work, 'tests'))
    test_excluded.update((t, KEPT_OUT[os.path.relpath(t, ROOT)]) for t in kept_tests)
    reasons = {}
    for s, e in excluded.items():
        missing = sorted(set(re.findall(r'symbol:\s+(?:class|interface) (\w+)', ' '.join(e))))
        reasons[os.path.relpath(s, ROOT)] = ('missing types: ' + ', '.join(missing)) if missing else \
            'waits on files that are out of the build (' + e[0].split(' symbol:')[0][:100] + ')'
    for p, r in KEPT_OUT.items():
        if '/src/main/java/' in p:
            reasons[p] = r
    for m in MODULES:
        pom = os.path.join(ROOT, m, 'pom.xml')
        if not os.path.exists(pom):
            continue
        prefix = m + '/src/main/java/'
        lines = ''.join('\t\t\t\t\t\t<exclude>%s</exclude>\n' % p[len(prefix):] for p in sorted(reasons) if p.startswith(prefix))
        text = open(pom).read()
        text = re.sub(r'(<!-- EXCLUDES BEGIN -->\n)(.*?)([ \t]*<!-- EXCLUDES END -->)', lambda mm: mm.group(1) + lines + mm.group(3), text, flags=re.S)
        tprefix = os.path.join(ROOT, m, 'src', 'test', 'java') + '/'
        tlines = ''.join('\t\t\t\t\t\t<testExclude>%s</testExclude>\n' % p[len(tprefix):] for p in sorted(test_excluded) if p.startswith(tprefix))
        text = re.sub(r'(<!-- TEST-EXCLUDES BEGIN -->\n)(.*?)([ \t]*<!-- TEST-EXCLUDES END -->)', lambda mm: mm.group(1) + tlines + mm.group(3), text, flags=re.S)
        open(pom, 'w').write(text)
    readme = os.path.join(ROOT, 'README.md')
    table = ''.join('| `%s` | %s |\n' % (p, reasons[p]) for p in sorted(reasons))
    text = open(readme).read()
    text = re.sub(r'(<!-- OUT-OF-BUILD BEGIN -->\n)(.*?)(<!-- OUT-OF-BUILD END -->)',
                  lambda mm: mm.group(1) + '| file | reason |\n|---|---|\n' + table + mm.group(3), text, flags=re.S)
    open(readme, 'w').write(text)
    print('in the build: %d, out: %d; tests waiting: %d' % (len(srcs) - len(excluded), len(reasons), len(test_excluded)))


if __name__ == '__main__':
    main()
