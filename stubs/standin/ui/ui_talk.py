"""ui_talk: the stand-in's talk script (server content, not the real game's). The stand-in names it in
its answer (226) to talking to an NPC (23), with the NPC's words as the parameter: it shows them
(Registry ui_parameter) in a message box over the map and disposes of itself once a key closes the box.
Writes ui_talk_Midp2Small.etf.gz beside it: python3 stubs/standin/ui/ui_talk.py
"""
import os, sys
here = os.path.dirname(os.path.abspath(__file__))
sys.path[:0] = [os.path.join(here, '..', '..', '..', '..', 'shared', 'etf'), '/work/shared/etf']
import egl

init = egl.Fn('init')
init.pushs(0).builtin(4100, 1, 1)                       # the words
init.pushb(1).pushb(0).pushb(0).builtin(4358, 4, 0)     # a message box that a key closes
init.pushb(1).builtin(4353, 1, 0).ret().done()          # hidden: the map shows under the box
update = egl.Fn('update')
update.builtin(4359, 0, 1).jmp(34, 'open')              # box closed:
update.builtin(4354, 0, 0).label('open').ret().done()   # dispose
fns = [init, egl.Fn('resume'), egl.Fn('packet'), update, egl.Fn('paint'), egl.Fn('release')]
with open(os.path.join(here, 'ui_talk_Midp2Small.etf.gz'), 'wb') as f:
    f.write(egl.build('ui_talk', ['ui_parameter'], fns))
