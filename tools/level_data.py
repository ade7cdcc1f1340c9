#!/usr/bin/env python3
"""Writes the data of the new game's prologue, the first playable level and the level its victory
leads to into src/main/resources. Run from the project root after make_resources.py:
python3 tools/level_data.py

Files: /a0 classes, /a1 units, /a2 items, texts /t1 /t2 /t3 /t20 /t22 /t23, /999 preload lists,
/g global script groups, /m1 and /m2 maps, level files /e3 (a new game starts here: the
prologue), /e0 (the first level; a save slot's level byte starts at 0) and /e4 (the next level).

GameScreen modes (GameScreen.state) that play reaches with this data
  0  free map cursor; FIRE on a player unit -> 1, on another unit -> 4, on an empty cell -> 21
  1  player unit picked: move range shaded, arrows draw the path, FIRE walks it -> 2
  2  action menu after the move (handleActionMenu rows, see buildMenu):
       1 heal an adjacent hurt ally (class col 17 == 1) -> 8
       4 / 5 map shop A / B (unit on a CMD 4 record of type 3 / 4) -> 13
       6 attack (an enemy in weapon range) -> 6
       7 change weapon ("skills": bag items of the kind named by unit col 13) -> 5
       8 use a healing item (kind 8, unit hurt) -> 9
       9 wait (ends the unit's action)
  3  system menu (left soft key in mode 0; also the state startStage leaves a new game in):
       0 general shop (shopItemsC) -> 13, 1 purchases -> 26, 2 settings -> 17, 3 help -> 27,
       4 save, 5 restart level, 6 quit to title
  4  another unit's move/attack range (enemy, or a player unit that has acted)
  5  weapon list -> FIRE equips, back -> 2        6  attack target + forecast -> FIRE fights
  8  heal target -> FIRE heals                     9  healing item list -> FIRE uses it
  13 shop: up/down buy/sell, FIRE list -> confirm (t20 messages), back leaves
  14 an event run from the action menu             15 reward panel (gold after victory)
  17 settings   18 objectives (CMD 32; FIRE closes)   21 turn menu: 0 objectives, 1 unit info,
  2 bag, 3 end turn (confirm)   22 bag list   26 purchase offers   27 help
  Victory / defeat are flags, not modes: CMD 30 sets stageWon (win: reward panel, then the
  kind-6 event) or stageLost (lose: "Restart the level?" yes -> kind-4 event, no -> title).

Script opcodes used (CommandInterpreter; row = opcode byte then operands; hi/lo = big-endian
signed short)
  2  CREATE   row side level xHi xLo yHi yLo   Actor.create; x, y in pixels; side 0 player,
             2 enemy; level -1 reads the unit back from the save slot (next level)
  3  CAMERA   xHi xLo yHi yLo                  centre the camera on a cell (cells, not pixels)
  4  MAPCMD   type xHi xLo yHi yLo event       GameScreen.mapActions record; type 3 / 4 = shop A / B
             at pixel (x, y)
  5  STOCK    table size                        allocate shop stock: table 0 = shopItemsA, else shopItemsB
  6  ADDSTOCK table item                        append an item id to that stock table
  7  SAY      kind portrait table text name    GameScreen.queueDialogue: a dialogue line; kind 2 =
             text only; portrait = image 70+p, name = image 33+n (t2[n] without it), text = t<table>
  8  LOAD     reg                               r0 = r[reg]
  12 SET      reg value                         r[reg] = value
  13 SUBREG   a b                               r0 = r[a] - r[b]
  14 IF       mode then else                    mode 0: r0 == 0; runs rows +1..+then-1 if true,
             +then..+else-1 if not, continues at +else
  18 SUBIMM   reg value                         r0 = r[reg] - value
  19 EVENT    event active                      switch a level event on (1) or off
  28 FIELD    unit field value                  set a unit field (unit = actor id in creation
             order from 1; field 3 = hp)
  29 GOAL     table text which                  objective text: which 1 = win line, 0 = lose line
  30 END      win                               1 victory flow, else defeat flow
  32 GOALS                                      show the objectives (mode 18)
  48 BANNER   spriteHi spriteLo event           show that sprite row as a banner (mode 24); about
             two seconds later switch the event on
  41 LEVEL    n                                 save and load level n (GameScreen.saveProgress,
             loading script 3); negative: back to the title
  55 GATE                                       "buy the full version" prompt when getIndex(0)==0
Registers: 16 enemies alive (Actor.create/death), 17 player turns begun, 18 player deaths;
21 is set by the level to its number of player units (the lose check compares 18 with it).
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import make_resources as mr  # noqa: E402

# ── script opcodes ──
CREATE, CAMERA, MAPCMD, STOCK, ADDSTOCK, SAY = 2, 3, 4, 5, 6, 7
LOAD, SET, SUBREG, IF, SUBIMM, EVENT = 8, 12, 13, 14, 18, 19
SETFIELD, GOAL, END, GOALS, LEVEL, BANNER, GATE = 28, 29, 30, 32, 41, 48, 55
BANNER_ROW = 100        # sequence row of the prologue's banner sprite

# ── level event kinds (SlotData.kind) ──
EV_RETRY, EV_START, EV_AFTER_WIN, EV_EACH_FRAME, EV_DEATH, EV_TURN = 4, 5, 6, 7, 8, 11

# registers
R_ENEMIES, R_TURNS, R_DEAD, R_PLAYERS = 16, 17, 18, 21

PLAYER, ENEMY = 0, 2
CELL = 24
# Level 4 is behind the "buy the full version" check (CMD 55): with /ss row 0 asking for 4
# messages and none sent, getIndex(0) is 0 and the purchase prompt opens; declining it returns to
# the title.


def hl(v):
    """A signed 16-bit operand as (hi, lo) bytes."""
    return [(v >> 8) & 0xFF, v & 0xFF]


def create(row, side, level, col, line):
    return [CREATE, row, side, level] + hl(col * CELL) + hl(line * CELL)


def camera(col, line):
    return [CAMERA] + hl(col) + hl(line)


def shop(kind, col, line):
    return [MAPCMD, kind] + hl(col * CELL) + hl(line * CELL) + [0]


def say(unit, text, table=23):
    """A dialogue line of t<table>[text], shown with the unit row's portrait and name (in these
    tables a unit's portrait and name numbers equal its row)."""
    return [SAY, 0, unit, table, text, unit]


def stock(table, items):
    return [[STOCK, table, len(items)]] + [[ADDSTOCK, table, i] for i in items]


def event(spec):
    """spec = (active, index, kind, global): flags bit 0 active, bit 1 the index names a /g
    group (index + 40000); then 8 unused bytes."""
    active, index, kind, is_global = spec
    return mr.b((1 if active else 0) | (2 if is_global else 0)) + mr.b(index) + mr.b(kind) + b'\0' * 8


def u8(v):
    return struct.pack('>B', v & 0xFF)


# ──────────────────────────────────────────────
#  Tables /a0 classes, /a1 units, /a2 items (all cells signed; type 2 = short)
# ──────────────────────────────────────────────

def classes():
    """/a0 = Actor.classTable. Caps of hp, str, dex, speed, luck, def, res at cols
    1, 3, 5, 7, 9, 11, 13; col 16 = move steps + 1 (own cell counts 1); col 17: 1 heals."""
    def row(hp, st, it, sk, lu, df, rs, move, special=0):
        r = [0] * 18
        r[1], r[3], r[5], r[7], r[9], r[11], r[13] = hp, st, it, sk, lu, df, rs
        r[16], r[17] = move, special
        return r
    mr.table(0, [1] * 18, [
        row(60, 25, 25, 30, 30, 25, 25, 5),     # 0 swordsman: 4 moves
        row(60, 25, 20, 25, 30, 25, 20, 5),     # 1 lancer
        row(60, 30, 20, 20, 30, 20, 20, 5),     # 2 bandit (axe)
        row(50, 15, 30, 25, 30, 20, 30, 5, 1),  # 3 healer: heals an adjacent ally (row 1)
        row(60, 30, 20, 20, 30, 25, 20, 4),     # 4 chief: 3 moves
    ])


# unit rows (/a1), one per unit; the comment line names the columns (see units())
UNITS = [
    # name     class lv hp st dx sp lu df rs exp item mask  growth(hp..res)              btl pic map wpn ai death
    ('Hero',    0, 1, 22, 7, 5, 8, 5, 4, 2, 90, 0, 0b001, (80, 50, 30, 50, 40, 30, 20), 42, 0, 40, 50, 1, 0),
    ('Lancer',  1, 1, 24, 8, 3, 5, 3, 5, 1, 0, 6, 0b010, (90, 50, 20, 40, 30, 40, 10), 42, 1, 40, 50, 1, -1),
    ('Healer',  3, 1, 16, 3, 6, 6, 6, 2, 6, 0, -1, 0, (60, 20, 50, 40, 50, 20, 40), 42, 2, 40, 50, 1, -1),
    ('Chief',   4, 3, 20, 8, 3, 4, 2, 3, 1, 0, 12, 0b100, (80, 50, 20, 30, 20, 30, 10), 43, 3, 41, 95, 2, 1),
    ('Bandit',  2, 1, 12, 6, 2, 3, 1, 2, 0, 0, 12, 0b100, (70, 40, 10, 30, 20, 20, 10), 43, 4, 41, 50, 0, -1),
]
HERO, LANCER, HEALER, CHIEF, BANDIT = range(5)


def units():
    """/a1 = Actor.unitTable (30 cols): 1 class, 2 level, 3 hp, 4 str, 5 dex, 6 speed, 7 luck,
    8 def, 9 res, 10 exp, 11 item uses (0: item col 5), 12 item (-1 none),
    13 usable weapon kinds (bit per itemTable kind), 14-20 growth % (hp str dex speed luck def
    res), 21 bonus, 23 battle sequence, 24 portrait (image 70+), 25 map sequence, 26 AI target
    choice (>90 best), 27 AI (0 approach the hero, 1 attack after moving, 2 attack in place,
    3 heal), 28 name (image 33+, t2), 29 death line in t22 (-1 none)."""
    rows = []
    for n, (_, cls, lv, hp, st, it, sk, lu, df, rs, exp, item, mask, growth, btl, pic, seq, wpn,
            ai, death) in enumerate(UNITS):
        rows.append([n, cls, lv, hp, st, it, sk, lu, df, rs, exp, 0, item, mask] + list(growth)
                    + [0, 0, btl, pic, seq, wpn, ai, pic, death])
    mr.table(1, [1] * 30, rows)


def item(kind, name, price, hit=0, uses=1, effect=(0, 0), weight=0, reach=0, power=0, crit=0):
    return dict(kind=kind, name=name, price=price, hit=hit, uses=uses, effect=effect, weight=weight,
                reach=reach, power=power, crit=crit)


MELEE, BOW, MAGIC = 0b010, 0b100, 0b110  # col 11: bit d = reaches distance d


def item_list():
    """Ids are fixed by the code: shopItemsC sells 0 1 6 12 16 22 32-35 and 26-31, the new-game
    bag holds 28 and 32, items 26-30 are the purchasable gifts, 34/35 stack onto 32/33."""
    sword = lambda n, p, h, u, w, pw, c=0: item(0, n, p, h, u, weight=w, reach=MELEE, power=pw, crit=c)
    lance = lambda n, p, h, u, w, pw, c=0: item(1, n, p, h, u, weight=w, reach=MELEE, power=pw, crit=c)
    axe = lambda n, p, h, u, w, pw, c=0: item(2, n, p, h, u, weight=w, reach=MELEE, power=pw, crit=c)
    bow = lambda n, p, h, u, w, pw, c=0: item(3, n, p, h, u, weight=w, reach=BOW, power=pw, crit=c)
    tome = lambda n, p, h, u, w, pw, c=0: item(4, n, p, h, u, weight=w, reach=MAGIC, power=pw, crit=c)
    heal = lambda n, p, count, hp: item(8, n, p, uses=count, effect=(1, hp))
    return [
        sword('Iron Sword', 300, 80, 40, 5, 5), sword('Steel Sword', 600, 75, 30, 8, 8),      # 0 1
        sword('Silver Sword', 1200, 80, 20, 7, 12), sword('Killing Edge', 1000, 75, 20, 7, 9, 30),
        sword('Rapier', 900, 90, 25, 4, 6, 10), sword('Long Sword', 700, 70, 30, 9, 9),      # 4 5
        lance('Iron Lance', 350, 75, 40, 7, 6), lance('Steel Lance', 650, 70, 30, 10, 9),     # 6 7
        lance('Silver Lance', 1300, 75, 20, 9, 13), lance('Spear', 900, 70, 20, 10, 10),
        lance('Javelin', 600, 65, 20, 11, 6), lance('Pike', 800, 70, 25, 12, 11),            # 10 11
        axe('Iron Axe', 300, 65, 40, 8, 7), axe('Steel Axe', 600, 60, 30, 11, 10),            # 12 13
        axe('Silver Axe', 1200, 65, 20, 10, 14), axe('Hand Axe', 700, 60, 20, 9, 7),          # 14 15
        bow('Iron Bow', 400, 80, 40, 5, 5), bow('Steel Bow', 700, 75, 30, 7, 8),              # 16 17
        bow('Silver Bow', 1300, 80, 20, 6, 12), bow('Long Bow', 900, 65, 20, 9, 6),
        bow('Short Bow', 500, 85, 30, 3, 4), bow('Killer Bow', 1100, 75, 20, 6, 9, 30),        # 20 21
        tome('Fire', 500, 90, 30, 3, 4), tome('Thunder', 700, 80, 30, 5, 6, 5),                # 22 23
        tome('Wind', 600, 85, 30, 2, 5), tome('Light', 900, 90, 25, 4, 7),                     # 24 25
        lance('Gift Lance', 0, 85, 30, 6, 9), axe('Gift Axe', 0, 75, 30, 8, 11),               # 26 27
        sword('Hero Sword', 0, 90, 30, 5, 9, 10), bow('Gift Bow', 0, 85, 30, 5, 9),            # 28 29
        tome('Gift Tome', 0, 90, 30, 3, 8),                                                    # 30
        item(10, 'Supply Pack', 0),                                                            # 31
        heal('Vulnerary', 100, 3, 10), heal('Elixir', 300, 3, 30),                            # 32 33
        heal('Vulnerary x8', 250, 8, 10), heal('Elixir x8', 800, 8, 30),                      # 34 35
    ]


DESCRIPTIONS = {0: 'weapon: sword', 1: 'weapon: lance', 2: 'weapon: axe', 3: 'weapon: bow',
                4: 'weapon: tome', 8: 'restores HP', 10: 'purchase'}


def items():
    """/a2 = Actor.itemTable (16 cols): 0 kind (0-4 weapons, 8 healing, 10 other), 1 name (t3),
    2 price (short), 3 hit, 4 description (t3), 5 uses / count, 6-9 use effects (type, value,
    type, value; type 1 = heal), 10 weight, 11 reach mask, 13 power, 14 crit, 15 icon (seq 14)."""
    rows = []
    for n, it in enumerate(item_list()):
        rows.append([it['kind'], n, it['price'], it['hit'], 36 + it['kind'], it['uses'],
                     it['effect'][0], it['effect'][1], 0, 0, it['weight'], it['reach'], 0,
                     it['power'], it['crit'], min(it['kind'], 11)])
    mr.table(2, [1, 1, 2] + [1] * 13, rows)


# ──────────────────────────────────────────────
#  Texts
# ──────────────────────────────────────────────

DIALOGUE = [  # /t23
    'Bandits have taken the old fort. We drive them out today.',   # 0 hero
    'Ha! Come and try, little captain.',                            # 1 chief
    'Stay together. Healer, keep behind the lances.',               # 2 hero
    'More of them are coming from the hills!',                      # 3 lancer, turn 2
    'The road north is open. Two stragglers block the pass.',       # 4 hero, level 4
    'Bandits hold the old fort by the river.',                      # 5 hero, prologue
    'Then we march at dawn.',                                       # 6 lancer, prologue
    'Everyone, follow me!',                                         # 7 hero, prologue
]


def texts():
    mr.texts(1, ['Defeat all the bandits', 'All your units fall'])                # objectives
    mr.texts(2, [u[0] for u in UNITS])                                              # unit names
    names = [it['name'] for it in item_list()]
    mr.texts(3, names + [DESCRIPTIONS.get(k, 'item') for k in range(11)])          # items
    mr.texts(20, ['Choose an item to buy', 'Choose an item to sell', 'Buy for XXXX gold?',
                  'Sell for XXXX gold?', 'Not enough gold', 'Your bag is full', 'Nothing to sell',
                  'Done', 'This item cannot be sold', 'Open the purchase screen?'])    # shop
    mr.texts(22, ['I can go no further...', 'The fort... is yours...'])            # death lines
    mr.texts(23, DIALOGUE)


# ──────────────────────────────────────────────
#  /999 preload lists, indexed by the level file number
# ──────────────────────────────────────────────

def preload():
    """B n; S offsets[n+1] (from the end of the table); records (B type, S value): type 1 image,
    2 sprite id, 3 text table. Level files 0, 3 and 4 preload the unit sprites and the dialogue
    box."""
    level = [(2, 0), (2, 2), (1, 69), (1, 105)]
    entries = [level, [], [], level, level]
    data, offsets = b'', [0]
    for e in entries:
        data += b''.join(mr.b(t) + mr.s(v) for t, v in e)
        offsets.append(len(data))
    mr.write('/999', mr.b(len(entries)) + b''.join(mr.s(o) for o in offsets) + data)


# ──────────────────────────────────────────────
#  /g: global groups (events with the index flag bit 1 run /g group index)
# ──────────────────────────────────────────────

G_DEATH_CHECK = 0


def global_groups():
    death_check = [   # a unit died: no enemy left -> victory; r18 == r21 (all players) -> defeat
        [LOAD, R_ENEMIES], [IF, 0, 2, 2], [END, 1],
        [SUBREG, R_DEAD, R_PLAYERS], [IF, 0, 2, 2], [END, 0],
    ]
    mr.write('/g', mr.groups([death_check]))


# ──────────────────────────────────────────────
#  Maps /m<id>
# ──────────────────────────────────────────────

ROCK_IMAGE = 1          # a 24x24 flat grey placeholder (make_resources default size)
IMAGE_BITS, SHEET_BITS, ATTR_BITS = 4, 1, 3


def tile_map(mid, cols, rows, ground, rocks):
    """cellW cellH cols rows; colour entries (B ?, R, G, B, left, top, w, h in cells); bit widths
    (cell-in-sheet, sheet, anim, sprite slot, attribute); sheets; sprite sequences; tiles (S);
    attributes (B, 1 = blocked). Ground cells use sheet 1 (none loaded) so only the colour fill
    shows; rocks use sheet 0 (a grey 24x24 image) and attribute 1."""
    data = mr.b(CELL) + mr.b(CELL) + mr.b(cols) + mr.b(rows)
    data += mr.b(1) + b'\0' + b''.join(u8(c) for c in ground) + bytes([0, 0, cols, rows])
    data += b''.join(mr.b(v) for v in (IMAGE_BITS, SHEET_BITS, 0, 0, ATTR_BITS))
    data += mr.b(1) + mr.b(ROCK_IMAGE) + mr.b(0)
    grid = [(c, r) in rocks for r in range(rows) for c in range(cols)]
    data += b''.join(mr.s(0 if rock else 1 << IMAGE_BITS) for rock in grid)
    data += b''.join(mr.b(1 if rock else 0) for rock in grid)
    mr.write('/m%d' % mid, data)


def maps():
    # /m1: 20x15 (480x360 px, the camera scrolls): a rock wall with a gap at row 5 shields the
    # chief's corner; a few rocks elsewhere.
    wall = {(12, r) for r in range(1, 9) if r != 5}
    scattered = {(5, 8), (6, 8), (9, 12), (10, 12), (15, 10), (3, 4), (16, 7), (17, 7)}
    tile_map(1, 20, 15, (70, 150, 60), wall | scattered)
    # /m2: 16x12, a pass between two ridges
    ridges = {(c, 3) for c in range(4, 12) if c != 8} | {(c, 8) for c in range(4, 12) if c != 6}
    tile_map(2, 16, 12, (150, 130, 80), ridges)


# ──────────────────────────────────────────────
#  Level files /e<n>
# ──────────────────────────────────────────────

SHOP_A, SHOP_B = 3, 4           # GameScreen.mapActions types -> action-menu rows 4 and 5
WEAPON_STOCK, ITEM_STOCK = [0, 6, 12], [32, 33]


def shop_markers(cells):
    """The level node tree (gameState.mapNodes): an inactive root with one visible 16x16 marker
    (image 124) per shop cell, drawn in map space."""
    leaves = [mr.node('image', c * CELL + 4, r * CELL + 4, data=(124, 0, 0, 16, 16)) for c, r in cells]
    return mr.count(len(leaves)) + mr.node('branch', 0, 0, active=False, children=leaves)


def level_file(n, map_id, scripts, events, markers):
    data = mr.b(map_id) + mr.groups(scripts) + shop_markers(markers)
    data += mr.b(len(events)) + b''.join(event(e) for e in events)
    mr.write('/e%d' % n, data)


def shops(a_cell, b_cell):
    return ([shop(SHOP_A, *a_cell), shop(SHOP_B, *b_cell)]
            + stock(0, WEAPON_STOCK) + stock(1, ITEM_STOCK))


def prologue():
    """Level file 3, the new game: the three player units gather, the opening dialogue, then a
    banner (CMD 48, about two seconds) whose end switches on event 1 (kind 7, run by
    GameScreen.handleInput each frame while active), which loads level file 0. Loading a level
    saves the player units, and the first level reads them back."""
    start = [
        [SET, R_PLAYERS, 3],
        create(HERO, PLAYER, 1, 3, 11),
        create(LANCER, PLAYER, 1, 2, 10),
        create(HEALER, PLAYER, 1, 2, 12),
        camera(3, 11),
        say(HERO, 5), say(LANCER, 6), say(HERO, 7),
        [BANNER] + hl(BANNER_ROW) + [1],
    ]
    to_level0 = [[EVENT, 1, 0], [LEVEL, 0]]
    level_file(3, 1, [start, to_level0], [
        (True, 0, EV_START, False),                 # 0 level start
        (False, 1, EV_EACH_FRAME, False),           # 1 switched on when the banner ends
    ], [])


def level0():
    """The first level: the three units read back from the save (level -1) against a chief and two
    bandits; shops at (1,9) and (1,12). The lancer starts wounded so that the healer (row 1) and the
    healing items (row 8) have a use on turn 1."""
    start = [
        [SET, R_PLAYERS, 3],
        create(HERO, PLAYER, -1, 3, 11),     # first player unit: Actor.playerLeader, AI goal
        create(LANCER, PLAYER, -1, 2, 10),
        create(HEALER, PLAYER, -1, 2, 12),
        create(CHIEF, ENEMY, 3, 16, 3),      # first enemy: the marked target (+40 exp)
        create(BANDIT, ENEMY, 1, 7, 11),     # in reach of the hero on turn 1
        create(BANDIT, ENEMY, 1, 9, 6),
        [SETFIELD, 2, 3, 16],                # actor 2 (the lancer): hp 16 of 24
    ] + shops((1, 9), (1, 12)) + [
        [GOAL, 1, 0, 1], [GOAL, 1, 1, 0], [GOALS],
        camera(3, 11),
        say(HERO, 0), say(CHIEF, 1), say(HERO, 2),
    ]
    turn2 = [[SUBIMM, R_TURNS, 1], [IF, 0, 3, 3], say(LANCER, 3), [EVENT, 4, 0]]
    to_level4 = [[LEVEL, 4]]
    retry = [[LEVEL, 0]]
    level_file(0, 1, [start, turn2, to_level4, retry], [
        (True, 0, EV_START, False),                 # 0 level start
        (True, G_DEATH_CHECK, EV_DEATH, True),      # 1 a unit died: /g win/lose check
        (True, 2, EV_AFTER_WIN, False),             # 2 after the victory reward: level 4
        (True, 3, EV_RETRY, False),                 # 3 "restart?" yes after a defeat
        (True, 1, EV_TURN, False),                  # 4 player turn start: dialogue on turn 2
    ], [(1, 9), (1, 12)])


def level4():
    """The next level, behind the purchase check: the same three units read back from the save
    (level -1), two bandits."""
    start = [[GATE]] + [
        [SET, R_PLAYERS, 3],
        create(HERO, PLAYER, -1, 2, 5),
        create(LANCER, PLAYER, -1, 1, 4),
        create(HEALER, PLAYER, -1, 1, 6),
        create(BANDIT, ENEMY, 2, 8, 2),
        create(BANDIT, ENEMY, 3, 12, 9),
    ] + shops((1, 9), (2, 10)) + [
        [GOAL, 1, 0, 1], [GOAL, 1, 1, 0], [GOALS],
        camera(2, 5),
        say(HERO, 4),
    ]
    level_file(4, 2, [start, [[LEVEL, -1]], [[LEVEL, 4]]], [
        (True, 0, EV_START, False),
        (True, G_DEATH_CHECK, EV_DEATH, True),
        (True, 1, EV_AFTER_WIN, False),             # last level: back to the title
        (True, 2, EV_RETRY, False),
    ], [(1, 9), (2, 10)])


def main():
    classes()
    units()
    items()
    texts()
    preload()
    global_groups()
    maps()
    prologue()
    level0()
    level4()


if __name__ == '__main__':
    main()
