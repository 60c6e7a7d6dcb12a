#!/usr/bin/env python3
"""The stand-in's maps (not the real game's): writes data/<chapter>/map_<sub>.m, the client's map
files (Game.loadMap), and words.properties, what each NPC says,
from the lists below; and, from TASKS, BOARDS and ITEMS, tasks.properties, which Tasks.java reads,
and data/<chapter>/quest.etf, the file of the stage package that holds each task's condition script
(an ETF file, EtfFile.read, of EGL programs by task id that Util.evaluate runs: function 0 leaves 1
when the task's flag is set, builtin 1). Run it after changing a list: python3 stubs/standin/maps.py
A map id is chapter << 4 | sub; positions are tiles (16 px, stage.s). The player's hit box is the
tile row above its feet, so an arrival tile (x, y) puts it on row y - 1.
"""
import gzip, os, struct, sys

here = os.path.dirname(os.path.abspath(__file__))
sys.path[:0] = [os.path.join(here, '..', '..', '..', 'shared', 'etf'), '/work/shared/etf']
import egl

MAPS = {
    (1, 0): dict(
        name='Деревня', size=(32, 32),
        # (x, y, to (chapter, sub), to x, to y, label, check): check 0 moves at once; any other
        # check is asked of the stand-in ("checkdoor"), which lets through players of that level
        doors=[
            (12, 16, (1, 1), 20, 16, 'Лес', 0),
            (26, 16, (2, 0), 16, 16, 'Горы', 0),
        ],
        # (type code, image id, name, x, y, action, words; None: nothing to say); type codes are
        # unique; the client keeps the image of an NPC of action 6 apart (set 4 of its cache)
        npcs=[
            (1, 1, 'Старик', 16, 12, 0, 'Здравствуй, путник! Из леса в деревню ведёт тропа.'),
            (2, 2, 'Стражник', 16, 18, 6, None),
            (4, 1, 'Знахарка', 14, 15, 0, None),
        ],
        # (x, y, kind (3 and 7 draw frames 2-4 of res.pip), level): boards to gather
        boards=[(21, 12, 3, 1), (23, 12, 3, 1)],
    ),
    (1, 1): dict(
        name='Лес', size=(24, 24),
        doors=[
            (23, 15, (1, 0), 14, 17, 'Деревня', 0),
            (17, 15, (2, 0), 16, 16, 'Застава', 2),
            (20, 12, (1, 0), 16, 16, 'Тропа', 1),
        ],
        npcs=[
            (5, 1, 'Лесник', 20, 18, 0, None),
        ],
    ),
    (2, 0): dict(
        name='Горы', size=(32, 32),
        doors=[
            (13, 15, (1, 0), 24, 17, 'Деревня', 0),
        ],
        npcs=[
            (3, 1, 'Отшельник', 16, 12, 0, 'Горы помнят всех, кто прошёл заставу.'),
        ],
        # (type code, image id, name, x, y, sight, reach, templates, server): a monster chases a
        # player within sight and fights it within reach (half tiles, Actor.update), as the
        # templates of data/m.d it names (battle.py); a monster for the server fights through it
        monsters=[
            (101, 1, 'Волк', 22, 16, 6, 2, [0], False),
            (102, 1, 'Медведь', 10, 17, 6, 2, [1], False),
            (103, 1, 'Разбойник', 10, 13, 6, 2, [2], True),
        ],
    ),
}

FLAGS = 0x81  # an NPC is solid (talked to) and active

# (id, map (chapter, sub), giver NPC (0: a new character has the task), reporter NPC, level, flag
# (< 128) that the stand-in sets once the task is met, item asked for, how many (0: met when
# taken), title, text)
TASKS = [
    (1, (1, 0), 4, 1, 1, 101, 1001, 2, 'Травы для старика',
     'Знахарка просит собрать на лугу две травы и отнести их старику.'),
    (2, (1, 0), 0, 2, 1, 102, 0, 0, 'Знакомство', 'Стражник ждёт нового жителя деревни: подойди к нему.'),
]
ITEMS = {3: (1001, 'Трава')}  # what a board of a kind gives: item id, name


def utf(s):
    b = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for these texts
    return struct.pack('>H', len(b)) + b


def rle(tiles):
    """Bytes 0-207 stand for themselves; 208-255 repeat the next byte (v - 205) times."""
    out, i = bytearray(), 0
    while i < len(tiles):
        n = 1
        while i + n < len(tiles) and tiles[i + n] == tiles[i] and n < 50:
            n += 1
        out += bytes([n + 205, tiles[i]]) if n >= 3 else bytes(tiles[i:i + n])
        i += n
    return bytes(out)


def map_file(m):
    w, h = m['size']
    tiles = rle([0] * (w * h))
    out = bytearray(struct.pack('>biBB', 1, 1, w, h) + utf(m['name']) + struct.pack('>h', len(tiles)) + tiles)
    out += struct.pack('>h', 0)  # decorations (frames of npc.p): none
    out += struct.pack('>h', len(m.get('monsters', [])))  # monsters (Actor.loadFromStream records)
    for code, image, name, x, y, sight, reach, templates, server in m.get('monsters', []):
        # flags 0x80 active, 2 fought through the server; facing, back 10 s after a defeat, place,
        # action, sight and reach, no bounds, no path, then (template, chance %) per template
        out += struct.pack('>ihB', code, image, 0x82 if server else 0x80) + utf(name)
        out += struct.pack('>bhbbbB', 0, 10, x, y, 0, sight << 3 | reach) + bytes(5)
        out += struct.pack('>b', len(templates)) + b''.join(struct.pack('>bh', t, 100) for t in templates)
    out += struct.pack('>h', len(m['npcs']))
    for code, image, name, x, y, action, words in m['npcs']:
        out += struct.pack('>ih', code, image) + utf(name) + struct.pack('>bbhbB', x, y, 0, action, FLAGS)
    out += struct.pack('>h', len(m.get('boards', [])))
    for board, (x, y, kind, level) in zip(m['board ids'], m.get('boards', [])):
        out += struct.pack('>iBBBBBxx', board, x, y, level, kind, 0)  # hidden until the stand-in's 80
    out += struct.pack('>B', len(m['doors']))
    for x, y, (chapter, sub), tx, ty, label, check in m['doors']:
        out += struct.pack('>BBhBB', x, y, chapter << 4 | sub, tx, ty) + utf(label) + struct.pack('>h', check)
    return bytes(out)


def condition(flag):
    f = egl.Fn('met').pushb(flag).pushb(1).builtin(1, 2, 1).op(38)
    return gzip.decompress(egl.build('quest', [], [f]))


def etf(scripts):
    entries = b''.join(struct.pack('>ih', key, len(s)) + s for key, s in scripts)
    head = struct.pack('>hhihhh', 1, 0, 0, 0, 0, 0) + b'\0\0' + struct.pack('>h', 0)
    return b'ETF\0' + head + struct.pack('>Hhh', 0x4354, len(scripts), len(entries)) + entries


boards = []  # (id with kind 2 in bits 13-15, map id, kind, level)
for (chapter, sub), m in sorted(MAPS.items()):
    m['board ids'] = [0x4000 | len(boards) + 1 + i for i in range(len(m.get('boards', [])))]
    boards += [(b, chapter << 4 | sub, kind, level) for b, (x, y, kind, level) in zip(m['board ids'], m.get('boards', []))]
words = {}
for (chapter, sub), m in sorted(MAPS.items()):
    folder = os.path.join(here, 'data', str(chapter))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'map_%d.m' % sub), 'wb') as f:
        f.write(map_file(m))
    for npc in m['npcs']:
        assert npc[0] not in words, 'type code %d twice' % npc[0]
        words[npc[0]] = npc[6]
with open(os.path.join(here, 'words.properties'), 'w', encoding='utf-8') as f:
    f.write('# What each NPC says (type code=words), written by maps.py; the others have nothing to say.\n')
    f.writelines('%d=%s\n' % (code, text) for code, text in sorted(words.items()) if text)
with open(os.path.join(here, 'tasks.properties'), 'w', encoding='utf-8') as f:
    f.write("# The stand-in's tasks (id=map|giver|reporter|level|flag|item|how many|title|text), boards\n"
            "# (id=map|kind|level) and what a board of a kind gives (item id|name), written by maps.py.\n")
    f.writelines('task.%d=%d|%s\n' % (t[0], t[1][0] << 4 | t[1][1], '|'.join(map(str, t[2:]))) for t in TASKS)
    f.writelines('board.%d=%d|%d|%d\n' % b for b in boards)
    f.writelines('item.%d=%d|%s\n' % (kind, item, name) for kind, (item, name) in sorted(ITEMS.items()))
for chapter in sorted(set(t[1][0] for t in TASKS)):
    with open(os.path.join(here, 'data', str(chapter), 'quest.etf'), 'wb') as f:
        f.write(etf([(t[0], condition(t[5])) for t in TASKS if t[1][0] == chapter]))
