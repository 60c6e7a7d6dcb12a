"""ui_quickmenu: the quick menu on another player, in its plainest working form.

Game.handleActionKey opens it when fire is pressed within reach of another player, with the Registry
holding qmTargetID, qmTargetName and qmTargetType. It shows a popup (builtin 4355, the kind of
ChatMenu's) titled with the player's name, over the world (the layer is hidden), and runs the chosen
entry, the actions that the Java side offers on a person in the chat list (ChatMenu.executeAction):
- "Написать": a form for a private line, sent as chat 72 {i 0, S "", i -8, S "/name text"}, as
  GameTask.commandAction sends a whisper;
- "Приглашенный в команду": the team invitation 40 {i 0, i 0, S "", i target id} (ChatMenu puts its
  own id first, which no builtin gives a script; the server knows the sender), then the notice
  "Доставлено!";
- "Инфо": ui_viewequip with Registry ui_parameter = the target's id;
- "Дуэль": the duel challenge 60 {i target id} (the server offers it to the target as its 60), then
  the notice "Доставлено!".
The 40 and the 60 await no answer (builtin 141 clears the packet's open flag), as ChatMenu sends its 40.
Then the layer disposes of itself; cancelling (right soft key) only closes it.
Run with python3 to write src/main/resources/ui_quickmenu_Midp2Small.etf.gz.
"""
import os, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..')
for path in (os.path.join(ROOT, '..', 'shared', 'etf'), '/work/shared/etf'):
    if os.path.exists(os.path.join(path, 'egl.py')):
        sys.path.insert(0, path)
        break
import egl

# The entries, in order: (label, branch).
ENTRIES = [('Написать', 'whisper'), ('Приглашенный в команду', 'invite'), ('Инфо', 'info'), ('Дуэль', 'challenge')]

STRINGS = ['qmTargetName', 'qmTargetID', 'Содержание: (менее 30 слов)', 'Отправить', 'Чтобы вернуться',
           '', '/', ' ', 'Доставлено!', 'ui_parameter', 'ui_viewequip'] + [label for label, _ in ENTRIES]
S = dict((s, i) for i, s in enumerate(STRINGS))

def whisper(f):
    # locals: 2 the form, 3 the text
    f.pushs(S['qmTargetName']).builtin(4100, 1, 1).builtin(97, 1, 1).stl(2)
    f.ldl(2).pushs(S['Содержание: (менее 30 слов)']).pushs(S['']).push(200).pushb(0).builtin(98, 5, 0)
    f.ldl(2).pushs(S['Отправить']).pushb(8).pushb(0).builtin(99, 4, 0)
    f.ldl(2).pushs(S['Чтобы вернуться']).pushb(2).pushb(0).builtin(99, 4, 0)
    f.ldl(2).builtin(100, 1, 0)
    f.builtin(8193, 0, 1).stl(3)                      # halts until a command of the form
    f.builtin(103, 0, 1).pushs(S['Отправить']).builtin(39, 2, 1).jmp(35, 'close')
    f.ldl(2).pushb(0).builtin(101, 2, 1).builtin(41, 1, 1).stl(3)
    f.ldl(3).builtin(35, 1, 1).op(21, 0).jmp(35, 'close')   # an empty line is not sent
    f.pushs(S['/']).pushs(S['qmTargetName']).builtin(4100, 1, 1).builtin(34, 2, 1)
    f.pushs(S[' ']).builtin(34, 2, 1).ldl(3).builtin(34, 2, 1).stl(3)
    f.push(72).builtin(113, 1, 1).stl(2)
    f.ldl(2).pushb(0).builtin(121, 2, 0).ldl(2).pushs(S['']).builtin(123, 2, 0)
    f.ldl(2).pushb(-8).builtin(121, 2, 0).ldl(2).ldl(3).builtin(123, 2, 0)
    f.ldl(2).builtin(136, 1, 1).stl(3)

def invite(f):
    f.push(40).builtin(113, 1, 1).stl(2)
    f.ldl(2).pushb(0).builtin(121, 2, 0).ldl(2).pushb(0).builtin(121, 2, 0)
    f.ldl(2).pushs(S['']).builtin(123, 2, 0)
    f.ldl(2).pushs(S['qmTargetID']).builtin(4099, 1, 1).builtin(121, 2, 0)
    f.ldl(2).pushb(0).builtin(141, 2, 0)               # no answer awaited, as ChatMenu sends it
    f.ldl(2).builtin(136, 1, 1).stl(3)
    f.pushs(S['Доставлено!']).builtin(8200, 1, 0)

def info(f):
    f.pushs(S['ui_parameter']).pushs(S['qmTargetID']).builtin(4099, 1, 1).builtin(15, 1, 1).builtin(4098, 2, 0)
    f.pushs(S['ui_viewequip']).pushb(1).builtin(4362, 2, 0)

def challenge(f):
    f.push(60).builtin(113, 1, 1).stl(2)
    f.ldl(2).pushs(S['qmTargetID']).builtin(4099, 1, 1).builtin(121, 2, 0)
    f.ldl(2).pushb(0).builtin(141, 2, 0)               # no answer awaited, as ChatMenu sends it
    f.ldl(2).builtin(136, 1, 1).stl(3)
    f.pushs(S['Доставлено!']).builtin(8200, 1, 0)

BRANCHES = {'whisper': whisper, 'invite': invite, 'info': info, 'challenge': challenge}

init = egl.Fn('init').pushb(1).builtin(4353, 1, 0).ret().done()   # hidden: the world stays drawn
update = egl.Fn('update', 4)   # locals: 0 the entries, 1 the choice, 2 and 3 the branches'
update.pushb(len(ENTRIES)).op(56, 4).stl(0)
for k, (label, _) in enumerate(ENTRIES):
    update.pushs(S[label]).ldl(0).op(41, k)
update.pushs(S['qmTargetName']).builtin(4100, 1, 1).ldl(0).pushb(-1).pushb(-1).pushb(1).pushb(1)
update.builtin(4355, 6, 0)
update.builtin(8193, 0, 1).jmp(35, 'close')           # halts until the popup ends: 1 chosen, 0 cancelled
update.builtin(4361, 0, 1).stl(1)
for k, (_, branch) in enumerate(ENTRIES):
    update.ldl(1).op(20, k).jmp(34, branch)
update.jmp(33, 'close')
for _, branch in ENTRIES:
    update.label(branch)
    BRANCHES[branch](update)
    update.jmp(33, 'close')
update.label('close').builtin(4354, 0, 0).ret().done()

fns = [init, egl.Fn('resume'), egl.Fn('packet'), update, egl.Fn('paint'), egl.Fn('release')]
out = os.path.join(ROOT, 'src', 'main', 'resources', 'ui_quickmenu_Midp2Small.etf.gz')
open(out, 'wb').write(egl.build('ui_quickmenu', STRINGS, fns))
