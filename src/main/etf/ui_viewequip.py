"""Another player's equipment (ui_viewequip), a UI script that the chat list's "Инфо" and
ui_quickmenu open with Registry ui_parameter = that player's id.

It writes src/main/resources/ui_viewequip_Midp2Small.etf.gz: run `python3 src/main/etf/ui_viewequip.py`.
It asks the server with command 38 {i id}; the answer 38 {S name, b n, n x B piece (Avatar.readSlot
kind 3)} is listed under the player's name, and a chosen piece shows its description (12301). An
error answer (-1, which the client posts as a notice) closes it, as does the right soft key.
"""
import sys

sys.dont_write_bytecode = True  # no __pycache__ beside the sources
from builder import F, L, G, call, menu, write

REQUEST, TITLE, PIECES, SHOW = G(0), G(1), G(2), G(3)  # the request's id, the name, the pieces, the one described

f0 = F('init', 1)
f0.put(L(0), call(113, 38)).b(121, L(0), call(5, call(4100, 'ui_parameter')), r=0)
f0.put(REQUEST, call(136, L(0))).ret().done()
f1 = F('resume').ret().done()

PK, N, I = L(0), L(1), L(2)
f2 = F('packet', 3)  # the answer to the request
f2.put(PK, call(137)).cmp(call(140, PK), 17, REQUEST).jmp(35, 'end')
f2.cmp(call(114, PK), 17, -1).jmp(35, 'list').b(4354, r=0).ret()
f2.label('list').cmp(call(114, PK), 17, 38).jmp(35, 'end')
f2.put(TITLE, call(16, call(120, PK))).put(N, call(118, PK)).put(I, call(16, call(145)))
f2.label('piece').v(N).jmp(35, 'got')
f2.b(147, I, call(12306, call(128, PK), 3), r=0).v(N).v(1).op(2).stl(N[1]).jmp(33, 'piece')
f2.label('got').put(PIECES, I)
f2.label('end').ret().done()

R, D = L(0), L(1)
f3 = F('update', 2)  # runs as a coroutine that halts while a menu is open
f3.v(PIECES).jmp(34, 'list').ret()  # still waiting for the answer
f3.label('list')
menu(f3, TITLE, PIECES, 1, R)
f3.v(R).jmp(34, 'piece').b(4354, r=0).ret()
f3.label('piece').put(SHOW, call(16, call(149, PIECES, call(4361))))
f3.put(D, call(145)).b(147, D, 'Назад', r=0)
menu(f3, '', D, 1, R, lambda f: f.b(23).b(32).v(3).op(3).op(2))
f3.v(SHOW).op(57).put(SHOW, 0).jmp(33, 'list').done()

f4 = F('paint', 1)  # the description being shown
f4.v(SHOW).jmp(35, 'end').b(12301, SHOW, call(25), -1, -1, 0, 1, r=0)
f4.label('end').ret().done()

f5 = F('release').ret().done()

write('ui_viewequip', [f0, f1, f2, f3, f4, f5], 4)
