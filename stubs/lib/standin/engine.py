"""Stand-in database engine (not a real database server): the state behind the stand-in client.

One SQLite file per SID, <data folder>/<SID>/database.db, holds the instance state and the
dictionary (dictionary.sql); the data folder is $STANDIN_DATA, else stubs/data. A Session is one
connection of the stand-in client. It keeps the container, "_oracle_script" and the bind
variables, changes the state tables for startup, shutdown, alter database / pluggable database /
system / session, restore points and create spfile, and runs every other statement in
SQLite after rewriting the dialect's forms the program's SQL uses (sys. prefixes, || with nulls,
nvl, listagg, MINUS, rownum ...).
"""
import datetime
import glob
import os
import re
import sqlite3

LIB = os.path.dirname(os.path.abspath(__file__))


def data_dir():
    return os.path.abspath(os.environ.get('STANDIN_DATA') or os.path.join(LIB, '..', '..', 'data'))


def sid_dir(sid, data=None):
    return os.path.join(data or data_dir(), sid)


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


_MESSAGES = {}


def entry(code):
    """[text, cause, action] of a code in errors.txt, or None."""
    if not _MESSAGES:
        with open(os.path.join(LIB, 'errors.txt')) as f:
            for line in f:
                if line.strip() and not line.startswith('#'):
                    parts = line.rstrip('\n').split('|')
                    _MESSAGES[parts[0]] = parts[1:]
    return _MESSAGES.get(code)


def message(code, *args):
    text = (entry(code) or ['no text for this message'])[0]
    return text % args if args and '%s' in text else text.replace('%s', '')


class DbError(Exception):
    """An error the client prints as "CODE: text" lines; before: lines printed ahead of it."""

    def __init__(self, code, *args, more=(), before=(), text=None):
        super().__init__(code)
        self.code, self.args_, self.text = code, args, text
        self.more, self.before = list(more), list(before)

    def lines(self):
        return [self.text or '%s: %s' % (self.code, message(self.code, *self.args_))] + \
               [l for e in self.more for l in e.lines()]

    def sqlcode(self):
        n = int(self.code[4:])
        return 100 if n == 1403 else -n


class Result:
    def __init__(self, columns=None, rows=None, messages=(), feedback=None):
        self.columns, self.rows, self.messages, self.feedback = columns, rows, list(messages), feedback


class Home:
    """A stand-in home: standin-home.txt gives its release; oracore/zoneinfo its time zone files."""

    def __init__(self, path):
        self.path = os.path.abspath(path)
        self.props = {}
        with open(os.path.join(self.path, 'standin-home.txt')) as f:
            for line in f:
                if '=' in line and not line.startswith('#'):
                    k, v = line.strip().split('=', 1)
                    self.props[k] = v
        self.release = self.props['release']
        self.version_full = self.props['version_full']

    def tz_latest(self):
        found = [int(m.group(1)) for p in glob.glob(os.path.join(self.path, 'oracore', 'zoneinfo', 'timez*_*.dat'))
                 for m in [re.search(r'_(\d+)\.dat$', p)] if m]
        return max(found) if found else None

    def admin(self, name):
        return os.path.join(self.path, 'rdbms', 'admin', name)


def release_key(v):
    return tuple(int(x) for x in (str(v).split('.') + ['0'] * 5)[:5] if x.isdigit())


def size_bytes(v):
    if v is None:
        return None
    m = re.match(r'^\s*(\d+)\s*([KMGTkmgt]?)\s*$', str(v))
    if not m:
        return None
    return int(m.group(1)) * 1024 ** ' KMGT'.index((m.group(2) or ' ').upper())


def fmt(v):
    """A value as the client prints it: numbers the way the database prints them, null as ''."""
    if v is None:
        return ''
    if isinstance(v, float):
        if v == int(v) and abs(v) < 1e15:
            return str(int(v))
        s = '%.15g' % v
        return s.replace('0.', '.', 1) if s.startswith(('0.', '-0.')) else s
    return str(v)


def norm_num(v):
    if isinstance(v, float):
        r = round(v, 9)
        return int(r) if r == int(r) and abs(r) < 1e15 else v
    return v


# ---------------------------------------------------------------- SQL rewriting
TOKEN = re.compile(r"""
 (?P<ws>\s+|--[^\n]*|/\*.*?\*/)
|(?P<str>[nN]?'(?:[^']|'')*')
|(?P<qid>"(?:[^"]|"")*")
|(?P<num>\d+(?:\.\d+)?(?:[eE][-+]?\d+)?|\.\d+)
|(?P<bind>:[A-Za-z_][\w$#]*)
|(?P<id>[A-Za-z_][\w$#]*(?:\.[A-Za-z_][\w$#]*)*)
|(?P<op>\|\||<=|>=|<>|!=|:=|=>|\.\.|[^\s])
""", re.S | re.X)

KEYWORDS = set('''select from where and or not in is like between exists as on join left right
inner outer full cross group by order having union all except minus intersect distinct case when then
else end into values set with asc desc limit escape'''.split())
STARTED_VIEWS = {'dual', 'v$instance', 'gv$instance', 'v$parameter', 'v$parameter2', 'gv$parameter',
                 'v$spparameter', 'v$version', 'v$process', 'v$session',
                 'v$asm_diskgroup', 'v$asm_quotagroup', 'v$asm_filegroup'}
MOUNTED_VIEWS = {'v$database', 'v$pdbs', 'v$containers', 'v$recovery_file_dest', 'v$timezone_file',
                 'v$restore_point'}
PACKAGE_FUNCS = {'dbms_registry.nothing_script': 'nothing_script()'}
ARITH = {'+', '-', '*', '/'}


def tokenize(sql):
    return [(m.lastgroup, m.group()) for m in TOKEN.finditer(sql) if m.lastgroup != 'ws']


def group(tokens):
    """Nests tokens by parentheses: a group is a list starting with '(' and ending with ')'."""
    stack = [[]]
    for t in tokens:
        if t == ('op', '('):
            stack.append([t])
        elif t == ('op', ')') and len(stack) > 1:
            g = stack.pop()
            g.append(t)
            stack[-1].append(g)
        else:
            stack[-1].append(t)
    while len(stack) > 1:
        g = stack.pop()
        stack[-1].extend(g)
    return stack[0]


def flatten(level):
    out = []
    for t in level:
        out.append(flatten(t) if isinstance(t, list) else '* 1.0 /' if t == ('op', '/') else t[1])
    return ' '.join(out)


def _is(t, kind=None, text=None):
    if isinstance(t, list):
        return kind == 'group'
    return (kind is None or t[0] == kind) and (text is None or t[1].lower() == text)


def _atom_end(level, i):
    """Index after the operand starting at i (an atom, optionally joined by + - * /)."""
    n = len(level)
    while True:
        if i < n and (_is(level[i], 'op', '-') or _is(level[i], 'op', '+')):
            i += 1
        if i >= n:
            return i
        t = level[i]
        if isinstance(t, list) or t[0] in ('str', 'num', 'bind', 'qid'):
            i += 1
        elif t[0] == 'id' and t[1].lower() == 'case':
            depth = 0
            while i < n:
                if _is(level[i], 'id', 'case'):
                    depth += 1
                elif _is(level[i], 'id', 'end'):
                    depth -= 1
                    if depth == 0:
                        break
                i += 1
            i += 1
        elif t[0] == 'id' and t[1].lower() not in KEYWORDS:
            i += 1
            if i < n and isinstance(level[i], list):
                i += 1
        else:
            return i
        if i < n and not isinstance(level[i], list) and level[i][0] == 'op' and level[i][1] in ARITH:
            i += 1
            continue
        return i


def _ends_operand(t):
    return isinstance(t, list) or t[0] in ('str', 'num', 'bind', 'qid') or \
        (t[0] == 'id' and (t[1].lower() not in KEYWORDS or t[1].lower() == 'end'))


def _atom_start(level, j):
    """Index where the operand ending at j (inclusive) starts."""
    while True:
        t = level[j]
        if isinstance(t, list):
            if j > 0 and _is(level[j - 1], 'id') and level[j - 1][1].lower() not in KEYWORDS:
                j -= 1
        elif t[0] == 'id' and t[1].lower() == 'end':
            depth = 0
            while j > 0:
                if _is(level[j], 'id', 'end'):
                    depth += 1
                elif _is(level[j], 'id', 'case'):
                    depth -= 1
                    if depth == 0:
                        break
                j -= 1
        if j >= 2 and not isinstance(level[j - 1], list) and level[j - 1][0] == 'op' \
                and level[j - 1][1] in ARITH and _ends_operand(level[j - 2]):
            j -= 2
            continue
        if j >= 1 and (_is(level[j - 1], 'op', '-') or _is(level[j - 1], 'op', '+')) and \
                (j == 1 or not _ends_operand(level[j - 2])):
            j -= 1
        return j


def fix_level(level):
    level = [fix_level(t) if isinstance(t, list) else t for t in level]
    # listagg(x, sep) within group (order by ...)  ->  group_concat(x, sep)
    i = 0
    while i < len(level):
        if _is(level[i], 'id', 'listagg') and i + 4 < len(level) and _is(level[i + 2], 'id', 'within') \
                and _is(level[i + 3], 'id', 'group') and isinstance(level[i + 4], list):
            level[i:i + 5] = [('id', 'group_concat'), level[i + 1]]
        i += 1
    # where/and rownum <= N  ->  limit N at the end of this level
    for i in range(len(level) - 3):
        if _is(level[i + 1], 'id', 'rownum') and not isinstance(level[i + 2], list) \
                and level[i + 2][1] in ('<=', '<', '=') and _is(level[i + 3], 'num'):
            n = int(level[i + 3][1]) - (1 if level[i + 2][1] == '<' else 0)
            if _is(level[i], 'id', 'where') and i + 4 < len(level) and _is(level[i + 4], 'id', 'and'):
                del level[i + 1:i + 5]
            elif _is(level[i], 'id', 'where') or _is(level[i], 'id', 'and'):
                del level[i:i + 4]
            else:
                break
            end = len(level) - (1 if level and _is(level[-1], 'op', ')') else 0)
            level[end:end] = [('id', 'limit'), ('num', str(n))]
            break
    # create table x as (select ...)  ->  create table x as select ...
    if len(level) > 4 and _is(level[0], 'id', 'create') and _is(level[-2], 'id', 'as') and isinstance(level[-1], list):
        level[-1:] = level[-1][1:-1]
    # a || b || c  ->  ora_concat(a, b, c): nulls count as '' as in the database
    i = 0
    while i < len(level):
        if not _is(level[i], 'op', '||') or i == 0:
            i += 1
            continue
        start = _atom_start(level, i - 1)
        parts, pos = [level[start:i]], i
        while pos < len(level) and _is(level[pos], 'op', '||'):
            end = _atom_end(level, pos + 1)
            parts.append(level[pos + 1:end])
            pos = end
        call = [('op', '(')]
        for k, p in enumerate(parts):
            if k:
                call.append(('op', ','))
            call.extend(p)
        call.append(('op', ')'))
        level[start:pos] = [('id', 'ora_concat'), call]
        i = start + 2
    return level


# ---------------------------------------------------------------- pfiles
def parse_pfile(text):
    """[(sid, name, [values])] of a parameter file's name=value lines."""
    out = []
    for raw in text.splitlines():
        line, q = '', False
        for ch in raw:
            if ch == "'" or ch == '"':
                q = not q
            if ch == '#' and not q:
                break
            line += ch
        if '=' not in line:
            continue
        name, value = line.split('=', 1)
        name = name.strip()
        sid = '*'
        if '.' in name:
            sid, name = name.split('.', 1)
        values = [v.strip().strip('\'"') for v in re.findall(r"'[^']*'|\"[^\"]*\"|[^,]+", value) if v.strip()]
        out.append((sid.strip(), name.strip().lower(), values))
    return out


def pfile_value(values, ptype):
    if ptype in (1, 3, 6) or (ptype is None and all(re.match(r'^(\d+[KMGT]?|TRUE|FALSE)$', v, re.I) for v in values)):
        return ','.join(values)
    return ','.join("'%s'" % v for v in values)


# ---------------------------------------------------------------- session
class Session:
    def __init__(self, home, sid):
        self.home, self.sid = home, sid
        self.path = os.path.join(sid_dir(sid), 'database.db')
        self.oracle_script = False
        self.binds = {}
        self.conn, self.cdb = None, False
        self.con_id, self.con_name = 0, None
        if os.path.exists(self.path):
            self.conn = sqlite3.connect(self.path, timeout=60, isolation_level=None)
            self._functions()
            self.cdb = self.one('select cdb from x_database') == 'YES'
            self.con_id = 1 if self.cdb else 0
            self.con_name = self.one('select name from x_containers where con_id = ?', (self.con_id,))

    # -- helpers
    def one(self, sql, args=()):
        row = self.conn.execute(sql, args).fetchone()
        return row[0] if row else None

    def q(self, sql, args=()):
        return self.conn.execute(sql, args).fetchall()

    def x(self, sql, args=()):
        self.conn.execute(sql, args)

    def status(self):
        return self.one('select status from x_instance') if self.conn else 'DOWN'

    def root_con(self):
        return 1 if self.cdb else 0

    def con_mode(self, con_id=None):
        return self.one('select open_mode from x_containers where con_id = ?',
                        (self.con_id if con_id is None else con_id,))

    def release(self):
        return self.one("select version from x_registry where con_id = ? and comp_id = 'CATPROC'", (self.root_con(),))

    def _functions(self):
        c = self.conn

        def sys_context(ns, key):
            key = (key or '').upper()
            return self.con_id if key == 'CON_ID' else self.con_name if key == 'CON_NAME' else None

        funcs = {
            'sys_context': (2, sys_context),
            'con_visible': (1, lambda c_: self.con_id in (0, 1) or c_ == self.con_id),
            'size_bytes': (1, size_bytes),
            'nvl': (2, lambda a, b: b if a is None or a == '' else a),
            'chr': (1, lambda n: chr(int(n))),
            'ora_concat': (-1, lambda *a: ''.join(fmt(v) for v in a)),
            'nothing_script': (0, lambda: self.home.admin('nothing.sql')),
            'home_release': (0, lambda: self.home.release),
            'home_version_full': (0, lambda: self.home.version_full),
            'home_tz_latest': (0, lambda: self.home.tz_latest()),
        }
        for name, (n, f) in funcs.items():
            c.create_function(name, n, f)

    # -- rewriting
    def user_tables(self):
        return {r[0] for r in self.q("select name from sqlite_master where type = 'table' and name like ?",
                                     ('%d:%%' % self.con_id,))}

    def storage_name(self, ident):
        owner, name = ident.split('.', 1) if '.' in ident else ('SYS', ident)
        return '%d:%s.%s' % (self.con_id, owner.upper(), name.upper())

    def translate(self, sql, resolve=None):
        """(sqlite text, params, level the statement needs, user tables it names)."""
        tokens = tokenize(sql)
        mine, out, params, level, used = self.user_tables(), [], {}, 0, set()
        for i, (kind, text) in enumerate(tokens):
            if kind == 'id':
                low = text.lower()
                if low.startswith('sys.'):
                    text, low = text[4:], low[4:]
                if resolve is not None:
                    found, value = resolve(low)
                    if found:
                        name = '__v%d' % len(params)
                        params[name] = value
                        out.append(('bind', ':' + name))
                        continue
                creating = i >= 2 and tokens[i - 1][1].lower() == 'table' and tokens[i - 2][1].lower() in ('create', 'temporary')
                if low == 'sysdate':
                    text = "datetime('now')"
                elif low == 'minus':
                    text = 'except'
                elif low in PACKAGE_FUNCS:
                    text = PACKAGE_FUNCS[low]
                elif creating or self.storage_name(low) in mine:
                    text = '"%s"' % self.storage_name(low)
                    used.add(text)
                    level = 3
                elif low in STARTED_VIEWS:
                    level = max(level, 1)
                elif low in MOUNTED_VIEWS:
                    level = max(level, 2)
                elif low.startswith(('dba_', 'cdb_', 'all_', 'x_')) or low == 'database_properties':
                    level = 3
            elif kind == 'bind':
                name = text[1:].lower()
                found, value = resolve(':' + name) if resolve else (False, None)
                params[name] = value if found else self.binds.get(name)
                text = ':' + name
            out.append((kind, text))
        return flatten(fix_level(group(out))), params, level, used

    # -- checks
    def need(self, level, writes=False):
        st = self.status()
        if st == 'DOWN':
            raise DbError('ORA-01034', more=[DbError('ORA-27101')])
        if level >= 2 and st == 'STARTED':
            raise DbError('ORA-01507')
        mode = self.con_mode()
        if level >= 3 and (st == 'MOUNTED' or mode == 'MOUNTED'):
            raise DbError('ORA-01219')
        if writes and mode == 'READ ONLY':
            raise DbError('ORA-16000')

    # -- statements
    COMMANDS = [
        (r'startup\b(.*)', 'startup'),
        (r'shutdown\b\s*(\w*)', 'shutdown'),
        (r'alter\s+session\s+set\s+(.*)', 'alter_session'),
        (r'alter\s+pluggable\s+database\b(.*)', 'alter_pdb'),
        (r'alter\s+database\b(.*)', 'alter_database'),
        (r'alter\s+system\b(.*)', 'alter_system'),
        (r'create\s+restore\s+point\s+(\S+)\s+guarantee\s+flashback\s+database', 'create_rp'),
        (r'drop\s+restore\s+point\s+(\S+)', 'drop_rp'),
        (r"create\s+spfile\s+from\s+pfile\s*=\s*'([^']*)'", 'create_spfile'),
        (r'create\s+pluggable\s+database\s+(.*)', 'create_pdb'),
        (r'commit', 'commit'),
    ]

    def execute(self, stmt):
        s = stmt.strip().rstrip(';').strip()
        norm = ' '.join(s.split())
        for pattern, name in self.COMMANDS:
            m = re.match(pattern + r'$', norm, re.I | re.S)
            if m:
                if name not in ('startup', 'shutdown', 'create_spfile') and self.status() == 'DOWN':
                    raise DbError('ORA-01034', more=[DbError('ORA-27101')])
                return getattr(self, name)(*m.groups())
        if norm.split(' ', 1)[0].lower() not in ('select', 'with', 'insert', 'update', 'delete') and \
                not re.match(r'(create|drop)\s+table\b', norm, re.I):
            raise DbError('ORA-00900')
        return self.sql(s)

    def sql(self, s, resolve=None):
        if not self.conn:
            raise DbError('ORA-01034', more=[DbError('ORA-27101')])
        text, params, level, used = self.translate(s, resolve)
        first = s.split(None, 1)[0].lower() if s.split() else ''
        writes = first in ('insert', 'update', 'delete', 'create', 'drop', 'truncate', 'merge', 'alter')
        self.need(level, writes)
        try:
            cur = self.conn.execute(text, params)
            if cur.description:
                return Result([d[0] for d in cur.description], cur.fetchall())
        except sqlite3.Error as e:
            raise self.sql_error(str(e))
        done = {'insert': 'created', 'update': 'updated', 'delete': 'deleted', 'merge': 'merged'}.get(first)
        return Result(feedback='%d %s %s.' % (cur.rowcount, 'row' if cur.rowcount == 1 else 'rows', done) if done else
                      {'create': 'Table created.', 'drop': 'Table dropped.'}.get(first))

    @staticmethod
    def sql_error(msg):
        m = re.match(r'no such (table|column|function): (.*)', msg)
        if m and m.group(1) == 'table':
            return DbError('ORA-00942')
        if m:
            return DbError('ORA-00904', '"%s"' % m.group(2).upper())
        if 'already exists' in msg:
            return DbError('ORA-00955')
        if 'syntax error' in msg or 'incomplete input' in msg:
            return DbError('ORA-00933')
        return DbError('ORA-00604', msg)

    def commit(self):
        # every statement is committed as it runs (the connection autocommits)
        return Result(feedback='Commit complete.')

    # -- instance life
    def _set_all(self, mode, restricted='NO'):
        self.x('update x_containers set open_mode = ?, restricted = ?', (mode, restricted))

    def _down(self):
        self.x("update x_instance set status = 'DOWN', logins = 'ALLOWED'")
        self._set_all('MOUNTED')

    def startup(self, args):
        words = args.lower().split()
        pm = re.search(r"pfile\s*=\s*(?:'([^']*)'|\"([^\"]*)\"|(\S+))", args, re.I)
        pfile = next((g for g in pm.groups() if g), None) if pm else None
        if not self.conn:
            raise DbError('LRM-00109', pfile or os.path.join(self.home.path, 'dbs', 'init%s.ora' % self.sid),
                          more=[DbError('ORA-01078')])
        if self.status() != 'DOWN':
            raise DbError('ORA-01081')
        if pfile and not os.path.isfile(pfile):
            raise DbError('LRM-00109', pfile, more=[DbError('ORA-01078')])
        self.x('begin immediate')
        try:
            use_spfile = True
            if pfile:
                with open(pfile) as f:
                    entries = parse_pfile(f.read())
                use_spfile = any(n == 'spfile' for s, n, v in entries)
            if use_spfile:
                merged = {}
                for s, n, v in self.q('select sid, name, value from x_spparameter order by name, ordinal'):
                    merged.setdefault((s, n), []).append(v)
                entries = [(s, n, v) for (s, n), v in merged.items()]
            for s, n, values in entries:
                if s in ('*', self.sid) and n != 'spfile':
                    self.set_memory(n, values)
            self.set_memory('spfile', [self.spfile_path() if use_spfile else ''])
            upgrade = 'upgrade' in words
            self.x("update x_instance set status = 'STARTED', logins = ?, startup_time = ?, spfile_in_use = ?",
                   ('RESTRICTED' if 'restrict' in words or upgrade else 'ALLOWED', now(), 'YES' if use_spfile else 'NO'))
            self.x('commit')
        except BaseException:
            self.x('rollback')
            raise
        self.x("update x_instance set status = 'MOUNTED'")
        self._set_all('MOUNTED')
        msgs = ['Instance started.', 'Database mounted.']
        if 'mount' in words:
            return Result(messages=msgs)
        self._open(upgrade, False, msgs)
        return Result(messages=msgs + ['Database opened.'])

    def _open(self, upgrade, read_only, before=()):
        db, home = release_key(self.release()), release_key(self.home.release)
        if db > home or (home > db and not upgrade):
            self._down()
            cause = DbError('ORA-00201', self.release()) if db > home else DbError('ORA-39700')
            raise DbError('ORA-01092', more=[DbError('ORA-00704'), cause], before=before)
        self.x('update x_instance set status = ?', ('OPEN MIGRATE' if upgrade else 'OPEN',))
        self.x('update x_containers set open_mode = ? where con_id in (0, 1)', ('READ ONLY' if read_only else 'READ WRITE',))
        self.x('update x_containers set open_mode = ? where con_id = 2', ('MIGRATE' if upgrade else 'READ ONLY',))

    def shutdown(self, mode):
        mode = (mode or 'normal').lower()
        if self.con_id > 1:
            self.x("update x_containers set open_mode = 'MOUNTED', restricted = 'NO' where con_id = ?", (self.con_id,))
            return Result(messages=['Pluggable Database closed.'])
        st = self.status()
        if st == 'DOWN':
            if mode == 'abort':
                return Result(messages=['Instance shut down.'])
            raise DbError('ORA-01034', more=[DbError('ORA-27101')])
        msgs = []
        if mode != 'abort' and st.startswith('OPEN'):
            msgs.append('Database closed.')
        if mode != 'abort' and st != 'STARTED':
            msgs.append('Database dismounted.')
        self._down()
        return Result(messages=msgs + ['Instance shut down.'])

    def alter_session(self, rest):
        m = re.match(r'container\s*=\s*("(?:[^"]|"")*"|\S+)', rest, re.I)
        if m:
            self.switch(m.group(1))
        else:
            m = re.match(r'"?_oracle_script"?\s*=\s*(\w+)', rest, re.I)
            if not m:
                raise DbError('ORA-02248')
            self.oracle_script = m.group(1).lower() == 'true'
        return Result(feedback='Session altered.')

    def switch(self, name):
        name = name[1:-1].replace('""', '"') if name.startswith('"') else name
        if not self.cdb:
            raise DbError('ORA-65090')
        st = self.status()
        if st == 'STARTED':
            raise DbError('ORA-01507')
        row = self.conn.execute('select con_id, name from x_containers where upper(name) = upper(?)', (name,)).fetchone()
        if not row:
            raise DbError('ORA-65011', name.upper())
        self.con_id, self.con_name = row

    def container(self, name):
        name = name[1:-1].replace('""', '"') if name.startswith('"') else name
        row = self.conn.execute('select con_id, name, open_mode from x_containers where upper(name) = upper(?)',
                                (name,)).fetchone()
        if not row or (row[0] < 2 and self.cdb):
            raise DbError('ORA-65011', name.upper())
        return row

    def alter_pdb(self, rest):
        if not self.cdb:
            raise DbError('ORA-65090')
        if not self.status().startswith('OPEN'):
            raise DbError('ORA-01109')
        toks = re.findall(r'"(?:[^"]|"")*"|[^\s,()]+|\(|\)', rest)
        low = [t.lower() for t in toks]
        ops = ('open', 'close')
        if low and low[0] == 'all':
            k = 1
            targets = self.q('select con_id, name, open_mode from x_containers where con_id > 2 order by con_id')
            explicit = False
        elif low and low[0] in ops:
            if self.con_id < 2:
                raise DbError('ORA-65046')
            k, targets, explicit = 0, [self.container(self.con_name)], True
        else:
            k = next((i for i, t in enumerate(low) if t in ops), len(low))
            targets, explicit = [self.container(t) for t in toks[:k]], True
        op, opts = (low[k] if k < len(low) else ''), ' '.join(low[k + 1:])
        if op not in ops:
            raise DbError('ORA-00900')
        for con_id, name, mode in targets:
            if con_id == 2 and not self.oracle_script:
                raise DbError('ORA-65017')
            if op == 'open':
                if mode != 'MOUNTED':
                    if explicit:
                        raise DbError('ORA-65019', name)
                    continue
                new = 'READ ONLY' if 'read only' in opts or (con_id == 2 and 'write' not in opts and 'upgrade' not in opts) \
                    else 'MIGRATE' if 'upgrade' in opts else 'READ WRITE'
                self.x('update x_containers set open_mode = ?, restricted = ? where con_id = ?',
                       (new, 'YES' if 'restricted' in opts else 'NO', con_id))
            elif op == 'close':
                if mode == 'MOUNTED' and explicit and 'force' not in opts:
                    raise DbError('ORA-65020', name)
                self.x("update x_containers set open_mode = 'MOUNTED', restricted = 'NO' where con_id = ?", (con_id,))
        return Result(feedback='Pluggable database altered.')

    def alter_database(self, rest):
        r = ' '.join(rest.lower().split())
        st = self.status()
        if r in ('open', 'open read write', 'open read only'):
            if st == 'STARTED':
                raise DbError('ORA-01507')
            if st.startswith('OPEN'):
                raise DbError('ORA-01531')
            self._open(False, r.endswith('only'))
        elif r in ('local undo on', 'local undo off'):
            if not self.cdb:
                raise DbError('ORA-65090')
            if st != 'OPEN MIGRATE':
                raise DbError('ORA-65192')
            self.x("update x_props set property_value = ? where con_id = 1 and property_name = 'LOCAL_UNDO_ENABLED'",
                   ('TRUE' if r.endswith('on') else 'FALSE',))
        else:
            raise DbError('ORA-00900')
        return Result(feedback='Database altered.')

    # -- parameters
    def spfile_path(self):
        return os.path.join(sid_dir(self.sid), 'spfile%s.ora' % self.sid)

    def param_type(self, name, values):
        t = self.one('select max(type) from x_parameter where name = ?', (name,))
        if t:
            return t
        v = ','.join(values)
        return 1 if v.upper() in ('TRUE', 'FALSE') else 6 if re.match(r'^\d+[KMGT]$', v, re.I) else 3 if v.isdigit() else 2

    def set_memory(self, name, values):
        t = self.param_type(name, values)
        if t == 6:
            values = [str(size_bytes(v) or v) for v in values]
        self.x('delete from x_parameter where name = ?', (name,))
        for i, v in enumerate(values, 1):
            self.x("insert into x_parameter values (?, ?, ?, ?, 'FALSE', 'MODIFIED')", (name, i, v, t))

    def set_spfile(self, sid, name, values):
        self.x('delete from x_spparameter where name = ? and sid = ?', (name, sid))
        for i, v in enumerate(values, 1):
            self.x('insert into x_spparameter values (?, ?, ?, ?)', (sid, name, i, v))

    def write_spfile(self):
        lines = ['# Stand-in spfile (text, not a real one) of %s, written by the stand-in database.' % self.sid]
        rows = self.q('select sid, name, value from x_spparameter order by name, sid, ordinal')
        merged = {}
        for s, n, v in rows:
            merged.setdefault((s, n), []).append(v)
        for (s, n), vals in merged.items():
            lines.append('%s.%s=%s' % (s, n, pfile_value(vals, self.param_type(n, vals))))
        with open(self.spfile_path(), 'w') as f:
            f.write('\n'.join(lines) + '\n')

    def alter_system(self, rest):
        """alter system set name = value: in memory, and in the spfile when the instance uses one."""
        m = re.match(r'\s*set\s+("[^"]+"|[\w$#]+)\s*=\s*(.*)$', rest, re.I | re.S)
        if not m:
            raise DbError('ORA-00900')
        name = m.group(1).strip('"').lower()
        values = [v.strip().strip('\'"') for v in re.findall(r"'[^']*'|\"[^\"]*\"|[^,]+", m.group(2)) if v.strip()]
        self.set_memory(name, values)
        if self.one('select spfile_in_use from x_instance') == 'YES':
            self.set_spfile('*', name, values)
            self.write_spfile()
        return Result(feedback='System altered.')

    def create_spfile(self, path):
        if not self.conn:
            raise DbError('ORA-01034', more=[DbError('ORA-27101')])
        if not os.path.isfile(path):
            raise DbError('ORA-01078', more=[DbError('LRM-00109', path)])
        with open(path) as f:
            entries = parse_pfile(f.read())
        self.x('begin immediate')
        self.x('delete from x_spparameter')
        for s, n, vals in entries:
            self.set_spfile(s, n, vals)
        self.x('commit')
        self.write_spfile()
        return Result(feedback='File created.')

    # -- restore points
    def create_rp(self, name):
        name = name.strip('"').upper()
        self.need(2)
        if self.one('select count(*) from x_restore_point where name = ?', (name,)):
            raise DbError('ORA-38778', name)
        if self.one('select log_mode from x_database') != 'ARCHIVELOG':
            raise DbError('ORA-38784', name, more=[DbError('ORA-38785')])
        scn = (self.one('select max(scn) from x_restore_point') or 1000000) + 1000
        self.x("insert into x_restore_point values (?, ?, ?, 'YES')", (name, scn, now()))
        return Result(feedback='Restore point created.')

    def drop_rp(self, name):
        name = name.strip('"').upper()
        if not self.one('select count(*) from x_restore_point where name = ?', (name,)):
            raise DbError('ORA-38780', name)
        self.x('delete from x_restore_point where name = ?', (name,))
        return Result(feedback='Restore point dropped.')

    # -- pluggable databases
    def describe(self, path):
        self.need(3)
        with open(path, 'w') as f:
            f.write('<?xml version="1.0"?>\n<!-- stand-in description of a database to plug in -->\n'
                    '<PDB>\n  <standin sid="%s" data="%s" con_id="%d"/>\n</PDB>\n' % (self.sid, data_dir(), self.con_id))

    def create_pdb(self, rest):
        if not self.cdb:
            raise DbError('ORA-65090')
        self.need(3, True)
        m = re.match(r'("(?:[^"]|"")*"|[\w$#]+).*?\busing\s+\'([^\']*)\'', rest, re.I)
        if not m:
            raise DbError('ORA-00933')
        name = m.group(1)[1:-1] if m.group(1).startswith('"') else m.group(1).upper()
        if self.one('select count(*) from x_containers where upper(name) = upper(?)', (name,)):
            raise DbError('ORA-65012', name)
        try:
            with open(m.group(2)) as f:
                src = re.search(r'<standin sid="([^"]*)" data="([^"]*)" con_id="(\d+)"', f.read())
        except OSError:
            src = None
        if not src or not os.path.exists(os.path.join(src.group(2), src.group(1), 'database.db')):
            raise DbError('ORA-65026', m.group(2))
        # COPY with file_name_convert pairs: the data file (the database file) must hold a pattern
        conv = re.search(r'file_name_convert\s*=\s*\((.*?)\)', rest, re.I)
        dbf = os.path.join(src.group(2), src.group(1), 'database.db')
        if conv and not any(p in dbf for p in re.findall(r"'([^']*)'", conv.group(1))[0::2]):
            raise DbError('ORA-65005', dbf)
        con = self.one('select max(con_id) from x_containers') + 1
        self.x('attach database ? as src', (os.path.join(src.group(2), src.group(1), 'database.db'),))
        try:
            self.x('begin immediate')
            self.x("insert into x_containers select ?, ?, 'MOUNTED', 'NO', dbid, hex(randomblob(16)), 'NEW', "
                   "'NO', 'NO', 'NO', null, 'NO' from src.x_database", (con, name))
            for t in ('x_registry', 'x_objects', 'x_timezone', 'x_props', 'x_sqlpatch', 'x_faults'):
                cols = [r[1] for r in self.q('pragma table_info(%s)' % t)][1:]
                self.x('insert into %s select ?, %s from src.%s where con_id = ?' % (t, ','.join(cols), t), (con, int(src.group(3))))
            self.x("delete from x_props where con_id = ? and property_name = 'LOCAL_UNDO_ENABLED'", (con,))
            self.x('commit')
        finally:
            self.x('detach database src')
        return Result(feedback='Pluggable database created.')
