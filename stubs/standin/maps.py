#!/usr/bin/env python3
"""The stand-in's maps (not the real game's): writes data/<chapter>/map_<sub>.m, the client's map
files (Game.loadMap; /work/shared/notes/protocol.md 5.3), and words.properties, what each NPC says,
from the lists below. Run it after changing a list: python3 stubs/standin/maps.py
A map id is chapter << 4 | sub; positions are tiles (16 px, stage.s). The player's hit box is the
tile row above its feet, so an arrival tile (x, y) puts it on row y - 1.
"""
import os, struct

MAPS = {
    (1, 0): dict(
        name='Деревня', size=(32, 32),
        # (x, y, to (chapter, sub), to x, to y, label, check): check 0 moves at once; any other
        # check is asked of the stand-in ("checkdoor"), which lets through players of that level
        doors=[
            (12, 15, (1, 1), 20, 16, 'Лес', 0),
            (26, 15, (2, 0), 16, 16, 'Горы', 0),
        ],
        # (type code, image id, name, x, y, words; None: nothing to say); type codes are unique
        npcs=[
            (1, 1, 'Старик', 16, 12, 'Здравствуй, путник! Из леса в деревню ведёт тропа.'),
            (2, 1, 'Стражник', 16, 18, None),
        ],
    ),
    (1, 1): dict(
        name='Лес', size=(24, 24),
        doors=[
            (23, 15, (1, 0), 14, 16, 'Деревня', 0),
            (17, 15, (2, 0), 16, 16, 'Застава', 2),
            (20, 12, (1, 0), 16, 16, 'Тропа', 1),
        ],
        npcs=[],
    ),
    (2, 0): dict(
        name='Горы', size=(32, 32),
        doors=[
            (13, 15, (1, 0), 24, 16, 'Деревня', 0),
        ],
        npcs=[
            (3, 1, 'Отшельник', 16, 12, 'Горы помнят всех, кто прошёл заставу.'),
        ],
    ),
}

FLAGS = 0x81  # an NPC is solid (talked to) and active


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
    out += struct.pack('>h', 0)  # monsters (Actor.loadFromStream records): none
    out += struct.pack('>h', len(m['npcs']))
    for code, image, name, x, y, words in m['npcs']:
        out += struct.pack('>ih', code, image) + utf(name) + struct.pack('>bbhbB', x, y, 0, 0, FLAGS)
    out += struct.pack('>h', 0)  # boards: none
    out += struct.pack('>B', len(m['doors']))
    for x, y, (chapter, sub), tx, ty, label, check in m['doors']:
        out += struct.pack('>BBhBB', x, y, chapter << 4 | sub, tx, ty) + utf(label) + struct.pack('>h', check)
    return bytes(out)


here = os.path.dirname(os.path.abspath(__file__))
words = {}
for (chapter, sub), m in sorted(MAPS.items()):
    folder = os.path.join(here, 'data', str(chapter))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'map_%d.m' % sub), 'wb') as f:
        f.write(map_file(m))
    for npc in m['npcs']:
        assert npc[0] not in words, 'type code %d twice' % npc[0]
        words[npc[0]] = npc[5]
with open(os.path.join(here, 'words.properties'), 'w', encoding='utf-8') as f:
    f.write('# What each NPC says (type code=words), written by maps.py; the others have nothing to say.\n')
    f.writelines('%d=%s\n' % (code, text) for code, text in sorted(words.items()) if text)
