"""Stand-in upgrade driver (not a real one): what <home>/rdbms/admin/catctl.pl runs.

    catctl.pl [-d dir] [-l logdir] [-i id] [-c 'CON ...'] [-u user -f file] [-y] [-A] [-S] script

The script (relative to -d) is split into phases at its "--CATCTL" lines; a script without them
is one phase. With -y it prints one "[phase N] ..." line a phase and stops. Otherwise it runs the
phases in each container (the -c list; with no -c every container of a CDB, root first; the
non-CDB itself) through the home's stand-in client, from the script's folder,
and writes for each container the log of its one SQL process, <logdir>/<script name><id><tag>0.log:
the client's output with a "[phase N]" line ahead of each phase. The tag is "cdbroot"
for CDB$ROOT, else the container's name lowercased with non-word characters as "_", and is left
out in a non-CDB or when the id already ends with it. Progress goes to stdout; exit code 0 once
every container ran (errors are in the logs), 1 if the script or the database is not there.
-A and -S (one SQL process, which the stand-in always uses) and -u/-f (its connection, always
"/ as sysdba" here) change nothing.
"""
import os
import re
import subprocess
import sys
import time

VALUE_OPTS = {'-d', '-l', '-i', '-c', '-u', '-f'}


def out(line):
    sys.stdout.write(line + '\n')
    sys.stdout.flush()


def parse(args):
    opts, rest, i = {}, [], 0
    while i < len(args):
        a = args[i]
        if a in VALUE_OPTS and i + 1 < len(args):
            opts[a] = args[i + 1]
            i += 2
        elif a.startswith('-') and len(a) > 1:
            opts[a] = True
            i += 1
        else:
            rest.append(a)
            i += 1
    return opts, rest


def phases(lines):
    found, seen = [[]], False
    for line in lines:
        if line.lstrip().upper().startswith('--CATCTL'):
            if seen:
                found.append([])
            seen = True
        found[-1].append(line)
    return found


def client(home, cwd):
    return subprocess.Popen([os.path.join(home.path, 'bin', 'sqlplus'), '-s', '/ as sysdba'], cwd=cwd,
                            stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=subprocess.STDOUT,
                            universal_newlines=True)


def ask(home, sql):
    p = client(home, os.getcwd())
    text, _ = p.communicate('set heading off feedback off\nprompt @@STANDIN@@\n' + sql)
    return text.split('@@STANDIN@@\n', 1)[-1].splitlines()


def main(home, args):
    opts, rest = parse(args)
    if not rest:
        out('Usage: catctl.pl [-d dir] [-l logdir] [-i id] [-c containers] [-y] script')
        return 1
    script = rest[-1] if os.path.isabs(rest[-1]) else os.path.join(opts.get('-d', os.getcwd()), rest[-1])
    if not os.path.isfile(script):
        out('catctl.pl: cannot open %s' % script)
        return 1
    with open(script) as f:
        steps = phases(f.read().splitlines())
    base = os.path.splitext(os.path.basename(script))[0]
    out('Stand-in catctl: %s, home %s' % (script, home.path))
    out('Number of phases [%d]' % len(steps))
    if '-y' in opts:
        for n, step in enumerate(steps):
            kind = 'Serial' if any('-S' in l for l in step if l.lstrip().upper().startswith('--CATCTL')) else 'Parallel'
            out('[phase %d] type is %s with %d statements' % (n, kind, sum(1 for l in step if l.strip().endswith(';'))))
        return 0
    info = ask(home, 'select cdb from v$database;\nselect name from v$containers order by con_id;\n')
    if not info or any(re.match(r'^([A-Z0-9]+-\d{4,5}|ERROR)', line) for line in info):
        for line in info:
            out(line)
        out('catctl.pl: the database of ORACLE_SID %s is not available' % os.environ.get('ORACLE_SID'))
        return 1
    cdb, names = info[0] == 'YES', info[1:]
    if cdb:
        targets = opts['-c'].split() if '-c' in opts else names
    else:
        targets = [None]
    logdir = opts.get('-l', os.getcwd())
    os.makedirs(logdir, exist_ok=True)
    ident = opts.get('-i', '')
    started = time.time()
    for con in targets:
        tag = '' if con is None else 'cdbroot' if con.upper() == 'CDB$ROOT' else re.sub(r'\W', '_', con).lower()
        stem = os.path.join(logdir, base + ident + ('' if ident.endswith(tag) else tag))
        label = con or os.environ.get('ORACLE_SID', '')
        out('Start processing of %s' % label)
        p = client(home, os.path.dirname(script))
        with open(stem + '0.log', 'w') as log:
            log.write('Stand-in catctl log 0 of %s, container %s\n' % (base, label))
            if con is not None:
                p.stdin.write('alter session set container="%s";\n' % con.replace('"', '""'))
            for n, step in enumerate(steps):
                p.stdin.write('prompt [phase %d] %s\n' % (n, label))
                p.stdin.write('\n'.join(step) + '\n')
            p.stdin.write('exit\n')
            p.stdin.close()
            for line in p.stdout:
                log.write(line)
                if line.startswith('[phase '):
                    out(line.rstrip('\n'))
            p.wait()
        out('Time: %ds for %s' % (time.time() - started, label))
    out('Grand Total Time: %ds' % (time.time() - started))
    return 0
