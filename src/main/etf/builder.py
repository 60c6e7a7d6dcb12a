"""Value helpers over egl.Fn that the script sources here share (egl.py: ../shared/etf beside the repo).

    f = F('update', 4)
    f.put(L(0), call(12311, 2))           # local 0 = builtin 12311(2)
    f.b(147, L(0), 'text', r=0)           # builtin 147(local 0, string constant), no result
    f.cmp(L(1), 19, 12).jmp(35, 'end')    # if not local 1 < 12: jump to 'end'
"""
import os, sys

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__)))))
sys.path.insert(0, '/work/shared/etf')
sys.path.insert(0, os.path.join(ROOT, '..', 'shared', 'etf'))
import egl

STRINGS = []


def S(text):
    """The index of a string constant."""
    if text not in STRINGS:
        STRINGS.append(text)
    return STRINGS.index(text)


class F(egl.Fn):
    """egl.Fn with values: int (constant), str (string constant), ('l', n) local, ('g', n) global,
    or a function that emits code leaving one value."""

    def v(self, x):
        if isinstance(x, int):
            return self.push(x)
        if isinstance(x, str):
            return self.pushs(S(x))
        if isinstance(x, tuple):
            return self.ldl(x[1]) if x[0] == 'l' else self.ldg(x[1])
        x(self)
        return self

    def b(self, bid, *args, r=1):
        """Calls builtin bid with args; r=1 pushes its result."""
        for a in args:
            self.v(a)
        return self.builtin(bid, len(args), r)

    def put(self, where, x):
        self.v(x)
        return self.stl(where[1]) if where[0] == 'l' else self.stg(where[1])

    def cmp(self, a, op, b):
        """Pushes a op b: 17 ==, 18 >, 19 <."""
        return self.v(a).v(b).op(op)

    def inc(self, local):
        return self.op(24, 0, 0, 0, local[1])


def L(n):
    return ('l', n)


def G(n):
    return ('g', n)


def call(bid, *args):
    return lambda f: f.b(bid, *args)


def elem(h, i):
    """Element i of an Object[] (op 54)."""
    return lambda f: f.v(h).v(i).op(54)


def ielem(h, i):
    """Element i of an int[] (op 59)."""
    return lambda f: f.v(h).v(i).op(59)


def menu(f, title, items, kind, result, y=-1):
    """Opens the menu widget (4355) on the Vector items and halts until it closes; result gets 1
    for a choice (then builtin 4361 gives its index) or 0 for the right soft key."""
    f.b(4355, title, call(152, items), -1, y, kind, 1, r=0)
    f.b(8193).stl(result[1])


def write(name, fns, nglobals):
    """Builds the script from functions 0-5 and writes src/main/resources/<name>_Midp2Small.etf.gz."""
    data = egl.build(name, STRINGS, fns, nglobals=nglobals, stack=96)
    with open(os.path.join(ROOT, 'src', 'main', 'resources', name + '_Midp2Small.etf.gz'), 'wb') as out:
        out.write(data)
