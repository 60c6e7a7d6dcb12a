#!/usr/bin/env python3
"""The stand-in's tasks (not the real game's): writes tasks.properties, which Tasks.java reads, and
data/quest.etf, the file of the stage package that holds each task's condition script (an ETF file,
EtfFile.read, of EGL programs, one per task id, that Util.evaluate runs: function 0 leaves 1 when
the task's flag is set, builtin 1). Run it after changing a list: python3 stubs/standin/tasks.py
"""
import os, struct, sys, gzip

here = os.path.dirname(os.path.abspath(__file__))
sys.path[:0] = [os.path.join(here, '..', '..', '..', 'shared', 'etf'), '/work/shared/etf']
import egl

# (id, map id, giver NPC (0: a new character has the task), reporter NPC, level, flag (< 128) that
# the stand-in sets once the task is met, item asked for, how many (0: met when taken), title, text)
TASKS = [
    (1, 16, 4, 1, 1, 101, 1001, 2, 'Травы для старика',
     'Знахарка просит собрать на лугу две травы и отнести их старику.'),
    (2, 16, 0, 2, 1, 102, 0, 0, 'Знакомство', 'Стражник ждёт нового жителя деревни: подойди к нему.'),
]
# (id, with kind 2 in bits 13-15; map id, kind (3 and 7 draw frames 2-4 of res.pip), level)
BOARDS = [(0x4000 | 1, 16, 3, 1), (0x4000 | 2, 16, 3, 1)]
ITEMS = {3: (1001, 'Трава')}  # what a board of a kind gives: item id, name


def condition(flag):
    f = egl.Fn('met').pushb(flag).pushb(1).builtin(1, 2, 1).op(38)
    return gzip.decompress(egl.build('quest', [], [f]))


def etf(scripts):
    entries = b''.join(struct.pack('>ih', key, len(s)) + s for key, s in scripts)
    body = struct.pack('>hhihhh', 1, 0, 0, 0, 0, 0) + b'\0\0' + struct.pack('>h', 0)
    return b'ETF\0' + body + struct.pack('>Hhh', 0x4354, len(scripts), len(entries)) + entries


with open(os.path.join(here, 'tasks.properties'), 'w', encoding='utf-8') as f:
    f.write("# The stand-in's tasks, boards and what boards give, written by tasks.py; read by Tasks.java.\n")
    f.writelines('task.%d=%s\n' % (t[0], '|'.join(map(str, t[1:]))) for t in TASKS)
    f.writelines('board.%d=%d|%d|%d\n' % b for b in BOARDS)
    f.writelines('item.%d=%d|%s\n' % (kind, item, name) for kind, (item, name) in sorted(ITEMS.items()))
with open(os.path.join(here, 'data', 'quest.etf'), 'wb') as f:
    f.write(etf([(t[0], condition(t[5])) for t in TASKS]))
