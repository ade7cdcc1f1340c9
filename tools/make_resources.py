#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (run from the project root).

Formats are the ones the loaders read (GameResources, MusicPlayer, GameCanvas, BaseSprite):
counts are 2-byte unsigned and strings DataOutput.writeUTF, all big-endian. Images are blank
placeholders (one flat colour each) of the sizes the code cuts from; music is a silent MIDI file
padded to the exact byte size in ResourceIndex.
"""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')


def b(v):
    return struct.pack('>b', v)


def s(v):
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def count(v):
    return struct.pack('>H', v)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def png(w, h, rgba, band=0):
    """One flat colour; with band > 0, horizontal bands of that height, each a shade lighter, so
    the rows of a label strip can be told apart."""
    raw = b''
    for y in range(h):
        k = y // band if band else 0
        shade = bytes(min(255, c + 24 * (k % 6)) if i < 3 else c for i, c in enumerate(rgba))
        raw += b'\0' + shade * w

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def texts(n, entries):
    write('/t%d' % n, count(len(entries)) + b''.join(utf(t) for t in entries))


def table(n, columns, rows):
    """columns: list of types (2 = short, else byte); rows: lists of values."""
    data = b(len(columns)) + b(len(rows)) + b''.join(b(t) for t in columns)
    for r in rows:
        data += b''.join(s(v) if t == 2 else b(v) for t, v in zip(columns, r))
    write('/a%d' % n, data)


def sprite(n, modules, frames, sequences):
    """modules: (slot, x, y, w, h); frames: lists of parts (module, dx, dy, transform);
    sequences: lists of steps (frame, ticks, dx, dy). Read as BaseSprite's comment says."""
    data = s(0) + utf('u%d' % n)
    data += b(len(modules)) + b''.join(s(m[1]) + s(m[2]) for m in modules)
    data += s(len(modules)) + b''.join(s(k) + b(m[0]) + s(m[3]) + s(m[4]) for k, m in enumerate(modules))
    data += s(4 * sum(len(f) for f in frames)) + s(len(frames))
    for f in frames:
        data += s(len(f)) + b''.join(s(p[0]) + s(p[1]) + s(p[2]) + b(p[3]) for p in f)
    data += s(sum(len(q) for q in sequences)) + b(len(sequences))
    for q in sequences:
        data += s(len(q)) + b''.join(s(st[0]) + s(st[1]) + s(st[2]) + s(st[3]) for st in q)
    data += s(0) * 5  # actions, links, anchors, hit boxes, pivots
    write('/u%d' % n, data)


def groups(gs):
    """gs: list of groups, each a list of commands (byte lists) for CommandInterpreter."""
    data = s(len(gs))
    for g in gs:
        data += count(0) + i32(len(g))
        for c in g:
            data += i32(len(c)) + bytes(v & 0xFF for v in c)
    return data


def node(kind, x, y, visible=True, active=True, children=(), data=()):
    """kind: 'branch', 'sprite' (data = row, sequence) or 'image' (data = img, sx, sy, w, h)."""
    flag = (0x40 if visible else 0) | (0x20 if active else 0)
    if kind == 'branch':
        out = b(-128 | flag | len(children)) + s(x) + s(y)
        return out + b''.join(children)
    if kind == 'sprite':
        return b(flag | 2) + s(x) + s(y) + b(data[0]) + b(data[1])
    return b(flag | 5) + s(x) + s(y) + b''.join(s(v) for v in data)


def midi(size):
    head = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    return head + b'\0' * (size - len(head))


# ──────────────────────────────────────────────
#  Text tables: plain labels that say what each entry is for
# ──────────────────────────────────────────────

T0 = {
    0: 'Received:', 1: 'Move speed', 2: 'Volume', 3: 'Battle scenes', 4: 'Normal', 5: 'Fast',
    6: 'On', 7: 'Off', 8: 'Low', 9: 'Medium', 10: 'High', 11: 'Win:', 12: 'Lose:',
    34: 'Resume', 38: 'Turn the sound on?', 39: 'Open', 40: 'Exit', 42: 'Loading ',
    44: 'Nothing to use', 45: 'Level XX', 46: 'Choose a save slot', 47: 'Slot 1', 48: 'Slot 2',
    49: 'Empty', 50: 'Continue', 51: 'Clear', 58: 'No skill', 59: 'Restart the level?',
    60: 'End this turn?', 61: 'Return to the title?', 62: 'Quit the game?', 63: 'Use this item?',
    64: 'Save the game?', 65: 'Clear this slot?', 66: 'Your bag is full', 67: 'Drop an item',
    68: ' is used up', 69: 'Paused', 71: 'Start the battle?', 74: 'Game saved', 76: ' joins you',
    77: 'Buy: double speed', 78: 'Buy: level up all', 79: 'Please wait', 80: 'A unit is at level 99',
}
T0[35] = ('Credits\n\nA turn-based tactics game\nfor MIDP 2 phones.\n\nProgram: the game team\n'
          'Art: placeholder\nMusic: placeholder\n\nThis text scrolls\nand starts over\nat the end.\n\n'
          'Thanks for playing.')

HELP_TOPICS = [  # (title id, lines) as GameCanvas.helpTopics lists them
    (1, 6), (8, 1), (15, 1), (19, 1), (25, 3), (40, 6), (48, 4), (58, 2), (103, 1), (66, 3),
    (71, 2), (76, 2), (80, 2), (84, 3), (88, 1), (95, 1)]


def help_table():
    t = ['Help text %d (not a topic line)' % i for i in range(105)]
    for n, (title, lines) in enumerate(HELP_TOPICS):
        t[title] = 'Help topic %d' % (n + 1)
        for k in range(lines):
            t[title + 1 + k] = ('Topic %d, line %d: arrows move, Enter or 5 confirms, the right '
                                'soft key goes back.' % (n + 1, k + 1))
    return t


def text_tables():
    texts(0, [T0.get(i, 'Text %d (unused)' % i) for i in range(81)])
    texts(21, ['Loading tip %d' % i for i in range(6)])
    texts(24, help_table())


# ──────────────────────────────────────────────
#  "/e1": the UI node tree (100 active nodes, numbered in pre-order)
# ──────────────────────────────────────────────

BLANK, LIGHT, MARK, PANEL, LABELS, ACTIONS, ROWS = 15, 200, 201, 202, 14, 203, 204


def img(x, y, w, h, image=BLANK, sx=0, sy=0, visible=True, active=True):
    return node('image', x, y, visible, active, data=(image, sx, sy, w, h))


def spr(x, y, row, seq, visible=True):
    return node('sprite', x, y, visible, data=(row, seq))


def branch(x, y, children, visible=True, active=True):
    return node('branch', x, y, visible, active, children)


def panel(w, h):
    """Inactive background leaf: drawn, but takes no index."""
    return img(0, 0, w, h, PANEL, active=False)


def rows(n):
    """Inactive menu rows of 24 px, one label band each (the menu's labels are art)."""
    return [img(0, 24 * k, 96, 24, ROWS, 0, 24 * k, active=False) for k in range(n)]


def ui_tree():
    def row_with(y, *children):
        return branch(0, y, list(children))
    items = [row_with(24 * r, img(100, 4, 16, 16, MARK, visible=False), spr(8, 4, 14, 0)) for r in range(4)]
    shop = [row_with(24 * r, spr(8, 4, 14, 0, visible=False)) for r in range(5)]
    top = [
        branch(0, 0, rows(7) + [img(0, 0, 96, 24, LIGHT)]),                                     # 0, 1
        branch(0, 0, [img(0, 0, 48, 24, LIGHT)]
               + [img(0, 24 * k, 48, 24, ACTIONS, 0, 24 * k) for k in range(10)]),             # 2, 3, 4..13
        img(0, 0, 1, 1, visible=False),                                                         # 14
        branch(0, 0, [panel(120, 120)] + items
               + [row_with(96, img(100, 4, 16, 16, MARK, visible=False), spr(8, 4, 14, 0)),
                  img(0, 0, 120, 24, LIGHT)]),                                                  # 15..31
        branch(0, 0, [panel(176, 120)] + shop + [img(0, 0, 176, 24, LIGHT)]),                   # 32..43
        branch(0, 0, [panel(176, 106), spr(8, 8, 14, 0), spr(150, 8, 14, 0),
                      img(28, 8, 16, 16, MARK, visible=False), img(130, 8, 16, 16, MARK, visible=False)]),  # 44..48
        img(0, 0, 1, 1, visible=False), img(0, 0, 1, 1, visible=False),                          # 49, 50
        branch(0, 0, [panel(70, 48), img(0, 0, 70, 24, LIGHT),
                      row_with(0, img(8, 4, 54, 16, LABELS, 0, 208)),
                      row_with(24, img(8, 4, 54, 16, LABELS, 0, 224))]),                       # 51..56
        branch(0, 0, [branch(-60, 0, [spr(0, 0, 14, 0)])]),                                     # 57..59
        img(0, 0, 82, 24, PANEL),                                                               # 60
        branch(0, 0, [panel(176, 60), spr(8, 8, 14, 0)]),                                       # 61, 62
        branch(0, 0, [panel(176, 120), spr(8, 8, 14, 0)]),                                      # 63, 64
        branch(0, 0, [branch(0, 0, [spr(0, 0, 104, 0), spr(40, -40, 13, 0, visible=False),
                                    spr(160, 120, 15, 0), spr(147, 160, 14, 0, visible=False),
                                    spr(173, 160, 14, 0, visible=False),
                                    spr(100, 220, 14, 0, visible=False),
                                    spr(200, 200, 14, 0, visible=False),
                                    spr(0, 0, 106, 0, visible=False)], visible=False),
                      spr(160, 120, 10, 0, visible=False)]),                                    # 65..75
        branch(0, 0, [img(0, 0, 176, 208, PANEL), img(100, 12, 29, 15, 168, 0, 45),
                      img(136, 12, 40, 16, MARK), img(136, 12, 40, 16, MARK, visible=False)]),  # 76..80
        img(0, 0, 1, 1, visible=False),                                                         # 81
        branch(0, 0, [img(-80, -60, 160, 120, PANEL), img(-80, -60, 160, 120, PANEL, visible=False),
                      img(-80, -60, 160, 120, PANEL, visible=False)]),                          # 82..85
        img(-40, -20, 80, 40),                                                                  # 86
        img(0, 0, 1, 1, visible=False),                                                         # 87
        branch(0, 0, [panel(120, 30), spr(8, 6, 14, 0)]),                                       # 88, 89
        branch(0, 0, rows(4) + [img(0, 0, 96, 24, LIGHT)]),                                     # 90, 91
        branch(0, 0, [panel(120, 120)] + [spr(8, 4 + 24 * i, 14, 0, visible=False) for i in range(5)]
               + [img(0, 0, 120, 24, LIGHT), img(0, 0, 8, 16, MARK)]),                          # 92..99
    ]
    root = branch(0, 0, top, active=False)
    return b(0) + s(0) + count(100) + root


# ──────────────────────────────────────────────
#  Sprites ("/u<id>") and the sequence table ("/o")
# ──────────────────────────────────────────────

# id: (module width, height, offset of its top-left from the sprite's point)
SPRITES = {0: (24, 24, 0, 0), 1: (16, 16, 0, 0), 2: (48, 48, -24, -48), 3: (320, 240, 0, 0),
           4: (120, 40, -60, -20)}
SEQUENCES = 24  # each one step of 8 ticks


def sprites():
    for n, (w, h, dx, dy) in SPRITES.items():
        sprite(n, [(0, 0, 0, w, h)], [[(0, dx, dy, 0)]], [[(0, 8, 0, 0)] for _ in range(SEQUENCES)])


def sequence_rows():
    """Row r = [sprite id, image ids of the sprite's local images...]."""
    rows = [[0, 113] for _ in range(110)]
    rows[9] = rows[107] = [0, 114]
    rows[10] = [3, 118]
    rows[11] = [0, 112]
    rows[13] = rows[15] = [2, 122]
    rows[14] = [1, 115]
    rows[40], rows[41] = [0, 110], [0, 111]
    rows[42] = rows[43] = [2, 116]
    rows[66] = rows[67] = rows[68] = [2, 117]
    for r in range(69, 100):
        rows[r] = [4, 121]
    rows[100] = rows[101] = rows[105] = [4, 119]
    rows[102] = rows[103] = [4, 120]
    rows[104] = [3] + [123] * 12
    rows[106] = [2, 124, 124, 124]
    data = b(len(rows)) + b''.join(b(len(r)) for r in rows)
    write('/o', data + b''.join(s(v) for r in rows for v in r))


# ──────────────────────────────────────────────
#  Images: blank, one flat colour each (RGBA), sized as the code cuts them
# ──────────────────────────────────────────────

GREY, CLEAR = (128, 128, 128, 255), (0, 0, 0, 0)
IMAGES = {
    14: (54, 272, (90, 90, 40, 255)), 20: (504, 24, (255, 255, 255, 200)), 15: (176, 208, CLEAR), 24: (84, 10, (255, 255, 255, 255)),
    28: (84, 9, (255, 255, 255, 255)), 250: (84, 10, (255, 220, 0, 255)),
    69: (320, 80, (20, 20, 60, 220)), 105: (40, 40, (60, 60, 100, 255)), 262: (40, 40, (60, 60, 100, 255)),
    110: (24, 24, (40, 90, 220, 255)), 111: (24, 24, (220, 40, 40, 255)), 112: (24, 24, (255, 255, 0, 110)),
    113: (8, 8, (255, 255, 255, 255)), 114: (12, 12, (255, 200, 0, 255)), 115: (16, 16, (60, 200, 60, 255)),
    116: (48, 48, (200, 120, 40, 255)), 117: (48, 16, (255, 255, 255, 160)), 118: (320, 240, CLEAR),
    119: (120, 40, (250, 250, 250, 200)), 120: (120, 40, (180, 40, 40, 255)), 121: (40, 40, (90, 90, 90, 255)),
    122: (48, 48, (255, 255, 255, 90)), 123: (320, 240, (30, 60, 30, 255)), 124: (16, 16, (255, 255, 255, 255)),
    168: (29, 150, (200, 200, 200, 255)), 200: (176, 24, (255, 255, 160, 110)), 201: (16, 16, (255, 80, 80, 255)),
    202: (176, 240, (20, 30, 80, 200)), 203: (48, 240, (40, 40, 120, 220)), 204: (96, 168, (40, 40, 120, 220)), 226: (87, 114, (100, 60, 20, 255)), 248: (200, 60, (30, 30, 30, 230)),
    261: (28, 104, (100, 60, 20, 255)),
}


BANDS = {14: 16, 203: 24, 204: 24, 226: 19, 261: 13}  # label strips: one band per label row


def images():
    for n in range(263):
        w, h, colour = IMAGES.get(n, (24, 24, GREY))
        write('/i%d' % n, png(w, h, colour, BANDS.get(n, 0)))
    write('/index.png', png(320, 240, (60, 90, 140, 255)))
    write('/logo.png', png(120, 60, (240, 240, 240, 255)))


# ──────────────────────────────────────────────
#  Data tables, purchase table, sound
# ──────────────────────────────────────────────

def level_table():
    """"/a3" = GameScreen.levelData: per level file number, the number shown as "Level XX" and
    the gold handed out when it is won. File 3 is the new game's prologue, file 0 the first
    level (a slot's level byte starts at 0), file 4 the second."""
    table(3, [1, 2], [[1, 500], [0, 0], [0, 0], [0, 0], [2, 800], [3, 0]])


def purchase_table():
    """"/ss": 8 header bytes, strings, the price of one message, then per purchase id 0..10 the
    price, two strings the SMS text would use, the title and the note shown (a negative string
    index is template -n: {value} price, {price} per message, {sendtimes} messages)."""
    strings = ['Purchase', 'Price {value}: {sendtimes} messages of {price}. The left soft key buys, '
               'the right soft key cancels.', 'Full version: the levels after the first one',
               'Double speed on the map', 'Revive the fallen unit', 'Gold: 8000', 'Five shop items',
               'Level up all units', 'Shop item']
    titles = [2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8]
    rows = [[4, 0, 0, t, -1] for t in titles]
    data = b'\0' * 8 + b(len(strings)) + b''.join(utf(t) for t in strings) + b(2)
    write('/ss', data + b(len(rows)) + b''.join(b(v) for r in rows for v in r))


def music():
    for n, size in enumerate((2664, 3403, 4261)):
        write('/s%d' % n, midi(size))


def main():
    os.makedirs(OUT, exist_ok=True)
    text_tables()
    write('/e1', ui_tree())
    sprites()
    sequence_rows()
    images()
    level_table()
    purchase_table()
    music()


if __name__ == '__main__':
    main()
