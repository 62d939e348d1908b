"""Stand-in seeding command (not part of any real product): stubs/bin/seed-db.

Creates (or replaces) the stand-in database of a SID in the data folder from dictionary.sql and
the values given; every value has a default. See the README section "Stand-in database home".
"""
import argparse
import os
import re
import shutil
import socket
import sqlite3
import sys
import zlib

from engine import LIB, data_dir, release_key, size_bytes


def parser():
    p = argparse.ArgumentParser(prog='seed-db', description='Seed a stand-in database.')
    p.add_argument('--data', help='data folder (default: $STANDIN_DATA, else stubs/data)')
    p.add_argument('--sid', required=True)
    p.add_argument('--db-name', help='default: the SID in upper case')
    p.add_argument('--unique-name', help='default: the db name')
    p.add_argument('--release', default='12.2.0.1', help='dictionary release, default 12.2.0.1')
    p.add_argument('--edition', default='EE', help='EE, SE or XE (default EE)')
    p.add_argument('--cdb', action='store_true', help='a container database (CDB$ROOT, PDB$SEED, --pdbs)')
    p.add_argument('--pdbs', default='', help='comma separated PDB names')
    p.add_argument('--app-root', action='append', default=[], metavar='ROOT=PDB,PDB',
                   help='an application root (one of --pdbs) and its application PDBs')
    p.add_argument('--status', default='open', choices=['open', 'down', 'nomount', 'mounted', 'upgrade', 'restricted'])
    p.add_argument('--pdb-mode', action='append', default=[], metavar='PDB=MODE',
                   help='open mode of a PDB: MOUNTED, READ WRITE, READ ONLY or MIGRATE')
    p.add_argument('--tz', type=int, default=26, help='time zone file version (default 26)')
    p.add_argument('--pdb-tz', action='append', default=[], metavar='PDB=N', help='time zone version of one PDB')
    p.add_argument('--param', action='append', default=[], metavar='NAME=VALUE',
                   help='an initialization parameter, in memory and in the spfile')
    p.add_argument('--rac', action='store_true', help='cluster_database=TRUE')
    p.add_argument('--log-mode', default='ARCHIVELOG', choices=['ARCHIVELOG', 'NOARCHIVELOG'])
    p.add_argument('--no-local-undo', action='store_true', help='LOCAL_UNDO_ENABLED=FALSE (CDB)')
    p.add_argument('--fra-used', type=int, default=0, help='bytes used in the recovery area')
    p.add_argument('--invalid', action='append', default=[], metavar='[CON:]OWNER.NAME[:TYPE]',
                   help='an invalid object that utlprp.sql can recompile')
    p.add_argument('--fault', action='append', default=[], metavar='[CON:]SCRIPT=LINE',
                   help='a line a home script prints in that container instead of doing its work, '
                        'e.g. catupgrd="ORA-00600: internal fault, details: [standin]"')
    return p


def five(release):
    parts = (release.split('.') + ['0'] * 5)[:5]
    return '.'.join(parts)


def main(argv):
    a = parser().parse_args(argv)
    data = os.path.abspath(a.data or data_dir())
    folder = os.path.join(data, a.sid)
    if os.path.isdir(folder):
        shutil.rmtree(folder)
    os.makedirs(os.path.join(folder, 'fra'))
    db_name = (a.db_name or a.sid).upper()
    version = five(a.release)
    parts = version.split('.')
    compatible = '.'.join(parts[:3]) if release_key(version) < (18,) else parts[0] + '.0.0'
    pdbs = [p.strip().upper() for p in a.pdbs.split(',') if p.strip()]
    c = sqlite3.connect(os.path.join(folder, 'database.db'))
    c.create_function('sys_context', 2, lambda ns, key: 0)
    c.create_function('con_visible', 1, lambda con: True)
    c.create_function('size_bytes', 1, size_bytes)
    with open(os.path.join(LIB, 'dictionary.sql')) as f:
        c.executescript(f.read())
    x = c.execute

    # containers
    if a.cdb:
        cons = [(1, 'CDB$ROOT'), (2, 'PDB$SEED')] + [(i, p) for i, p in enumerate(pdbs, 3)]
    else:
        cons = [(0, db_name)]
    modes = {'open': 'READ WRITE', 'restricted': 'READ WRITE', 'upgrade': 'MIGRATE'}
    given = dict(m.split('=', 1) for m in a.pdb_mode)
    for con_id, name in cons:
        mode = modes.get(a.status, 'MOUNTED')
        if con_id in (0, 1) and mode == 'MIGRATE':
            mode = 'READ WRITE'
        if con_id == 2 and mode == 'READ WRITE':
            mode = 'READ ONLY'
        mode = given.get(name, mode).upper()
        x("insert into x_containers values (?, ?, ?, ?, ?, ?, 'NORMAL', 'NO', 'NO', 'NO', null, 'NO')",
          (con_id, name, mode, 'YES' if a.status == 'restricted' and con_id > 2 else 'NO',
           zlib.crc32(('%s/%s' % (a.sid, name)).encode()), os.urandom(16).hex().upper()))
    for spec in a.app_root:
        root, members = spec.split('=', 1)
        root_id = c.execute('select con_id from x_containers where name = ?', (root.upper(),)).fetchone()[0]
        x("update x_containers set application_root = 'YES' where con_id = ?", (root_id,))
        for m in members.split(','):
            x("update x_containers set application_pdb = 'YES', application_root_con_id = ? where name = ?",
              (root_id, m.strip().upper()))

    # instance and database
    status = {'open': 'OPEN', 'restricted': 'OPEN', 'upgrade': 'OPEN MIGRATE', 'mounted': 'MOUNTED',
              'nomount': 'STARTED', 'down': 'DOWN'}[a.status]
    x("insert into x_instance values (1, ?, ?, ?, ?, datetime('now'), 'YES')",
      (a.sid, socket.gethostname(), status, 'RESTRICTED' if a.status in ('restricted', 'upgrade') else 'ALLOWED'))
    x("insert into x_database values (?, ?, ?, ?, ?, ?, 'Linux x86 64-bit', datetime('now'))",
      (zlib.crc32(a.sid.encode()), db_name, (a.unique_name or db_name).upper(), 'YES' if a.cdb else 'NO',
       a.log_mode, a.edition.upper()))
    x('insert into x_fra values (?, 0, 0)', (a.fra_used,))

    # parameters: (name, value, type, in the spfile)
    params = [('db_name', db_name, 2), ('db_unique_name', (a.unique_name or db_name).upper(), 2),
              ('compatible', compatible, 2), ('control_files', os.path.join(folder, 'control01.ctl'), 2),
              ('db_block_size', '8192', 3), ('processes', '300', 3), ('open_cursors', '300', 3),
              ('sga_target', '1536M', 6), ('pga_aggregate_target', '512M', 6), ('undo_tablespace', 'UNDOTBS1', 2),
              ('audit_file_dest', os.path.join(folder, 'adump'), 2), ('diagnostic_dest', folder, 2),
              ('db_recovery_file_dest', os.path.join(folder, 'fra'), 2), ('db_recovery_file_dest_size', '10G', 6),
              ('remote_login_passwordfile', 'EXCLUSIVE', 2), ('cluster_database', 'TRUE' if a.rac else 'FALSE', 1)]
    if a.cdb:
        params.append(('enable_pluggable_database', 'TRUE', 1))
    for p in a.param:
        name, value = p.split('=', 1)
        value = value.strip()
        kind = 1 if value.upper() in ('TRUE', 'FALSE') else 6 if size_bytes(value) is not None and not value.isdigit() \
            else 3 if value.isdigit() else 2
        params = [q for q in params if q[0] != name.lower()] + [(name.lower(), value, kind)]
    for name, value, kind in params:
        default = name == 'cluster_database' and not a.rac
        for i, v in enumerate([v.strip().strip('\'"') for v in re.findall(r"'[^']*'|\"[^\"]*\"|[^,]+", value)
                               if v.strip()] if kind == 2 else [value], 1):
            x('insert into x_parameter values (?, ?, ?, ?, ?, ?)',
              (name, i, str(size_bytes(v)) if kind == 6 else v, kind, 'TRUE' if default else 'FALSE', 'FALSE'))
            if not default:
                x("insert into x_spparameter values ('*', ?, ?, ?)", (name, i, v))
    x("insert into x_parameter values ('spfile', 1, ?, 2, 'FALSE', 'FALSE')",
      (os.path.join(folder, 'spfile%s.ora' % a.sid),))

    # per container dictionary
    pdb_tz = dict((k.upper(), int(v)) for k, v in (s.split('=', 1) for s in a.pdb_tz))
    for con_id, name in cons:
        # the one component read: its version is the release of the container's dictionary
        x("insert into x_registry values (?, 'CATPROC', 'Dictionary and its packages', ?, ?, 'VALID', datetime('now'), 'SYS')",
          (con_id, version, version))
        tz = pdb_tz.get(name, a.tz)
        x('insert into x_timezone values (?, ?, ?)', (con_id, 'timezlrg_%d.dat' % tz, tz))
        props = [('DEFAULT_PERMANENT_TABLESPACE', 'USERS'), ('DEFAULT_TEMP_TABLESPACE', 'TEMP'),
                 ('NLS_CHARACTERSET', 'AL32UTF8'), ('DBTIMEZONE', '+00:00'), ('DST_PRIMARY_TT_VERSION', str(tz)),
                 ('GLOBAL_DB_NAME', name if con_id > 1 else db_name)]
        if con_id == 1:
            props.append(('LOCAL_UNDO_ENABLED', 'FALSE' if a.no_local_undo else 'TRUE'))
        for k, v in props:
            x("insert into x_props values (?, ?, ?, '')", (con_id, k, v))
        for obj, kind in (('DBMS_STANDARD', 'PACKAGE'), ('DBMS_STANDARD', 'PACKAGE BODY'), ('DUAL', 'TABLE')):
            x("insert into x_objects values (?, 'SYS', ?, ?, 'VALID')", (con_id, obj, kind))

    ids = {name: con_id for con_id, name in cons}
    default_con = 0 if not a.cdb else 1

    def where(spec):
        parts = spec.split(':')
        con = parts.pop(0).upper() if len(parts) > 1 and '.' not in parts[0] else None
        return (ids[con] if con else default_con), parts

    for spec in a.invalid:
        con_id, parts = where(spec)
        owner, obj = parts[0].upper().split('.', 1)
        kind = parts[1] if len(parts) > 1 else ''
        x("insert into x_objects values (?, ?, ?, ?, 'INVALID')", (con_id, owner, obj, (kind or 'PACKAGE BODY').upper()))
    for spec in a.fault:
        target, line = spec.split('=', 1)
        con, _, script = target.rpartition(':')
        x('insert into x_faults values (?, ?, ?)', (ids[con.upper()] if con else default_con, script.lower(), line))
    c.commit()
    # the spfile as text, for whoever looks for the file
    with open(os.path.join(folder, 'spfile%s.ora' % a.sid), 'w') as f:
        f.write('# Stand-in spfile (text, not a real one) of %s, written by seed-db.\n' % a.sid)
        merged = {}
        for name, value in c.execute('select name, value from x_spparameter order by name, ordinal'):
            merged.setdefault(name, []).append(value)
        types = dict(c.execute('select name, max(type) from x_parameter group by name'))
        for name, vals in merged.items():
            f.write('*.%s=%s\n' % (name, ','.join(vals if types.get(name) in (1, 3, 6) else ["'%s'" % v for v in vals])))
    c.close()
    print('seeded %s (%s%s, release %s, %s) in %s' % (a.sid, 'CDB' if a.cdb else 'non-CDB',
                                                      ' with ' + ','.join(pdbs) if pdbs else '', version, status, folder))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
