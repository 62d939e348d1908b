"""Stand-in PL/SQL runner (not a real PL/SQL engine) for the anonymous blocks the program sends.

It runs the small subset those blocks use: declarations (variables, exceptions, pragma
exception_init), assignments, SELECT INTO, EXECUTE IMMEDIATE [INTO], IF/ELSE, FOR loops over a
query, nested blocks, exception handlers with SQLCODE/SQLERRM, RAISE of the handled error,
dbms_output.put_line and dbms_pdb.describe. Every expression and condition is evaluated by the
stand-in engine (SQLite) with the variables bound, so answers come from the database's data.
A block outside this subset fails (PLS-00103), and so does a call of any other procedure
(PLS-00201), as every block the program sends has its output or its errors read. The edition
block (a banner query on v$version) is answered by its shape from the database's seeded edition.
"""
import re

from engine import DbError, fmt, message, norm_num


class Raise(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code, self.text = code, text


class Unsupported(Exception):
    pass


def strip_comments(text):
    out, i, q = [], 0, False
    while i < len(text):
        ch = text[i]
        if q:
            q = ch != "'"
        elif ch == "'":
            q = True
        elif text.startswith('--', i):
            while i < len(text) and text[i] != '\n':
                i += 1
            continue
        elif text.startswith('/*', i):
            j = text.find('*/', i + 2)
            i = len(text) if j < 0 else j + 2
            out.append(' ')
            continue
        out.append(ch)
        i += 1
    return ''.join(out)


def mask(text):
    """Same length as text; quoted and parenthesised contents blanked (outer parentheses kept)."""
    out, depth, q = list(text), 0, False
    for i, ch in enumerate(text):
        if q:
            if ch == "'":
                q = False
            else:
                out[i] = ' '
        elif ch == "'":
            q = True
            if depth:
                out[i] = ' '
        elif ch == '(':
            depth += 1
            if depth > 1:
                out[i] = ' '
        elif ch == ')':
            depth -= 1
            if depth > 0:
                out[i] = ' '
        elif depth:
            out[i] = ' '
    return ''.join(out)


PEEL = [('DECLARE', r'declare\b'), ('BEGIN', r'begin\b'), ('EXCEPTION', r'exception\b'),
        ('ENDIF', r'end\s+if\b'), ('ENDLOOP', r'end\s+loop\b'), ('END', r'end\b\s*([\w$#]+)?\s*$'),
        ('ELSE', r'else\b'), ('IF', r'if\b(.*?)\bthen\b'), ('WHEN', r'when\b(.*?)\bthen\b'),
        ('FOR', r'for\s+([\w$#]+)\s+in\s*(\([^()]*\))\s*loop\b')]


def units(text):
    text = strip_comments(text)
    m, chunks, start = mask(text), [], 0
    for i, ch in enumerate(m):
        if ch == ';':
            chunks.append(text[start:i])
            start = i + 1
    chunks.append(text[start:])
    out = []
    for chunk in chunks:
        rest = chunk.strip()
        while rest:
            low = mask(rest).lower()
            for kind, pat in PEEL:
                found = re.match(pat, low, re.S)
                if found:
                    out.append((kind,) + tuple(rest[found.start(g):found.end(g)].strip() if found.group(g) else ''
                                               for g in range(1, found.re.groups + 1)))
                    rest = rest[found.end():].strip()
                    break
            else:
                out.append(('STMT', rest))
                rest = ''
    return out


class Parser:
    def __init__(self, items):
        self.items, self.pos = items, 0

    def peek(self):
        return self.items[self.pos][0] if self.pos < len(self.items) else None

    def expect(self, kind):
        if self.peek() != kind:
            raise Unsupported(kind)
        self.pos += 1
        return self.items[self.pos - 1]

    def block(self):
        decls = []
        if self.peek() == 'DECLARE':
            self.pos += 1
            while self.peek() == 'STMT':
                decls.append(self.items[self.pos][1])
                self.pos += 1
        self.expect('BEGIN')
        body, handlers = self.stmts(), []
        if self.peek() == 'EXCEPTION':
            self.pos += 1
            while self.peek() == 'WHEN':
                names = self.items[self.pos][1]
                self.pos += 1
                handlers.append((names, self.stmts()))
        self.expect('END')
        return ('BLOCK', decls, body, handlers)

    def stmts(self):
        body = []
        while True:
            kind = self.peek()
            if kind == 'STMT':
                body.append(self.items[self.pos])
                self.pos += 1
            elif kind in ('DECLARE', 'BEGIN'):
                body.append(self.block())
            elif kind == 'IF':
                cond, other = self.items[self.pos][1], []
                self.pos += 1
                then = self.stmts()
                if self.peek() == 'ELSE':
                    self.pos += 1
                    other = self.stmts()
                self.expect('ENDIF')
                body.append(('IF', cond, then, other))
            elif kind == 'FOR':
                _, var, query = self.items[self.pos]
                self.pos += 1
                loop = self.stmts()
                self.expect('ENDLOOP')
                body.append(('FOR', var, query, loop))
            else:
                return body


class Runner:
    def __init__(self, sess):
        self.sess, self.out, self.vars, self.excs, self.current = sess, [], {}, {}, []

    def run(self, text):
        """Runs a block; returns its dbms_output lines. Raises DbError for an unhandled error."""
        self.sess.need(0)
        if re.search(r'v\$version', text, re.I) and re.search(r'banner', text, re.I):
            return [self.sess.one('select edition from x_database')]
        try:
            parser = Parser(units(text))
            tree = parser.block()
            if parser.pos != len(parser.items):
                raise Unsupported('trailing text')
        except (Unsupported, IndexError):
            raise DbError('PLS-00103')
        try:
            self.block(tree)
        except Unsupported as e:
            raise DbError('PLS-00201', str(e), before=self.out)
        except Raise as e:
            raise DbError(re.match(r'[A-Z]+-\d+', e.text).group(), text=e.text, before=self.out,
                          more=[DbError('ORA-06512', '1')])
        return self.out

    # -- values
    def resolve(self, name):
        if name.startswith(':'):
            return True, self.sess.binds.get(name[1:])
        if name == 'sqlcode':
            return True, self.current[-1].code if self.current else 0
        if name == 'sqlerrm':
            return True, self.current[-1].text if self.current else ''
        if name in self.vars:
            return True, self.vars[name]
        if '.' in name:
            rec, field = name.split('.', 1)
            if isinstance(self.vars.get(rec), dict):
                return True, self.vars[rec].get(field)
        return False, None

    def query(self, sql, plain=False):
        """Runs SQL; as in PL/SQL a name is a variable only when it is no column (the engine says)."""
        names = set()
        while True:
            try:
                res = self.sess.sql(sql, None if plain else lambda n: self.resolve(n) if n.startswith(':') or n in names
                                    or n in ('sqlcode', 'sqlerrm') else (False, None))
                return res.columns or [], res.rows or []
            except DbError as e:
                name = (e.args_[0] if e.args_ else '').strip('"').lower()
                if plain or e.code != 'ORA-00904' or name in names or not self.resolve(name)[0]:
                    raise Raise(e.sqlcode(), e.lines()[0])
                names.add(name)

    def eval(self, expr):
        return norm_num(self.query('select ' + expr)[1][0][0])

    def cond(self, expr):
        return bool(self.query('select case when (%s) then 1 else 0 end' % expr)[1][0][0])

    def assign(self, target, value):
        target = target.strip().lower()
        value = norm_num(value)
        if target.startswith(':'):
            self.sess.binds[target[1:]] = value
        else:
            self.vars[target] = value

    def fetch_into(self, sql, targets, plain=False):
        rows = self.query(sql, plain)[1]
        if not rows:
            raise Raise(100, 'ORA-01403: ' + message('ORA-01403'))
        if len(rows) > 1:
            raise Raise(-1422, 'ORA-01422: ' + message('ORA-01422'))
        for t, v in zip(targets.split(','), rows[0]):
            self.assign(t, v)

    # -- execution
    def block(self, b):
        _, decls, body, handlers = b
        for d in decls:
            self.declare(d)
        try:
            self.stmts(body)
        except Raise as e:
            for names, hbody in handlers:
                if any(self.catches(n.strip().lower(), e) for n in re.split(r'\bor\b', names, flags=re.I)):
                    self.current.append(e)
                    try:
                        self.stmts(hbody)
                    finally:
                        self.current.pop()
                    return
            raise

    def catches(self, name, e):
        return name == 'others' or self.excs.get(name) == e.code

    def declare(self, d):
        m = re.match(r'pragma\s+exception_init\s*\(\s*([\w$#]+)\s*,\s*(-?\d+)\s*\)', d, re.I)
        if m:
            self.excs[m.group(1).lower()] = int(m.group(2))
            return
        m = re.match(r'([\w$#]+)\s+(.*)', d, re.S)
        if not m:
            return
        name, rest = m.group(1).lower(), m.group(2)
        if rest.strip().lower() == 'exception':
            self.excs.setdefault(name, 1)
            return
        init = re.search(r':=', mask(rest))
        self.vars[name] = self.eval(rest[init.end():]) if init else None

    def stmts(self, body):
        for node in body:
            kind = node[0]
            if kind == 'STMT':
                self.stmt(node[1])
            elif kind == 'BLOCK':
                self.block(node)
            elif kind == 'IF':
                self.stmts(node[2] if self.cond(node[1]) else node[3])
            elif kind == 'FOR':
                _, var, query, loop = node
                cols, rows = self.query(query[1:-1])
                for row in rows:
                    self.vars[var.lower()] = {c.lower(): v for c, v in zip(cols, row)}
                    self.stmts(loop)

    def stmt(self, t):
        low = mask(t).lower()
        word = (re.match(r'[\w$#.:]+', low) or re.match('', '')).group()
        if word == 'null':
            return
        if low.strip() == 'raise' and self.current:
            raise self.current[-1]
        m = re.match(r'(:?[\w$#.]+)\s*:=', low)
        if m:
            self.assign(t[:m.end(1)], self.eval(t[m.end():]))
            return
        if word == 'select':
            m = re.search(r'\binto\b(.*?)\bfrom\b', low, re.S)
            self.fetch_into(t[:m.start()] + ' ' + t[m.end(1):], t[m.start(1):m.end(1)])
            return
        if word == 'execute':
            rest = re.sub(r'^execute\s+immediate\s*', '', t, flags=re.I | re.S)
            into = re.search(r'\binto\b', mask(rest).lower())
            sql = fmt(self.eval(rest[:into.start()] if into else rest)).strip().rstrip(';')
            if into:
                self.fetch_into(sql, rest[into.end():], True)
            else:
                try:
                    self.sess.execute(sql)
                except DbError as e:
                    raise Raise(e.sqlcode(), e.lines()[0])
            return
        if word == 'dbms_output.put_line':
            self.out.append(fmt(self.eval(t[t.index('(') + 1:t.rindex(')')])))
            return
        if word == 'dbms_pdb.describe':
            m = re.search(r"pdb_descr_file\s*=>\s*('(?:[^']|'')*')", t, re.I) or re.search(r"\(\s*('(?:[^']|'')*')", t)
            self.sess.describe(self.eval(m.group(1)))
            return
        raise Unsupported(word)
