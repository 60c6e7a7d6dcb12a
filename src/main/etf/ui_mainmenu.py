#!/usr/bin/env python3
"""Source of the in-world menu script ui_mainmenu (the left soft key, and the digit, '#' and '*'
hotkeys: Game.handleActionKey -> GameTask.onHotkeyCommand). Each time it opens (the layer is kept and
reused without init) it takes the Registry key hotkeyCommand and removes it: a label of ENTRIES goes
straight to its action; anything else (no key: the left soft key) lists ENTRIES with the menu widget and
runs the chosen one. Either way it then disposes of itself, for an open layer freezes and hides the world.
Rebuild: python3 src/main/etf/ui_mainmenu.py (writes src/main/resources/ui_mainmenu_Midp2Small.etf.gz).
"""
import os, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..')
sys.path[:0] = [os.path.join(root, '..', 'shared', 'etf'), '/work/shared/etf']
import egl

JAVA = None  # GameTask.handleMenuAction(label) (builtin 12296) does it
# The menu in its order: a label and what choosing it does, JAVA or the name of a script to open
# (builtin 4362; a script that neither the JAR nor RMS holds is asked of the server).
ENTRIES = [
    ('Рюкзак', 'ui_backpack'),
    ('Вокруг игрока', 'ui_players'),
    ('Инициирована чат', JAVA),
    ('Ответ в приват', JAVA),
    ('Чаты', JAVA),
    ('Задачи', 'ui_tasklist'),
    ('Остаток', JAVA),
    ('Переключатель карты', JAVA),
    ('Изменение названия', JAVA),
    ('Оставлять', JAVA),
    ('Карты из мертвых', JAVA),
    ('Смена ролей', JAVA),
    ('Выйти из игры', JAVA),
]
TITLE = 'Меню'

strings = ['hotkeyCommand', TITLE] + [label for label, _ in ENTRIES]
scripts = sorted(set(s for _, s in ENTRIES if s))
strings += scripts
LABELS = 2  # strings[LABELS + k] is the label of ENTRIES[k]

init = egl.Fn('init')  # global 0: the labels, an Object[] kept for as long as the layer
init.pushb(len(ENTRIES)).op(56, 4).stg(0)
for k in range(len(ENTRIES)):
    init.pushs(LABELS + k).ldg(0).pushb(k).op(55)
init.done()

update = egl.Fn('update', 2)  # locals: 0 the hotkey's label, 1 index
update.pushs(0).builtin(4100, 1, 1).stl(0).pushs(0).builtin(4096, 1, 0)
update.pushb(0).stl(1)
update.label('find').ldl(1).pushb(len(ENTRIES)).op(19).jmp(35, 'menu')
update.ldl(0).ldg(0).ldl(1).op(54).builtin(39, 2, 1).jmp(35, 'next')  # S_Equal
update.ldl(1).call(1, 6).jmp(33, 'close')
update.label('next').op(24, 0, 0, 0, 1).jmp(33, 'find')
update.label('menu').pushs(1).ldg(0).pushb(-1).pushb(-1).pushb(1).pushb(1).builtin(4355, 6, 0)
update.builtin(8193, 0, 1).jmp(35, 'close')  # halts until the menu closes: 1 chosen, 0 cancelled
update.builtin(4361, 0, 1).call(1, 6)
update.label('close').builtin(4354, 0, 0).ret().done()

act = egl.Fn('act')  # argument: the index of an entry
for k, (label, script) in enumerate(ENTRIES):
    if script:
        act.ldl(0).op(20, k).jmp(35, 'not%d' % k)
        act.pushs(strings.index(script)).pushb(1).builtin(4362, 2, 0).ret().label('not%d' % k)
act.ldg(0).ldl(0).op(54).builtin(12296, 1, 0).ret().done()

fns = [init, egl.Fn('resume'), egl.Fn('packet'), update, egl.Fn('paint'), egl.Fn('release'), act]
with open(os.path.join(root, 'src', 'main', 'resources', 'ui_mainmenu_Midp2Small.etf.gz'), 'wb') as f:
    f.write(egl.build('ui_mainmenu', strings, fns))
