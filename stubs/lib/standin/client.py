"""Stand-in SQL client (not a real one): bin/sqlplus of the stand-in homes.

    sqlplus [-s|-silent] [-l] [-v] [/ | user/pwd[@sid] | /nolog] [as sysdba] [@script args...]

The database is the one of ORACLE_SID in the data folder; a connect string user/pwd@NAME (or
@//host/NAME) names a database's SID, or else a container of ORACLE_SID's CDB.
Reads its session line by line from stdin and prints every output line at once: no headings or
feedback, one row a line with the column values separated by single spaces, prompt text as its
own line, errors as "ORA-nnnnn: text". Knows the client commands the program and the home
scripts use (set, prompt, rem, define, variable, column new_value/noprint, @/@@/start, exec,
whenever sqlerror, connect, show, startup, shutdown, exit); everything else goes to the engine.
"""
import os
import re
import sys

from engine import DbError, Session, fmt, message, sid_dir
from plsql import Runner

SQL_START = {'select', 'with', 'insert', 'update', 'delete', 'merge', 'create', 'drop', 'alter', 'grant',
             'revoke', 'truncate', 'comment', 'rename', 'lock', 'commit', 'rollback', 'savepoint', 'purge',
             'flashback', 'analyze', 'audit', 'noaudit', 'explain', 'call', '('}
QUIET = {'spool', 'spo', 'timing', 'timi', 'ttitle', 'tti', 'btitle', 'bti', 'break', 'bre', 'compute', 'comp',
         'clear', 'cl', 'pause', 'pau', 'host', 'ho', '!', '$', 'desc', 'describe', 'accept', 'acc', 'store',
         'archive', 'recover', 'password', 'save', 'get', 'edit', 'ed', 'list', 'l', 'help', 'attribute',
         'repheader', 'repfooter', 'copy', 'append', 'change', 'input', 'del', 'xquery', 'oradebug'}
ABBREV = {'pro': 'prompt', 'prom': 'prompt', 'promp': 'prompt', 'rem': 'remark', 'var': 'variable',
          'vari': 'variable', 'col': 'column', 'colu': 'column', 'def': 'define', 'defi': 'define',
          'undef': 'undefine', 'conn': 'connect', 'sta': 'start', 'sho': 'show', 'exec': 'execute',
          'quit': 'exit', 'whenever': 'whenever', 'startup': 'startup', 'shutdown': 'shutdown', 'set': 'set',
          'prompt': 'prompt', 'remark': 'remark', 'variable': 'variable', 'column': 'column', 'define': 'define',
          'undefine': 'undefine', 'connect': 'connect', 'start': 'start', 'show': 'show', 'execute': 'execute',
          'exit': 'exit', 'print': 'print', 'pri': 'print'}


class Source:
    def __init__(self, lines=None, directory=None):
        self.lines, self.directory, self.pos = lines, directory, 0

    def next(self):
        if self.lines is None:
            line = sys.stdin.readline()
            return None if line == '' else line.rstrip('\n').rstrip('\r')
        if self.pos >= len(self.lines):
            return None
        self.pos += 1
        return self.lines[self.pos - 1]


class Client:
    def __init__(self, home, silent):
        self.home, self.silent = home, silent
        self.echo = self.serveroutput = False
        self.feedback = True
        self.define_char = '&'
        self.defines, self.columns = {}, {}
        self.exit_on_error = None
        self.sess = None
        self.buffer, self.mode, self.last = [], None, None
        self.sources = []

    @staticmethod
    def out(line=''):
        sys.stdout.write(line + '\n')
        sys.stdout.flush()

    # -- session
    def connect(self, conn):
        alias = conn.split('@', 1)[1].rstrip('/').split('/')[-1] if '@' in conn else None
        sid = alias if alias and os.path.isdir(sid_dir(alias)) else os.environ.get('ORACLE_SID')
        if not sid:
            self.sess = None
            self.out('ERROR:')
            self.out('ORA-12162: ' + message('ORA-12162'))
            return
        self.sess = Session(self.home, sid)
        if alias and alias != sid and self.sess.status() != 'DOWN':
            try:
                self.sess.switch(alias)
            except DbError as e:
                self.error(e)
        if not self.silent:
            if self.sess.status() == 'DOWN':
                self.out('Connected to an idle instance.')
            else:
                self.out('Connected to:')
                self.out('Stand-in database %s - %s' % (self.sess.release(), self.sess.one('select edition from x_database')))
            self.out()

    def main(self, argv):
        args = ' '.join(argv).split()
        if any(a in ('-v', '-V', '-version') for a in args):
            self.out('Stand-in SQL client: Release %s - Production' % self.home.release)
            self.out('Version %s' % self.home.version_full)
            return 0
        script = next((i for i, a in enumerate(args) if a.startswith('@')), len(args))
        words = [a for a in args[:script] if not a.startswith('-')]
        if not self.silent:
            self.out()
            self.out('Stand-in SQL client: Release %s - Production' % self.home.release)
            self.out()
        conn = words[0] if words else '/'
        if conn.lower() != '/nolog':
            self.connect(conn)
        self.sources.append(Source())
        if script < len(args):
            self.at(' '.join(args[script:]))
        return self.loop()

    def loop(self):
        while self.sources:
            src = self.sources[-1]
            line = src.next()
            if line is None:
                self.sources.pop()
                continue
            if src.lines is not None and self.echo:
                self.out(('%3d  ' % (len(self.buffer) + 1) if self.mode else 'SQL> ') + line)
            code = self.line(line)
            if code is not None:
                if not self.silent:
                    self.out('Disconnected from the stand-in database')
                return code
        return 0

    # -- lines
    def substitute(self, line):
        if not self.define_char or self.define_char not in line:
            return line
        d = re.escape(self.define_char)
        return re.sub(d + d + r'?([A-Za-z0-9_$#]+)\.?', lambda m: self.defines.get(m.group(1).lower(), ''), line)

    def line(self, raw):
        text = self.substitute(raw)
        s = text.strip()
        if self.mode == 'plsql':
            if s == '/':
                return self.run_buffer()
            if s == '.':
                self.mode = None
            else:
                self.buffer.append(text)
            return None
        if self.mode == 'sql':
            if s == '':
                self.last, self.buffer, self.mode = ('sql', '\n'.join(self.buffer)), [], None
            elif s == '/':
                return self.run_buffer()
            else:
                self.buffer.append(text)
                if self.ends(text):
                    self.buffer[-1] = text.rstrip()[:-1]
                    return self.run_buffer()
            return None
        if not s or s.startswith('--') or s.startswith('/*'):
            return None
        if s == '/':
            return self.execute(*self.last) if self.last else None
        if s.startswith('@'):
            return self.at(s)
        word = re.match(r'[^\s;(]*', s).group().lower() or s[0]
        if word in ('declare', 'begin'):
            self.mode, self.buffer = 'plsql', [text]
            return None
        if word in ABBREV:
            return getattr(self, 'cmd_' + ABBREV[word])(s[len(word):].strip())
        if word in QUIET:
            return None
        if word in SQL_START:
            self.mode, self.buffer = 'sql', [text]
            if self.ends(text):
                self.buffer[-1] = text.rstrip()[:-1]
                return self.run_buffer()
            return None
        return self.error(DbError('SP2-0734', s[:20]))

    def ends(self, text):
        return text.rstrip().endswith(';') and '\n'.join(self.buffer).count("'") % 2 == 0

    def run_buffer(self):
        self.last = (self.mode, '\n'.join(self.buffer))
        self.buffer, self.mode = [], None
        return self.execute(*self.last)

    def error(self, e):
        for line in e.lines():
            self.out(line)
        if self.exit_on_error is not None and e.code.startswith(('ORA', 'PLS', 'SP2')):
            return self.exit_on_error
        return None

    def execute(self, kind, text):
        if self.sess is None:
            return self.error(DbError('SP2-0640'))
        try:
            if kind == 'plsql':
                lines = Runner(self.sess).run(text)
                if self.serveroutput:
                    for line in lines:
                        self.out(line)
                if self.feedback:
                    self.out('PL/SQL procedure successfully completed.')
                return None
            res = self.sess.execute(text)
        except DbError as e:
            if kind != 'plsql' or self.serveroutput:
                for line in e.before:
                    self.out(line)
            return self.error(e)
        for line in res.messages:
            self.out(line)
        if res.columns is not None:
            self.rows(res)
        elif self.feedback and res.feedback:
            self.out(res.feedback)
        return None

    def rows(self, res):
        keys = [c.strip().upper() for c in res.columns]
        shown = [i for i, k in enumerate(keys) if not self.columns.get(k, {}).get('noprint')]
        for row in res.rows:
            if shown:
                self.out(' '.join(fmt(row[i]) for i in shown).rstrip())
        for i, k in enumerate(keys):
            var = self.columns.get(k, {}).get('new_value')
            if var and res.rows:
                self.defines[var] = fmt(res.rows[-1][i])

    # -- client commands
    def at(self, s):
        m = re.match(r'(@@?|start\s+)\s*(\S+)\s*(.*)', s, re.I)
        path, args = m.group(2), m.group(3).split()
        if '.' not in os.path.basename(path):
            path += '.sql'
        current = self.sources[-1] if self.sources else None
        base = current.directory if m.group(1) == '@@' and current and current.directory else os.getcwd()
        found = path if os.path.isabs(path) else next(
            (p for p in [os.path.join(base, path)] + [os.path.join(d, path) for d in
             os.environ.get('SQLPATH', '').split(os.pathsep) if d] if os.path.isfile(p)), None)
        if not found or not os.path.isfile(found):
            return self.error(DbError('SP2-0310', path))
        with open(found) as f:
            lines = f.read().splitlines()
        for i, a in enumerate(args, 1):
            self.defines[str(i)] = a
        self.sources.append(Source(lines, os.path.dirname(os.path.abspath(found))))
        return None

    def cmd_start(self, rest):
        return self.at('@' + rest)

    def cmd_set(self, rest):
        words = rest.rstrip(';').split()
        i = 0
        while i < len(words):
            opt, val = words[i].lower(), (words[i + 1] if i + 1 < len(words) else '')
            i += 2
            if opt.startswith('serverout'):
                self.serveroutput = val.lower() == 'on'
                while i < len(words) and words[i].lower() in ('size', 'format', 'unlimited', 'wrapped',
                                                              'word_wrapped', 'truncated') or \
                        (i < len(words) and words[i].isdigit()):
                    i += 1
            elif opt.startswith('echo'):
                self.echo = val.lower() == 'on'
            elif opt.startswith('feed'):
                self.feedback = val.lower() not in ('off', '0')
            elif opt.startswith('def'):
                v = val.strip('"\'')
                self.define_char = '' if v.lower() == 'off' else '&' if v.lower() == 'on' else v
            elif opt.startswith('errorl') or opt in ('sqlprompt', 'sqlp', 'appinfo', 'appi'):
                return None
        return None

    def cmd_prompt(self, rest):
        self.out(rest)

    def cmd_remark(self, rest):
        return None

    def cmd_define(self, rest):
        m = re.match(r'([\w$#]+)\s*=\s*(.*)$', rest)
        if m:
            self.defines[m.group(1).lower()] = m.group(2).strip().strip('"\'')
        elif rest:
            value = self.defines.get(rest.lower())
            self.out('DEFINE %s = "%s" (CHAR)' % (rest.upper(), value) if value is not None else
                     'SP2-0135: symbol %s is UNDEFINED' % rest.lower())

    def cmd_undefine(self, rest):
        for name in rest.split():
            self.defines.pop(name.lower(), None)

    def cmd_variable(self, rest):
        if rest and self.sess:
            self.sess.binds.setdefault(rest.split()[0].lower(), None)

    def cmd_print(self, rest):
        if self.sess:
            for name in rest.split() or list(self.sess.binds):
                self.out(fmt(self.sess.binds.get(name.lstrip(':').lower())))

    def cmd_column(self, rest):
        words = rest.split()
        if not words:
            return None
        opts = self.columns.setdefault(words[0].upper(), {})
        for i, w in enumerate(words[1:], 1):
            lw = w.lower()
            if lw.startswith('new_v') and i + 1 < len(words):
                opts['new_value'] = words[i + 1].lower()
            elif lw.startswith('nopri'):
                opts['noprint'] = True
            elif lw in ('print', 'pri'):
                opts['noprint'] = False
        return None

    def cmd_whenever(self, rest):
        words = rest.lower().split()
        if words and words[0] == 'sqlerror':
            if len(words) > 1 and words[1] == 'exit':
                code = words[2] if len(words) > 2 else 'failure'
                self.exit_on_error = int(code) if code.isdigit() else 0 if code == 'success' else 1
            else:
                self.exit_on_error = None

    def cmd_exit(self, rest):
        code = (rest.split() or ['success'])[0].lower().rstrip(';')
        return int(code) if code.isdigit() else {'failure': 1, 'warning': 2}.get(code, 0)

    def cmd_connect(self, rest):
        words = rest.split()
        self.connect(words[0] if words else '/')

    def cmd_execute(self, rest):
        return self.execute('plsql', 'begin %s; end;' % rest.rstrip().rstrip(';'))

    def cmd_startup(self, rest):
        return self.execute('sql', 'startup ' + rest)

    def cmd_shutdown(self, rest):
        return self.execute('sql', 'shutdown ' + rest)

    def cmd_show(self, rest):
        what = rest.lower().rstrip(';').split()
        if not what or not self.sess:
            return None
        if what[0].startswith('con_n'):
            self.out('CON_NAME')
            self.out(str(self.sess.con_name))
        elif what[0] == 'user':
            self.out('USER is "SYS"')
        elif what[0] == 'pdbs':
            return self.execute('sql', 'select con_id, name, open_mode, restricted from v$pdbs order by con_id')
        elif what[0].startswith('param'):
            like = '%%%s%%' % what[1] if len(what) > 1 else '%'
            return self.execute('sql', "select name, type, value from v$parameter where name like '%s' order by name" % like)
        return None
