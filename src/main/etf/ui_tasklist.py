#!/usr/bin/env python3
"""The task list (ui_tasklist), a UI script of the client opened from the in-world menu: writes
src/main/resources/ui_tasklist_Midp2Small.etf.gz. Run it after a change: python3 src/main/etf/ui_tasklist.py

It lists the player's tasks (builtins 12319 and 12318: Game.tasks) by their titles (8277) in a
menu, asking the server for each task's text (8278, message 88) as it builds the list. A chosen
task shows its title, its text and its progress lines (8279) with two buttons: "Отказ" gives
the task up (8283, Game.finishTask) and "Назад" goes back to the list. The right soft key closes
the list; an empty list says so and closes on a key.
"""
import os, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..')
sys.path[:0] = [os.path.join(root, '..', 'shared', 'etf'), '/work/shared/etf']
import egl

STRINGS = ['Задачи', 'Нет задач.', '\n', 'Отказ', 'Назад']
MENU, COUNT, TITLES, INDEX, TASK, TEXT = range(6)  # the locals of function 3

f3 = egl.Fn('update', 6)
f3.label('list').builtin(12319, 0, 0)
f3.builtin(12318, 0, 1).builtin(16, 1, 1).stl(MENU)  # kept in a slot of its own
f3.ldl(MENU).builtin(194, 1, 1).stl(COUNT)
f3.ldl(COUNT).op(20, 0).jmp(35, 'some')
f3.pushs(1).pushb(1).pushb(0).pushb(1).builtin(4358, 4, 0).builtin(8193, 0, 1).stl(INDEX)
f3.ldl(MENU).op(57).builtin(4354, 0, 0).ret()
f3.label('some').ldl(COUNT).op(56, 4).stl(TITLES).pushb(0).stl(INDEX)
f3.label('title').ldl(INDEX).ldl(COUNT).op(19).jmp(35, 'show')
f3.ldl(MENU).ldl(INDEX).op(54).stl(TASK)
f3.ldl(TASK).builtin(8278, 1, 0)  # asks for the text now, so that it is there when chosen
f3.ldl(TASK).builtin(8277, 1, 1).ldl(TITLES).ldl(INDEX).op(55)
f3.ldl(INDEX).pushb(1).op(1).stl(INDEX).jmp(33, 'title')
f3.label('show').pushs(0).ldl(TITLES).pushb(-1).pushb(-1).pushb(1).pushb(1).builtin(4355, 6, 0)
f3.builtin(8193, 0, 1).jmp(34, 'chosen')
f3.ldl(TITLES).op(57).ldl(MENU).op(57).builtin(4354, 0, 0).ret()
f3.label('chosen').ldl(MENU).builtin(4361, 0, 1).op(54).stl(TASK)
f3.ldl(TASK).builtin(8277, 1, 1).pushs(2).builtin(34, 2, 1)
f3.ldl(TASK).builtin(8278, 1, 1).builtin(34, 2, 1).pushs(2).builtin(34, 2, 1)
f3.ldl(TASK).builtin(8279, 1, 1).builtin(34, 2, 1).stl(TEXT)
f3.pushb(2).op(56, 4).stl(INDEX)
f3.pushs(3).ldl(INDEX).pushb(0).op(55).pushs(4).ldl(INDEX).pushb(1).op(55)
f3.ldl(TEXT).ldl(INDEX).pushb(-1).pushb(-1).pushb(3).pushb(1).builtin(4355, 6, 0)
f3.pushb(1).builtin(4364, 1, 0)  # "Назад" is the one chosen at first
f3.builtin(8193, 0, 1).stl(TEXT).ldl(INDEX).op(57)
f3.builtin(4361, 0, 1).jmp(34, 'back')
f3.ldl(TASK).builtin(8281, 1, 1).pushb(0).builtin(8283, 2, 0)
f3.label('back').ldl(TITLES).op(57).ldl(MENU).op(57).jmp(33, 'list').done()

fns = [egl.Fn('init'), egl.Fn('resume'), egl.Fn('packet'), f3, egl.Fn('paint'), egl.Fn('release')]
out = os.path.join(root, 'src', 'main', 'resources', 'ui_tasklist_Midp2Small.etf.gz')
with open(out, 'wb') as f:
    f.write(egl.build('ui_tasklist', STRINGS, fns))
