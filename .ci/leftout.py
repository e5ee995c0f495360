#!/usr/bin/env python3
"""Recomputes the pom's left-out list: the source files that do not compile yet (not part of CI).
Run from the project's root after `mvn -B -q generate-sources` (R and the unpacked AARs):
    python3 .ci/leftout.py            # prints what would be left out
    python3 .ci/leftout.py --write    # writes it into pom.xml between LEFT-OUT-BEGIN and LEFT-OUT-END
It compiles everything with kotlinc then javac, drops the files that fail, and repeats until all that is left
compiles; each file keeps the first error that dropped it as its reason."""
import glob, os, re, subprocess, sys, tempfile

M2 = os.path.expanduser('~/.m2/repository')
KOTLIN = re.search(r'<kotlin.version>(.*?)<', open('pom.xml').read()).group(1)
COMPOSE = '%s/org/jetbrains/kotlin/kotlin-compose-compiler-plugin/%s/kotlin-compose-compiler-plugin-%s.jar' % (M2, KOTLIN, KOTLIN)
SOURCES = ['src/main/java', 'stubs/java']
# a class that stands twice is built once: these copies stay out whether they compile or not
DUPLICATES = {
    'io/jaldafen/android/data/db/messages/ShowedPushDaoImpl2.java': 'duplicate: ShowedPushDaoImpl is the DAO that PushDB_Impl builds',
    'io/jaldafen/android/data/service/ReportFalseResultAlt.kt': 'duplicate of ReportFalseResult',
    'io/jaldafen/android/data/service/ReportSuccessResultAlt.kt': 'duplicate of ReportSuccessResult',
    'io/jaldafen/android/presentation/mvp/list_dialogs/view/ListItemRowContentAlt.kt': 'duplicate of ListItemRowContent',
}


def classpath():
    out = os.path.join(tempfile.mkdtemp(), 'cp.txt')
    subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.includeScope=compile',
                    '-Dmdep.outputFile=' + out], check=True)
    jars = [j for j in open(out).read().strip().split(':') if not j.endswith('.aar')]
    return ':'.join(jars + glob.glob('target/aar/*/classes.jar') + glob.glob('target/aar/*/libs/*.jar'))


def kotlinc():
    k = M2 + '/org/jetbrains/kotlin/'
    return ':'.join(glob.glob(k + 'kotlin-compiler/' + KOTLIN + '/*.jar') + glob.glob(k + 'kotlin-stdlib/' + KOTLIN + '/*.jar')
                    + glob.glob(k + 'kotlin-script-runtime/' + KOTLIN + '/*.jar') + glob.glob(k + 'kotlin-reflect/*/*.jar')[:1]
                    + glob.glob(M2 + '/org/jetbrains/intellij/deps/trove4j/*/*.jar')
                    + glob.glob(M2 + '/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.*/*.jar')[:1]
                    + glob.glob(M2 + '/org/jetbrains/annotations/13.0/*.jar'))


def failures(cmd, files, pattern):
    r = subprocess.run(cmd, capture_output=True, text=True)
    lines, bad = (r.stdout + r.stderr).splitlines(), {}
    for i, line in enumerate(lines):
        m = re.match(pattern, line)
        f = m and os.path.abspath(m.group(1))
        if f in files and f not in bad:
            sym = next((l.strip() for l in lines[i + 1:i + 5] if l.strip().startswith('symbol:')), '')
            bad[f] = (m.group(2) + ' ' + sym).strip()
    if r.returncode and not bad:
        sys.exit((r.stdout + r.stderr)[-3000:])
    return bad


def main():
    cp, kcp, work = classpath(), kotlinc(), tempfile.mkdtemp()
    files = {os.path.abspath(os.path.join(dp, f)): root for root in SOURCES for dp, _, fs in os.walk(root)
             for f in fs if f.endswith(('.java', '.kt'))}
    rfiles = glob.glob('target/generated-sources/r/**/*.java', recursive=True)
    out = {os.path.abspath('src/main/java/' + f): why for f, why in DUPLICATES.items()}
    while True:
        inc = [f for f in files if f not in out]
        kout, jout = tempfile.mkdtemp(dir=work), tempfile.mkdtemp(dir=work)
        javas = [f for f in inc if f.endswith('.java')] + rfiles
        kts = [f for f in inc if f.endswith('.kt')]
        bad = {}
        if kts:
            open(work + '/k', 'w').write('\n'.join(['-d', kout, '-no-stdlib', '-no-reflect', '-jvm-target', '17', '-nowarn',
                                                    '-Xskip-metadata-version-check', '-Xplugin=' + COMPOSE, '-classpath', cp] + kts + javas))
            bad = failures(['java', '-Xmx6g', '-cp', kcp, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '@' + work + '/k'],
                           files, r'^(\S+\.kt):\d+:\d+: error: (.*)')
        if not bad:
            open(work + '/j', 'w').write('\n'.join(['-d', jout, '-proc:none', '-nowarn', '-Xmaxerrs', '100000', '-encoding',
                                                    'UTF-8', '-cp', cp + ':' + kout] + javas))
            bad = failures(['javac', '-J-Xmx6g', '@' + work + '/j'], files, r'^(\S+\.java):\d+: error: (.*)')
        print('compiled', len(inc), 'files,', len(bad), 'failed', file=sys.stderr)
        if not bad:
            break
        out.update(bad)
    rows = []
    for f in sorted(out, key=lambda f: os.path.relpath(f, files[f])):
        why = re.sub(r'symbol:\s+\w+\s+', 'missing ', out[f]).replace('--', '-')
        why = re.sub(r'[<>&]', '', why)[:110]
        rows.append('                  <exclude name="%s"/> <!-- %s -->' % (os.path.relpath(f, os.path.abspath(files[f])), why))
    if '--write' not in sys.argv:
        print('\n'.join(rows))
        return
    pom = open('pom.xml').read()
    a = pom.index('<!--LEFT-OUT-BEGIN-->') + len('<!--LEFT-OUT-BEGIN-->')
    b = pom.index('                  <!--LEFT-OUT-END-->')
    open('pom.xml', 'w').write(pom[:a] + '\n' + '\n'.join(rows) + '\n' + pom[b:])
    print(len(rows), 'left out', file=sys.stderr)


main()
