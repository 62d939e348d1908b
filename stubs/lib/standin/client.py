"""Stand-in SQL client (not a real one): bin/sqlplus of the stand-in homes.

    sqlplus [-s|-silent] [-l] [-v] [/ | user/pwd[@sid] | /nolog] [as sysdba] [@script args...]

The database is the one of ORACLE_SID in the data folder; a connect string user/pwd@NAME (or
@//host/NAME) names a database's SID, or else a container of ORACLE_SID's CDB.
Reads its session line by line from stdin and prints every output line at once: no headings or
feedback, one row a line with the column values separated by single spaces, prompt text as its
own line, errors as "ORA-nnnnn: text". Knows the client commands the program and the home
scripts use (set, prompt, rem, define, variable, column new_value/noprint, @/@@, exec, startup,
shutdown, exit); a line starting with a SQL word goes to the engine.
"""
import os
import re
import sys

from engine import DbError, Session, fmt, message, sid_dir
from plsql import Runner

SQL_START = {'select', 'with', 'insert', 'update', 'delete', 'merge', 'create', 'drop', 'alter', 'grant',
             'revoke', 'truncate', 'comment', 'rename', 'lock', 'commit', 'rollback', 'savepoint', 'purge',
             'flashback', 'analyze', 'audit', 'noaudit', 'explain', 'call', '('}
# the client commands the program and the home scripts send, and the method of each
COMMANDS = {'prompt': 'prompt', 'rem': 'remark', 'variable': 'variable', 'column': 'column', 'define': 'define',
            'exec': 'execute', 'exit': 'exit', 'startup': 'startup', 'shutdown': 'shutdown', 'set': 'set'}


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
        if word in COMMANDS:
            return getattr(self, 'cmd_' + COMMANDS[word])(s[len(word):].strip())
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
        m = re.match(r'(@@?)\s*(\S+)\s*(.*)', s)
        path, args = m.group(2), m.group(3).split()
        if '.' not in os.path.basename(path):
            path += '.sql'
        current = self.sources[-1] if self.sources else None
        base = current.directory if m.group(1) == '@@' and current and current.directory else os.getcwd()
        found = path if os.path.isabs(path) else os.path.join(base, path)
        if not os.path.isfile(found):
            return self.error(DbError('SP2-0310', path))
        with open(found) as f:
            lines = f.read().splitlines()
        for i, a in enumerate(args, 1):
            self.defines[str(i)] = a
        self.sources.append(Source(lines, os.path.dirname(os.path.abspath(found))))
        return None

    def cmd_set(self, rest):
        """The settings that change what the client does; the others (headings, sizes, timing) it never shows."""
        words = rest.rstrip(';').split()
        for opt, val in zip(words[0::2], words[1::2]):
            opt, val = opt.lower(), val.lower()
            if opt == 'serveroutput':
                self.serveroutput = val == 'on'
            elif opt == 'echo':
                self.echo = val == 'on'
            elif opt == 'feedback':
                self.feedback = val != 'off'
            elif opt == 'define':
                self.define_char = val.strip('"\'')

    def cmd_prompt(self, rest):
        self.out(rest)

    def cmd_remark(self, rest):
        return None

    def cmd_define(self, rest):
        m = re.match(r'([\w$#]+)\s*=\s*(.*)$', rest)
        self.defines[m.group(1).lower()] = m.group(2).strip().strip('"\'')

    def cmd_variable(self, rest):
        if rest and self.sess:
            self.sess.binds.setdefault(rest.split()[0].lower(), None)

    def cmd_column(self, rest):
        words = rest.split()
        opts = self.columns.setdefault(words[0].upper(), {})
        for i, w in enumerate(words[1:], 1):
            if w.lower() == 'new_value' and i + 1 < len(words):
                opts['new_value'] = words[i + 1].lower()
            elif w.lower() == 'noprint':
                opts['noprint'] = True

    def cmd_exit(self, rest):
        code = (rest.split() or ['success'])[0].lower().rstrip(';')
        return int(code) if code.isdigit() else {'failure': 1, 'warning': 2}.get(code, 0)

    def cmd_execute(self, rest):
        return self.execute('plsql', 'begin %s; end;' % rest.rstrip().rstrip(';'))

    def cmd_startup(self, rest):
        return self.execute('sql', 'startup ' + rest)

    def cmd_shutdown(self, rest):
        return self.execute('sql', 'shutdown ' + rest)
