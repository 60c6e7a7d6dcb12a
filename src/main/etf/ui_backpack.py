"""The backpack (ui_backpack), a UI script that ui_mainmenu opens for "Рюкзак".

It writes src/main/resources/ui_backpack_Midp2Small.etf.gz: run `python3 src/main/etf/ui_backpack.py`.
A menu picks the equipment or the other things. The equipment (what is worn, then what is
carried) is a strip at the bottom (menu widget kind 2, which marks what is worn); the other things
(consumables, quest items) a list with their counts. Above them the screen shows the player's hp,
mp, armour and attack. A chosen item offers, as it allows: put on / take off (builtins 8245 and
8246, then command 33 {2 or 3, 3, id, variant, slot}), use (command 33 {1, kind, id, 1, -1}, whose
answer 94 changes hp and the count; the list waits for it) and its description (12301).
"""
import sys

sys.dont_write_bytecode = True  # no __pycache__ beside the sources
from builder import F, L, G, call, elem, ielem, menu, write

ROWS, SHOW, WAIT = G(0), G(1), G(2)  # the listed items (kept), the item described, the request awaited
STAT, NAME, ATTR, LIST, SLOTS = 8227, 12313, 12314, 12311, 12312
VEC_NEW, VEC_SIZE, VEC_ADD, VEC_GET = 145, 146, 147, 149
KEEP, RESULT, DISPOSE, PACKET = 16, 4361, 4354, 113

f0 = F('init').ret().done()
f1 = F('resume').ret().done()

f2 = F('packet')  # the answer awaited (by its request id) lets the list go on
f2.cmp(WAIT, 17, 0).jmp(34, 'end')
f2.cmp(call(140, call(137)), 17, WAIT).jmp(35, 'end')
f2.put(WAIT, 0).b(8194, 1, r=0)
f2.label('end').ret().done()

# f3 runs as a coroutine that halts while a menu is open
PART, D, I, SRC, ITEM, ACTS, R, SLOT, WORN, P = (L(k) for k in range(10))
f3 = F('update', 10)


def add_list(f, which, counted):
    """Adds the items of an avatar list (12311) to ROWS and their rows to D: the items, or
    "name x count" when counted."""
    f.put(SRC, call(KEEP, call(LIST, which))).put(I, 0).label('l%d' % which)
    f.cmp(I, 19, call(VEC_SIZE, SRC)).jmp(35, 'e%d' % which)
    f.b(VEC_ADD, ROWS, call(VEC_GET, SRC, I), r=0)
    if counted:
        f.b(VEC_ADD, D, call(34, call(NAME, call(VEC_GET, SRC, I)),
                             call(38, ' x ', ielem(call(ATTR, call(VEC_GET, SRC, I)), 4))), r=0)
    else:
        f.b(VEC_ADD, D, call(VEC_GET, SRC, I), r=0)
    f.inc(I).jmp(33, 'l%d' % which).label('e%d' % which).v(SRC).op(57)


def send33(f, action, kind, key, n, last):
    f.put(P, call(PACKET, 33)).b(124, P, action, r=0).b(124, P, kind, r=0)
    f.b(121, P, key, r=0).b(121, P, n, r=0).b(121, P, last, r=0)


f3.label('top').put(D, call(VEC_NEW)).b(VEC_ADD, D, 'Снаряжение', r=0).b(VEC_ADD, D, 'Вещи', r=0)
menu(f3, 'Рюкзак', D, 1, R)
f3.v(R).jmp(34, 'open').b(DISPOSE, r=0).ret()
f3.label('open').put(PART, call(RESULT))

f3.label('list')  # the chosen part's list, built afresh
f3.v(ROWS).jmp(35, 'fresh').v(ROWS).op(57)
f3.label('fresh').put(ROWS, call(KEEP, call(VEC_NEW))).put(D, call(KEEP, call(VEC_NEW))).put(WORN, 0)
f3.cmp(PART, 17, 0).jmp(35, 'things')
f3.put(SRC, call(SLOTS)).put(I, 0).label('slot')  # what is worn, slot by slot
f3.cmp(I, 19, 12).jmp(35, 'carried')
f3.cmp(call(8253, I), 17, 1).jmp(35, 'next')
f3.b(VEC_ADD, ROWS, elem(SRC, I), r=0).b(VEC_ADD, D, elem(SRC, I), r=0)
f3.label('next').inc(I).jmp(33, 'slot')
f3.label('carried').put(WORN, call(VEC_SIZE, ROWS))
add_list(f3, 2, False)
f3.jmp(33, 'show')
f3.label('things')
add_list(f3, 0, True)
add_list(f3, 1, True)
f3.label('show').cmp(call(VEC_SIZE, ROWS), 17, 0).jmp(35, 'full').b(VEC_ADD, D, 'Пусто', r=0)
f3.label('full').cmp(PART, 17, 0).jmp(35, 'list1')
menu(f3, '', D, 2, R)
f3.jmp(33, 'chosen')
f3.label('list1')
menu(f3, 'Вещи', D, 1, R)
f3.label('chosen').v(D).op(57).v(R).jmp(35, 'top')  # the rows go once their menu has closed
f3.put(I, call(RESULT)).cmp(I, 19, call(VEC_SIZE, ROWS)).jmp(35, 'top')

# the item's actions
f3.put(ITEM, call(KEEP, call(VEC_GET, ROWS, I))).put(ACTS, call(KEEP, call(VEC_NEW)))
f3.cmp(ielem(call(ATTR, ITEM), 0), 17, 3).jmp(35, 'use')
f3.cmp(I, 19, WORN).jmp(35, 'puton').b(VEC_ADD, ACTS, 'Снять', r=0).jmp(33, 'desc')
f3.label('puton').b(8273, ITEM).jmp(35, 'desc').b(VEC_ADD, ACTS, 'Надеть', r=0).jmp(33, 'desc')
f3.label('use').cmp(ielem(call(ATTR, ITEM), 0), 17, 0).jmp(35, 'desc')
f3.b(8258, ITEM).jmp(35, 'desc').b(VEC_ADD, ACTS, 'Использовать', r=0)
f3.label('desc').b(VEC_ADD, ACTS, 'Описание', r=0)
menu(f3, call(NAME, ITEM), ACTS, 1, R)
f3.v(R).jmp(35, 'done')
f3.put(D, call(VEC_GET, ACTS, call(RESULT))).put(SLOT, ielem(call(ATTR, ITEM), 8))

f3.b(39, D, 'Описание').jmp(35, 'act1')  # painted by f4 until "Назад" is chosen
f3.put(SHOW, ITEM).put(D, call(VEC_NEW)).b(VEC_ADD, D, 'Назад', r=0)
menu(f3, '', D, 1, R, lambda f: f.b(23).b(32).v(3).op(3).op(2))
f3.put(SHOW, 0).jmp(33, 'done')

f3.label('act1').b(39, D, 'Использовать').jmp(35, 'act2')  # the answer (94) changes hp and count
send33(f3, 1, ielem(call(ATTR, ITEM), 0), ielem(call(ATTR, ITEM), 1), 1, -1)
f3.put(WAIT, call(136, P)).b(8193).stl(R[1]).jmp(33, 'done')

f3.label('act2').b(39, D, 'Надеть').jmp(35, 'act3')  # what was worn there goes back to the bag
f3.cmp(call(8253, SLOT), 17, 1).jmp(35, 'wear')
f3.b(VEC_ADD, call(LIST, 2), elem(call(SLOTS), SLOT), r=0)
f3.label('wear').b(8245, ITEM, SLOT, r=0).b(8246, r=0)
send33(f3, 2, 3, ielem(call(ATTR, ITEM), 1), ielem(call(ATTR, ITEM), 2), SLOT)
f3.b(136, P, r=0).jmp(33, 'done')

f3.label('act3').b(39, D, 'Снять').jmp(35, 'done')
f3.b(VEC_ADD, call(LIST, 2), ITEM, r=0).b(8245, 0, SLOT, r=0).b(8246, r=0)
send33(f3, 3, 3, ielem(call(ATTR, ITEM), 1), ielem(call(ATTR, ITEM), 2), SLOT)
f3.b(136, P, r=0)

f3.label('done').v(ACTS).op(57).v(ITEM).op(57).jmp(33, 'list').done()

# f4: the player's hp, mp, armour and attack, and the description being shown
GR, Y = L(0), L(1)
f4 = F('paint', 2)
f4.put(GR, call(25)).v(GR).jmp(35, 'end').b(19, GR, 0, r=0).put(Y, 4)
for parts in ((('Здоровье: ', 23), ('/', 13)), (('Мана: ', 24), ('/', 14)), (('Доспехи: ', 10),),
              (('Атака: ', 6), ('-', 27))):
    text = None
    for label, stat in parts:
        piece = call(38, label, call(STAT, stat))
        text = piece if text is None else call(34, text, piece)
    f4.b(18, GR, text, 6, Y, 20, r=0).put(Y, lambda f: f.v(Y).b(32).op(1))
f4.v(SHOW).jmp(35, 'end').b(12301, SHOW, GR, -1, -1, 0, 1, r=0)
f4.label('end').ret().done()

f5 = F('release').ret().done()

write('ui_backpack', [f0, f1, f2, f3, f4, f5], 3)
