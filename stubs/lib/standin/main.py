"""Stand-in tools (no real database software here): the entry the stand-in homes' files run.

    main.py <tool> <home> args...     tool: sqlplus catctl srvctl oerr orabase orabasehome orabaseconfig
    main.py seed-db args...           see seed.py
"""
import os
import signal
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

from engine import Home, entry  # noqa: E402


def oerr(args):
    """Prints "CODE: text" and the cause and action of a message, nothing for an unknown one."""
    if len(args) < 2 or not args[1].isdigit():
        print('Usage: oerr facility error')
        return 1
    code = '%s-%05d' % (args[0].upper(), int(args[1]))
    found = entry(code)
    if found:
        print('%s: %s\nCause: %s\nAction: %s' % (code, found[0], found[1], found[2]))
    return 0


def main(argv):
    tool = argv[0]
    if tool == 'seed-db':
        import seed
        return seed.main(argv[1:])
    home, args = Home(argv[1]), argv[2:]
    if tool == 'sqlplus':
        from client import Client
        silent = any(a.lower() in ('-s', '-silent') for a in ' '.join(args).split())
        return Client(home, silent).main(args)
    if tool == 'catctl':
        import catctl
        return catctl.main(home, args)
    if tool == 'srvctl':
        import srvctl
        return srvctl.main(home, args)
    if tool == 'oerr':
        return oerr(args)
    if tool == 'orabase':
        print(os.path.normpath(os.path.join(home.path, '..', '..', 'base')))
    elif tool in ('orabasehome', 'orabaseconfig'):
        print(home.path)
    else:
        print('stand-in: unknown tool %s' % tool, file=sys.stderr)
        return 1
    return 0


if __name__ == '__main__':
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(143))
    try:
        sys.exit(main(sys.argv[1:]) or 0)
    except (BrokenPipeError, KeyboardInterrupt):
        sys.exit(1)
