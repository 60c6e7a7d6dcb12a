"""ui_door: the stand-in's door script (server content, not the real game's). The stand-in names it in
its answer (226) to a guarded door that lets the player through (81 "checkdoor"), with the parameter
"<map> <x> <y>": it moves the player there (builtin 8284, ScreenTask.scheduleMove, tiles) and disposes
of itself. Writes ui_door_Midp2Small.etf.gz beside it: python3 stubs/standin/ui/ui_door.py
"""
import os, sys
here = os.path.dirname(os.path.abspath(__file__))
sys.path[:0] = [os.path.join(here, '..', '..', '..', '..', 'shared', 'etf'), '/work/shared/etf']
import egl

ADD, SUB = 1, 2
f = egl.Fn('init', 3)                                   # locals: the parameter, its two spaces
f.pushs(0).builtin(4100, 1, 1).stl(0)
f.ldl(0).pushs(1).pushb(0).builtin(37, 3, 1).stl(1)
f.ldl(0).pushs(1).ldl(1).pushb(1).op(ADD).builtin(37, 3, 1).stl(2)
f.ldl(0).pushb(0).ldl(1).builtin(36, 3, 1).builtin(5, 1, 1)                                  # map
f.ldl(0).ldl(1).pushb(1).op(ADD).ldl(2).ldl(1).op(SUB).pushb(1).op(SUB).builtin(36, 3, 1).builtin(5, 1, 1)  # x
f.ldl(0).ldl(2).pushb(1).op(ADD).ldl(0).builtin(35, 1, 1).ldl(2).op(SUB).pushb(1).op(SUB)
f.builtin(36, 3, 1).builtin(5, 1, 1)                                                          # y
f.pushb(1).builtin(8284, 4, 0)                          # tiles
f.builtin(4354, 0, 0).ret().done()
fns = [f, egl.Fn('resume'), egl.Fn('packet'), egl.Fn('update'), egl.Fn('paint'), egl.Fn('release')]
with open(os.path.join(here, 'ui_door_Midp2Small.etf.gz'), 'wb') as out:
    out.write(egl.build('ui_door', ['ui_parameter', ' '], fns))
