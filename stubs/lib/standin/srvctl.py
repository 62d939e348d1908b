"""Stand-in cluster tool (not a real one): bin/srvctl of the stand-in homes.

    srvctl start|stop|enable|disable database -db NAME [-stopoption MODE]
    srvctl upgrade database -db NAME -oraclehome HOME
    srvctl stop service -db NAME

NAME is a database's unique name, found among the databases of the data folder. Its cluster
registration is <data folder>/<SID>/cluster.txt (home, enabled, services); before anything wrote
it, the database belongs to whichever home runs its release, and is enabled with its services up.
A command run from another home than the registered one is refused, as is starting a disabled
database. start and stop start and shut down the stand-in instance of the database; start brings
its services up too.
"""
import os
import sqlite3

from engine import DbError, Session, data_dir, message, release_key, sid_dir


def fail(code, *args):
    print('%s : %s' % (code, message(code, *args)))
    return 1


def find_sid(name):
    data = data_dir()
    for sid in sorted(os.listdir(data)) if os.path.isdir(data) else []:
        path = os.path.join(data, sid, 'database.db')
        if os.path.exists(path):
            c = sqlite3.connect(path)
            row = c.execute('select db_unique_name from x_database').fetchone()
            c.close()
            if row and row[0].upper() == name.upper():
                return sid
    return None


def registration(sid):
    reg = {'home': '', 'enabled': 'yes', 'services': 'online'}
    path = os.path.join(sid_dir(sid), 'cluster.txt')
    if os.path.exists(path):
        with open(path) as f:
            reg.update(line.strip().split('=', 1) for line in f if '=' in line)
    return reg


def save(sid, reg):
    with open(os.path.join(sid_dir(sid), 'cluster.txt'), 'w') as f:
        f.writelines('%s=%s\n' % kv for kv in sorted(reg.items()))


def main(home, args):
    opts = {}
    words = []
    i = 0
    while i < len(args):
        if args[i].startswith('-') and i + 1 < len(args):
            opts[args[i].lstrip('-').lower()] = args[i + 1]
            i += 2
        else:
            words.append(args[i].lower())
            i += 1
    name = opts.get('db')
    if words not in (['stop', 'service'], ['start', 'database'], ['stop', 'database'], ['enable', 'database'],
                     ['disable', 'database'], ['upgrade', 'database']) or not name:
        print('Usage: srvctl <command> database|service -db <db_unique_name> [options]')
        return 1
    verb, noun = words
    sid = find_sid(name)
    if not sid:
        return fail('PRCD-1120', name)
    reg = registration(sid)
    sess = Session(home, sid)
    owner = reg['home'] or (home.path if release_key(sess.release()) == release_key(home.release) else '')
    if verb == 'upgrade':
        reg['home'] = os.path.abspath(opts.get('oraclehome', home.path))
        save(sid, reg)
        return 0
    if os.path.normpath(owner) != home.path:
        return fail('PRCD-1229', name, owner or '?')
    reg['home'] = owner
    if noun == 'service':
        reg['services'] = 'offline'
    elif verb in ('enable', 'disable'):
        reg['enabled'] = 'yes' if verb == 'enable' else 'no'
    elif verb == 'stop':
        if sess.status() == 'DOWN':
            return fail('PRCC-1016', name)
        sess.shutdown(opts.get('stopoption', 'immediate'))
    elif verb == 'start':
        if reg['enabled'] != 'yes':
            return fail('PRCR-1079', name)
        if sess.status() != 'DOWN':
            return fail('PRCC-1014', name)
        try:
            sess.startup('')
        except DbError as e:
            fail('PRCR-1079', name)
            print('\n'.join(e.lines()))
            return 1
        reg['services'] = 'online'
    save(sid, reg)
    return 0
