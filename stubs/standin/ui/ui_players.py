#!/usr/bin/env python3
"""The stand-in's script ui_players (server content, not the real game's): "Вокруг игрока", the players
around this one (builtin 12302: an int count, then per player int id, string name, int variant, int
health, int flags, string title) as a menu of their names; any key that closes the menu disposes of it.
The menu ui_mainmenu opens it; the stand-in serves it (11 sub-code 12), and the client keeps it in RMS.
Rebuild: python3 stubs/standin/ui/ui_players.py (writes ui_players_Midp2Small.etf.gz beside it).
"""
import os, sys

here = os.path.dirname(os.path.abspath(__file__))
sys.path[:0] = [os.path.join(here, '..', '..', '..', '..', 'shared', 'etf'), '/work/shared/etf']
import egl

strings = ['Вокруг игрока']

update = egl.Fn('update', 4)  # locals: 0 the players' packet, 1 count, 2 names, 3 index
update.builtin(12302, 0, 1).builtin(16, 1, 1).stl(0)  # kept out of the 32-slot ring
update.ldl(0).builtin(116, 1, 1).stl(1)
update.ldl(1).op(56, 4).stl(2)  # new Object[count]
update.pushb(0).stl(3)
update.label('next').ldl(3).ldl(1).op(19).jmp(35, 'show')
update.ldl(0).builtin(116, 1, 0)  # id
update.ldl(0).builtin(120, 1, 1).ldl(2).ldl(3).op(55)  # names[index] = name
update.ldl(0).builtin(116, 1, 0).ldl(0).builtin(116, 1, 0).ldl(0).builtin(116, 1, 0)  # variant, health, flags
update.ldl(0).builtin(120, 1, 0)  # title
update.op(24, 0, 0, 0, 3).jmp(33, 'next')
update.label('show').pushs(0).ldl(2).pushb(-1).pushb(-1).pushb(1).pushb(1).builtin(4355, 6, 0)  # menu widget
update.builtin(8193, 0, 1).stl(3)  # halts until the menu closes
update.ldl(2).op(57).ldl(0).op(57).builtin(4354, 0, 0).ret().done()

fns = [egl.Fn('init'), egl.Fn('resume'), egl.Fn('packet'), update, egl.Fn('paint'), egl.Fn('release')]
with open(os.path.join(here, 'ui_players_Midp2Small.etf.gz'), 'wb') as f:
    f.write(egl.build('ui_players', strings, fns))
