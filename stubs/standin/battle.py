"""The stand-in's battle data, readable; run it to rebuild the two files it writes:

atk.fml (beside the data folder): the attack rules. The stand-in sends it after login (11, sub-type 13)
and the client runs its chunks in BytecodeInterpreter (Combatant.tryAttack, applySkillEffect). The file
is u8 chunk count, then per chunk u16 length and the bytes: code[0] registers, code[1] stack depth, then
the instructions. In a chunk, self is the attacker and other the target; stats are Combatant's indexes
(6/27 least/most physical attack, 7/28 magic attack, 10/11 physical/magic armour, 12 healing, 15 hit,
16 evasion, 17 critical) and cfg N is column N of the skill's tier row (all 0 for a plain attack).

data/m.d (in the stage package): the monster templates that AvatarSprite.readFrom reads; a map's
monster picks them by index in its trigger records.
"""
import os
import struct

# BytecodeInterpreter's opcodes
OPS = {'self': 5, 'other': 7, 'cfg': 9, 'load': 10, 'store': 11, 'pop': 12, 'dup': 13, 'swap': 14,
       'jnz': 15, 'jlt': 16, 'ret': 17, 'add': 18, 'sub': 19, 'mul': 20, 'div': 21, 'random': 24, 'jmp': 27}


def chunk(text, registers=0, depth=8):
    """Assembles one line per instruction: 'push 5', 'self 6', 'jlt label', 'label:'."""
    lines = [l.split('#')[0].split() for l in text.strip().splitlines()]
    lines = [l for l in lines if l]
    for final in (False, True):
        code, labels, fixups = bytearray([registers, depth]), {}, []
        for l in lines:
            if l[0].endswith(':'):
                labels[l[0][:-1]] = len(code)
            elif l[0] == 'push':
                code += b'\4' + struct.pack('>i', int(l[1]))
            elif l[0] in ('jnz', 'jlt', 'jmp'):
                code += bytes([OPS[l[0]], 0, 0])
                fixups.append((len(code), l[1]))
            else:
                code.append(OPS[l[0]])
                if len(l) > 1:
                    code.append(int(l[1]))
    for end, label in fixups:  # offsets count from the byte after the jump
        code[end - 2:end] = struct.pack('>h', labels[label] - end)
    return bytes(code)


def damage(attack_low, attack_high, armour):
    """random(least..most attack) * (100 + cfg 0) / 100 + cfg 1 - half the target's armour, at least 1."""
    return chunk(f'''
        self {attack_low}
        self {attack_high}
        random
        push 100
        cfg 0
        add
        mul
        push 100
        div
        cfg 1
        add
        other {armour}
        push 2
        div
        sub
        dup
        push 1
        jlt least
        ret
    least:
        push 1
        ret''')


# A hit when random(1..100) <= the attacker's hit less the target's evasion.
HIT = chunk('''
        push 1
        push 100
        random
        self 15
        other 16
        sub
        push 1
        add
        jlt hit
        push 0
        ret
    hit:
        push 1
        ret''')

# A critical hit (double damage) when random(1..100) <= a quarter of the attacker's critical value.
CRITICAL = chunk('''
        push 1
        push 100
        random
        self 17
        push 4
        div
        push 1
        add
        jlt critical
        push 0
        ret
    critical:
        push 1
        ret''')

# Healing: the healer's healing value plus cfg 0.
HEAL = chunk('''
        self 12
        cfg 0
        add
        ret''')

RULES = [
    damage(6, 27, 10),  # 0: a plain attack of classes 0 and 2; a physical skill of class 0
    damage(6, 27, 10),  # 1: the same for class 1 (and class 3)
    damage(7, 28, 11),  # 2: a magic skill
    HIT,                # 3: whether a physical blow hits
    HIT,                # 4: whether a magic blow hits
    CRITICAL,           # 5: whether a hit is critical
    HEAL,               # 6: the amount a healing skill restores
]

# Monster templates, in AvatarSprite.readFrom's order. stats: 2 vitality (max hp = (20 + 5 level)
# level / 9 + 7 vitality - 11 + hp), 1, 4, 3, 5; attack adds to the level's base attack.
MONSTERS = [
    dict(image=1, name='Волк', level=1, vitality=10, attack=-10, armour=6),
    dict(image=2, name='Медведь', level=10, vitality=10, attack=0, armour=10),
    dict(image=3, name='Разбойник', level=1, vitality=10, attack=0, armour=6),
]


def template(m):
    out = struct.pack('>h', m['image'])
    name = m['name'].encode('utf-8')
    out += struct.pack('>H', len(name)) + name
    out += struct.pack('>bh', 0, m['level'])                # flags (class 0), level
    out += struct.pack('>5h', m['vitality'], 10, 10, 10, 10)  # stats 2, 1, 4, 3, 5
    out += struct.pack('>2h', m['attack'], 0)               # added to attack (6/27), magic attack (7/28)
    out += struct.pack('>3h', 0, 0, m['armour'])            # stats 8, 9, 10
    out += struct.pack('>6h', 0, 0, 0, 0, 0, 0)             # stats 18-22, 12
    out += struct.pack('>ii', 0, 0)                         # hp and mp added to the maximum
    out += struct.pack('>3h', 0, 0, 0)                      # 15-17 (readFrom sets them itself)
    out += bytes([0, 0])                                    # unused byte, no 3-byte records
    return out


if __name__ == '__main__':
    here = os.path.dirname(os.path.abspath(__file__))
    with open(os.path.join(here, 'atk.fml'), 'wb') as f:
        f.write(bytes([len(RULES)]) + b''.join(struct.pack('>H', len(c)) + c for c in RULES))
    with open(os.path.join(here, 'data', 'm.d'), 'wb') as f:
        f.write(bytes([len(MONSTERS)]) + b''.join(template(m) for m in MONSTERS))
