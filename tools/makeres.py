#!/usr/bin/env python3
"""Writes the game's files under src/main/resources/res: blank placeholder art (flat colours, flat
diamonds for the isometric tiles), silent sounds, the font figures, and the round packs. Each
round is checked to be clearable by the game's rules, and the death-mode rounds within their step
limits; the shortest way through each is printed as the actions pressed.

    python3 tools/makeres.py
"""
import os
import struct
import zlib
from collections import deque

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


# ---- art -------------------------------------------------------------------------------------

def png(w, h, pixel):
    """pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def flat(w, h, colour, a=255):
    return png(w, h, lambda x, y: rgb(colour, a))


def cells(w, h, colours, diamond=False):
    """Cells of w x h side by side, one flat colour each (None: empty)."""
    def pixel(x, y):
        c = colours[x // w]
        dx, dy = abs(x % w - (w - 1) / 2) / (w / 2), abs(y - (h - 1) / 2) / (h / 2)
        if c is None or (diamond and dx + dy > 1):
            return (0, 0, 0, 0)
        return rgb(c)
    return png(w * len(colours), h, pixel)


def shadow():
    return png(24, 12, lambda x, y: (0, 0, 0, 110) if abs(x - 11.5) / 12 + abs(y - 5.5) / 6 <= 1 else (0, 0, 0, 0))


# Advance of each character from ' ' to '~', and the line height, of the device's font
# (SansSerif bold 12 in device/game/device.xml).
FONT_HEIGHT = 15
FONT_WIDTHS = [4, 5, 6, 10, 8, 12, 10, 4, 5, 5, 6, 10, 5, 5, 5, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5,
               10, 10, 10, 7, 12, 9, 9, 9, 10, 8, 8, 10, 10, 4, 4, 9, 8, 12, 10, 11, 9, 10, 9, 9, 8, 10,
               9, 14, 9, 8, 10, 5, 4, 5, 10, 6, 6, 9, 9, 7, 9, 9, 5, 9, 9, 4, 4, 8, 4, 12, 9, 9, 9, 9, 6,
               8, 6, 9, 7, 12, 7, 8, 8, 9, 4, 9, 10]


# ---- sound -----------------------------------------------------------------------------------

def silent_midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def silent_wav():
    data = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


# ---- rounds ----------------------------------------------------------------------------------
# Map letters: '.' floor, '#' wall, ' ' nothing, 'D' locked door, 'k' key, 'b' bomb, 'H' the hero,
# 'G' a guard (patrols in order of the letters, row by row), and events on floor: 'X' exit,
# 't' tip, 'p' popup, 'T' talk, 'E' a talk that ends the round.
# Actions: 1 up-left (column - 1), 5 up-right (row - 1), 2 down-left (row + 1), 6 down-right (column + 1).
VOID, FLOOR, WALL, DOOR, KEY, BOMB = range(6)
TIP, POPUP, TALK, EXIT = range(4)
TILES = {' ': VOID, '#': WALL, 'D': DOOR, 'k': KEY, 'b': BOMB}
STEP = {1: (-1, 0), 6: (1, 0), 5: (0, -1), 2: (0, 1)}
SIGHT = 3
MICHAEL, GUARD, KING, ELLEN = 0, 1, 20, 21


class Round:
    def __init__(self, rows, guards=(), tip=None, popup=None, talk=None, intro=()):
        self.rows = [r.ljust(max(map(len, rows))) for r in rows]
        self.guards = list(guards)  # (facing, route) a guard
        self.tip, self.popup, self.talk, self.intro = tip, popup, talk, list(intro)


def utf(s):
    return struct.pack('>H', len(s.encode())) + s.encode()


def talk_bytes(frames):
    out = struct.pack('B', len(frames))
    for portrait, line in frames:
        out += struct.pack('>b', portrait) + utf(line)
    return out


def pack(rnd):
    """The round's parts of map.pak, spit.pak and event.pak."""
    w, h = len(rnd.rows[0]), len(rnd.rows)
    tiles, actors, events, guards = b'', [], b'', iter(rnd.guards)
    n_events = 0
    for r, line in enumerate(rnd.rows):
        for c, ch in enumerate(line):
            tiles += bytes([TILES.get(ch, FLOOR)])
            if ch == 'H':
                actors.insert(0, (0, c, r, 6, MICHAEL))
            elif ch == 'G':
                facing, route = next(guards)
                actors.append((1, c, r, facing, GUARD))
            elif ch in 'XtpTE':
                n_events += 1
                if ch == 'X':
                    events += bytes([EXIT, c, r])
                elif ch == 't':
                    events += bytes([TIP, c, r]) + utf(rnd.tip)
                elif ch == 'p':
                    events += bytes([POPUP, c, r]) + utf(rnd.popup)
                else:
                    events += bytes([TALK, c, r]) + talk_bytes(rnd.talk + ([(-1, '')] if ch == 'E' else []))
    body = bytes([n_events]) + events
    body += bytes([1]) + talk_bytes(rnd.intro) if rnd.intro else bytes([0])
    body += bytes([len(rnd.guards)]) + b''.join(bytes([len(route)]) + bytes(int(a) for a in route)
                                              for facing, route in rnd.guards)
    return (bytes([w, h]) + tiles, bytes([len(actors)]) + b''.join(struct.pack('5b', *a) for a in actors),
            struct.pack('>I', len(body)) + body)


def solve(rnd):
    """Shortest list of actions ('0' is the bomb key) that clears the round, by Stage's rules."""
    grid = [[TILES.get(ch, FLOOR) for ch in line] for line in rnd.rows]
    w, h = len(grid[0]), len(grid)
    goals = {(c, r) for r, line in enumerate(rnd.rows) for c, ch in enumerate(line) if ch in 'XE'}
    hero = next((c, r) for r, line in enumerate(rnd.rows) for c, ch in enumerate(line) if ch == 'H')
    gs = [(c, r) for r, line in enumerate(rnd.rows) for c, ch in enumerate(line) if ch == 'G']
    routes = [[int(a) for a in route] for facing, route in rnd.guards]
    start_guards = tuple((c, r, f, 0, True) for (c, r), (f, route) in zip(gs, rnd.guards))

    def tile(m, c, r):
        return m[r][c] if 0 <= c < w and 0 <= r < h else VOID

    def is_open(m, c, r):
        return tile(m, c, r) in (FLOOR, KEY, BOMB)

    def cleared(m, c, r):
        return tuple(tuple(FLOOR if (x, y) == (c, r) else v for x, v in enumerate(row)) for y, row in enumerate(m))

    def seen(m, guards, hc, hr):
        for c, r, f, step, alive in guards:
            if alive:
                for d in range(SIGHT + 1):
                    if d and not is_open(m, c, r):
                        break
                    if (c, r) == (hc, hr):
                        return True
                    c, r = c + STEP[f][0], r + STEP[f][1]
        return False

    start = (hero, tuple(map(tuple, grid)), 0, 0, None, start_guards)
    queue, seen_states = deque([(start, '')]), {start}
    while queue:
        state, path = queue.popleft()
        (hc, hr), m, keys, bombs, bomb, guards = state
        nexts = []
        if bomb:
            alive = tuple((c, r, f, s, a and not (abs(c - bomb[0]) <= 1 and abs(r - bomb[1]) <= 1))
                          for c, r, f, s, a in guards)
            nexts.append(((hc, hr), m, keys, bombs, None, alive, '0', True))
        elif bombs:
            nexts.append(((hc, hr), m, keys, bombs - 1, (hc, hr), guards, '0', True))
        for action, (dc, dr) in STEP.items():
            c, r = hc + dc, hr + dr
            t, mm, k = tile(m, c, r), m, keys
            if t == DOOR and k:
                k -= 1
                mm = cleared(m, c, r)
            elif not is_open(m, c, r):
                continue
            moved = []
            for i, (gc, gr, f, s, a) in enumerate(guards):
                act = routes[i][s] if routes[i] else 0
                s = (s + 1) % len(routes[i]) if routes[i] else 0
                if a and act:
                    f = act
                    nc, nr = gc + STEP[act][0], gr + STEP[act][1]
                    if (is_open(mm, nc, nr) and (nc, nr) not in [(x, y) for x, y, _, _, al in moved + list(guards[i + 1:]) if al]
                            and (nc, nr) not in ((c, r), (hc, hr))):
                        gc, gr = nc, nr
                moved.append((gc, gr, f, s, a))
            b = bombs
            t = mm[r][c]
            if t in (KEY, BOMB):
                mm = cleared(mm, c, r)
                k, b = (k + 1, b) if t == KEY else (k, b + 1)
            if seen(mm, moved, c, r):
                continue
            if (c, r) in goals:
                return path + str(action)
            nexts.append(((c, r), mm, k, b, bomb, tuple(moved), str(action), False))
        for *nstate, key, free in nexts:
            nstate = tuple(nstate)
            if nstate not in seen_states:
                seen_states.add(nstate)
                item = (nstate, path + key)
                queue.appendleft(item) if free else queue.append(item)
    raise SystemExit('a round cannot be cleared: %r' % rnd.rows)


CLASSIC = [
    Round(['H..t....',
           '.......X'],
          tip='Walk with 2, 4, 6 and 8. The green tile is the way out.',
          intro=[(MICHAEL, "I'm in. Dr.King's new base must be near."),
                 (MICHAEL, 'Ellen is somewhere inside. Quietly now.')]),
    Round(['H..#....',
           '.k.D...X',
           '...#....'],
          intro=[(MICHAEL, 'A locked door. There must be a key on this deck.')]),
    Round(['H.p.....',
           '#######.',
           'G.......',
           '###.####',
           '.......X'],
          guards=[(6, '66666661111111')],
          popup='A note: "Guards only see straight ahead. Stay behind them."'),
    Round(['H.b.....',
           '######..',
           '....G...',
           '#.######',
           '.......X'],
          guards=[(1, '')],
          intro=[(MICHAEL, 'A guard blocks the way. Press 0 to plant a bomb, and 0 again to set it off.')]),
    Round(['H...T...',
           '.####.#.',
           '.#G....X',
           '.#.###..',
           '........'],
          guards=[(6, '66661111')],
          talk=[(GUARD, 'Did you hear that?'), (GUARD, 'Just the wind...')]),
    Round(['H.k#.......',
           '...#.####..',
           '...D.#G...X',
           '...#.#.....',
           '.....#.....'],
          guards=[(2, '2255')]),
    Round(['H......',
           '.#####.',
           '.#...E.'],
          talk=[(KING, 'So you made it this far, Michael.'), (MICHAEL, 'Let Ellen go, King!'),
                (KING, 'Come and find her, if you can.')]),
    Round(['H.....#..X',
           '.###..#...',
           '.#G...D...',
           '.#....#...',
           'k.....#...'],
          guards=[(6, '6666111')]),
    Round(['H....b..',
           '#######.',
           '....G...',
           '.#######',
           '.......X'],
          guards=[(1, '')]),
    Round(['H.......',
           '.#####..',
           '.....G..',
           '###.###.',
           'X.......'],
          guards=[(1, '1111166666')]),
    Round(['H..G....',
           '.......#',
           '#####..#',
           'X......#'],
          guards=[(6, '66661111')]),
    Round(['H..T....',
           '.....#.X'],
          talk=[(ELLEN, 'Michael? Is that you?'), (MICHAEL, 'Hold on, Ellen. I am coming.')]),
    Round(['H.k.#.....',
           '....D..G..',
           '....#.....',
           '....#....X'],
          guards=[(2, '2255')]),
    Round(['H.......',
           '######..',
           '..G.....',
           '.######.',
           '.G.....X'],
          guards=[(6, '66661111'), (5, '')]),
    Round(['H.b..#..',
           '.....D.X',
           'k...G#..'],
          guards=[(5, '')]),
    Round(['H...........',
           '.#########..',
           '.....G......',
           '.#####.#####',
           '...........X'],
          guards=[(6, '666666111111')]),
    Round(['H.......',
           '.#####.#',
           '.#G....E'],
          guards=[(6, '6611')],
          talk=[(ELLEN, 'Michael! I knew you would come.'), (MICHAEL, "Let's get out of here.")]),
]

# Death mode's own rounds 3 and 7: sets 0 and 1 of m0, s0 and e0.
SPECIAL = [
    Round(['H.....#....',
           '.###..#.G..',
           '.#G...D....',
           '.#....#...X',
           'k.....#....'],
          guards=[(6, '6666111'), (2, '2255')]),
    Round(['H.......#...',
           '.#####..D.G.',
           '.....G..#...',
           '###.###.#..X',
           'k..........b'],
          guards=[(1, '1111166666'), (1, '')]),
]

# Death round steps, from GameCanvas.levelStepCounts, by classic map (+ 6).
STEP_LIMITS = dict(zip([1, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13, 14, 15],
                       [117, 59, 121, 95, 83, 105, 43, 62, 36, 79, 153, 31, 140]))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for i, rnd in enumerate(CLASSIC + SPECIAL):
        path = solve(rnd)
        steps = len(path.replace('0', ''))
        name = 'classic %d' % i if i < len(CLASSIC) else 'death special %d' % (i - len(CLASSIC))
        limit = STEP_LIMITS.get(i) if i < len(CLASSIC) else None
        if limit is not None and steps > limit + 6:
            raise SystemExit('%s takes %d steps, over its death-mode limit %d' % (name, steps, limit + 6))
        print('%-17s %3d steps: %s' % (name, steps, path))
    for pak, rounds in (('', CLASSIC), ('0', SPECIAL)):
        parts = [pack(r) for r in rounds]
        names = ('map.pak', 'spit.pak', 'event.pak') if not pak else ('m0.pak', 's0.pak', 'e0.pak')
        for n, name in enumerate(names):
            write(name, b''.join(p[n] for p in parts))

    png_bytes = lambda b: struct.pack('>I', len(b)) + b
    write('0.mpd', png_bytes(flat(40, 40, 0x1c2a3a))
          + png_bytes(cells(32, 16, [None, 0x5a6e7e, 0x2b2b33, 0x8a5a2a, 0xe0c040, 0xc04040, 0x40c060], diamond=True))
          + bytes([16, 28]) + png_bytes(cells(16, 28, [0x3070d0, 0xd03030]))
          + bytes([4]) + b''.join(bytes([n]) + png_bytes(flat(48, 48, c))
                                  for n, c in ((MICHAEL, 0x3070d0), (GUARD, 0xd03030), (KING, 0x803090), (ELLEN, 0xe080a0))))
    write('font.ssf', bytes([FONT_HEIGHT, 32, len(FONT_WIDTHS)] + FONT_WIDTHS))
    write('logo2.png', flat(160, 60, 0x203050))
    write('loading0.png', flat(24, 12, 0x404850))
    write('loading1.png', flat(20, 20, 0xc0c040))
    write('loading.png', cells(16, 24, [0x3070d0, 0x3a78d8, 0x3070d0, 0x2868c8]))
    write('loading.dat', bytes([4] + [v for i in range(4) for v in (i * 16, 0, 16, 24)]))
    write('chooseLevelFinger.png', flat(24, 16, 0xe0c040))
    write('chooseLevelBar.png', flat(216, 19, 0x24405a))
    write('chooseLevelArrow.png', flat(16, 16, 0xa2f3f5))
    write('nums.png', flat(88, 11, 0xffffff))
    write('shadow.png', shadow())
    write('tip.png', flat(10, 10, 0xf0e040))
    write('jiantou.png', flat(36, 9, 0xa2f3f5))
    write('button.png', flat(40, 20, 0x507080))
    write('b.png', flat(16, 16, 0xc04040))
    write('key.png', flat(16, 16, 0xe0c040))
    write('bar.png', flat(8, 8, 0x287878))
    write('coverb.png', flat(240, 299, 0x102030))
    for i, c in enumerate((0x306030, 0x603030, 0x303060, 0x606030)):
        write('moreGame%d.png' % i, flat(160, 120, c))
    write('moreGame_arrow.png', flat(32, 16, 0xa2f3f5))
    for i, c in enumerate((0x402020, 0x204020, 0x202040, 0x404020, 0x402040)):
        write('show%d.png' % i, flat(200, 150, c))
    for name in ('title', 'win', 'tip', 'lose', 'open', 'alarm'):
        write(name + '.mid', silent_midi())
    for name in ('kill', 'bomb', 'knock'):
        write(name + '.wav', silent_wav())


if __name__ == '__main__':
    main()
