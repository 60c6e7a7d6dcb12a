#!/usr/bin/env python3
"""Source of the front-end script ui_gamemenu, which start-up opens (and GameTask.returnToGameMenu again):
the login form (account name and password, kept in the Registry as userName and password), the server
address serverURL, the connection (builtin 8216, done in function 1), the player (builtin 207) and the
login (command 9, as GameTask's re-login sends it). Global 0 is the state: 0 the form, 1 connecting,
2 logging in, 3 in the world (the server's 8 takes the player there, and the layer disposes of itself).
An error answer to the login (-1) or a message to the front end (-2, in any state: the reason why
returnToGameMenu brought the player back, kept in global 2 until the form shows it) shows the form again
with that text as its title; so does a failed connection. Global 3 is 1 while the connection it opened
is open (until a -2, for returnToGameMenu closes it), so that a login after a refused one uses it.
Rebuild: python3 src/main/etf/ui_gamemenu.py (writes src/main/resources/ui_gamemenu_Midp2Small.etf.gz).
"""
import os, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..')
sys.path[:0] = [os.path.join(root, '..', 'shared', 'etf'), '/work/shared/etf']
import egl

strings = ['serverURL', 'Вход', 'Логин', 'userName', 'Пароль', '', 'password', 'socket://localhost:7070',
           'Не удалось подключиться!', 'roleName', 'varModel', 'varJVMCode', 'varVersion', '-',
           'varChannelCode', 'varClientSerial']
(URL, ENTER, LOGIN, USER, PASSWORD, EMPTY, PASS, ADDRESS, FAILED, ROLE, MODEL, JVM, VERSION, DASH,
 CHANNEL, SERIAL) = range(len(strings))

resume = egl.Fn('resume')  # every frame: connects once the form asks for it (global 1)
resume.ldg(1).jmp(35, 'end').pushb(0).stg(1).pushs(URL).builtin(4100, 1, 1).builtin(8216, 1, 0)
resume.label('end').ret().done()

packet = egl.Fn('packet', 2)  # locals: 0 the packet, 1 its command
packet.builtin(137, 0, 1).stl(0).ldl(0).builtin(114, 1, 1).stl(1)
packet.ldg(0).op(20, 2).jmp(35, 'front')
packet.ldl(1).op(20, 8).jmp(35, 'refused')
packet.builtin(4354, 0, 0).pushb(3).stg(0).ret()  # 8: the player is in the world
packet.label('refused').ldl(1).op(20, 0xff).jmp(35, 'front')
packet.ldl(0).builtin(117, 1, 1).op(20, 9).jmp(35, 'front')  # -1 {s 9, S text}
packet.ldl(0).builtin(120, 1, 1).builtin(8194, 1, 0).ret()
packet.label('front').ldl(1).op(20, 0xfe).jmp(35, 'end')  # -2 {S text}
packet.pushb(0).stg(3).pushb(0).builtin(4353, 1, 0).ldl(0).builtin(120, 1, 1).stg(2).pushb(0).builtin(8194, 1, 0)
packet.label('end').ret().done()

update = egl.Fn('update', 3)  # locals: 0 the form's title, 1 the form, then the login packet, 2 result
update.pushs(ENTER).stl(0)
update.label('form').ldg(2).jmp(35, 'titled').ldg(2).stl(0).pushb(0).stg(2)  # the reason of a -2
update.label('titled').pushb(0).stg(0)
update.ldl(0).builtin(97, 1, 1).stl(1)
update.ldl(1).pushs(LOGIN).pushs(USER).builtin(4100, 1, 1).pushb(32).pushb(0).builtin(98, 5, 0)
update.ldl(1).pushs(PASSWORD).pushs(EMPTY).pushb(32).push(0x10000).builtin(98, 5, 0)  # PASSWORD
update.ldl(1).pushs(ENTER).pushb(4).pushb(1).builtin(99, 4, 0)  # Command.OK
update.ldl(1).builtin(100, 1, 0).builtin(8193, 0, 1).stl(2)
update.ldl(2).jmp(35, 'form')  # resumed with 0 by a -2, with 1 by the command
update.pushs(USER).ldl(1).pushb(0).builtin(101, 2, 1).builtin(4098, 2, 0)
update.pushs(PASS).ldl(1).pushb(1).builtin(101, 2, 1).builtin(4098, 2, 0)
update.pushs(URL).pushs(ADDRESS).builtin(4098, 2, 0)
update.ldg(3).jmp(34, 'login')
update.pushb(1).stg(0).pushb(1).stg(1).builtin(8193, 0, 1).stl(2)  # RequestTask: 1 connected, 0 not
update.ldl(2).jmp(34, 'connected').pushs(FAILED).stl(0).jmp(33, 'form')
update.label('connected').pushb(1).stg(3)
update.label('login').builtin(207, 0, 0)
update.pushb(9).builtin(113, 1, 1).stl(1)
for key in (USER, PASS, ROLE):
    update.ldl(1).pushs(key).builtin(4100, 1, 1).builtin(123, 2, 0)
update.ldl(1).pushs(MODEL).builtin(4100, 1, 1).pushs(JVM).builtin(4100, 1, 1).builtin(34, 2, 1)
update.builtin(123, 2, 0)
update.ldl(1).pushs(VERSION).builtin(4100, 1, 1).pushs(DASH).builtin(34, 2, 1)
update.pushs(CHANNEL).builtin(4100, 1, 1).builtin(34, 2, 1).pushs(DASH).builtin(34, 2, 1)
update.pushs(SERIAL).builtin(4100, 1, 1).builtin(34, 2, 1).builtin(123, 2, 0)
update.ldl(1).pushb(0).builtin(124, 2, 0)
update.pushb(2).stg(0).ldl(1).builtin(136, 1, 0)
update.builtin(8193, 0, 1).stl(0).jmp(33, 'form')  # resumed with the refusal's text, or 0 by a -2
update.done()

fns = [egl.Fn('init'), resume, packet, update, egl.Fn('paint'), egl.Fn('release')]
with open(os.path.join(root, 'src', 'main', 'resources', 'ui_gamemenu_Midp2Small.etf.gz'), 'wb') as f:
    f.write(egl.build('ui_gamemenu', strings, fns, nglobals=4, stack=32))
