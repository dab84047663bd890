import javax.microedition.lcdui.Graphics;

// The run's sky and particles. Positions are GameView world coordinates (fixed point << 8), speeds
// are in world units << 8 per second, lifetimes in milliseconds. Every kind lives in one small int
// pool: slot field 0 = remaining life (0 = free), 1 = x, 2 = y, 3 = vx, 4 = vy, then kind data.
public final class Effects {
  /**
   * Slot fields 0 to 4 are life, x, y, vx and vy; field 5 holds each kind's data.
   */
  private static final int STRIDE = 6;
  private static final int SPARK_LIFE = 400;
  private static final int TRAIL_LIFE = 300;
  private static final int RING_LIFE = 480;
  private static final int BURST_LIFE = 450;
  private static final int PUFF_LIFE = 700;
  private static final int WAVE_LIFE = 320;
  private static final int WAVE_GAP = 60;
  // The simulation's gravity (velocity -87 per 40 ms tick) in units << 8 per second squared.
  private static final int GRAVITY = 87 * 25 * 25;
  private static final int BANDS = 16;
  private static final int BAND_H = 24;
  // Sine of a 64-step circle, first quarter, scaled to 256.
  private static final short[] QUARTER = {
    0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, 256
  };
  // Top and bottom sky colour of each level background: day, sunset, dusk, night.
  private static final int[] SKY_TOP = {0x2E7FD8, 0x3B3A8C, 0x2A1B4E, 0x050A24};
  private static final int[] SKY_BOTTOM = {0xBFE6FF, 0xFFB36B, 0xE889A8, 0x2E4A7A};
  // Impact kinds: 0 dust, 1 sparks, 2 clods, 3 snow.
  private static final int[] IMPACT_COLOR = {0xE8D49A, 0xFFE060, 0x8A6A3A, 0xFFFFFF};
  private static final int[] IMPACT_LIFE = {600, 350, 500, 450};
  // Spark colours, bright then fading: kind 0 (boost) and kind 1 (launch).
  private static final int[] SPARK_COLOR = {0xFFE050, 0xFF8020, 0xE0FFFF, 0x40C0FF};
  private static final int[] BURST_COLOR = {0xFFFFFF, 0xFFF080, 0xFFA030};

  private static int[] sparks;
  private static int[] rings;
  private static int[] bursts;
  private static int[] impacts;
  private static int[] puffs;
  private static int[] waves;
  private static int[][] pools;
  private static int[][] skyBands;
  private static int[][] palette;
  private static int[][] inks;
  private static int sky;
  /**
   * Only random() changes the seed and nothing resets it, so effects carry on the same sequence
   * from one run to the next.
   */
  private static int seed = 12345;
  private static int trailPower;
  private static int trailKind;
  private static int waveTimer;
  private static int flashPhase;

  // The pools, allocated once: 24 sparks, 8 rings, 24 burst rays, 24 impacts, 8 puffs, 10 waves.
  static {
    sparks = new int[24 * STRIDE];
    rings = new int[8 * STRIDE];
    bursts = new int[24 * STRIDE];
    impacts = new int[24 * STRIDE];
    puffs = new int[8 * STRIDE];
    waves = new int[10 * STRIDE];
    pools = new int[][] {sparks, rings, bursts, impacts, puffs, waves};
    skyBands = new int[4][];
  }

  // Loading: a fresh start at 0, the four skies spread over the progress.
  public static void preload(int percent) {
    if (percent <= 0) {
      clearAll();
    }

    // Percent 0 to 25 gives sky 0, 26 to 50 sky 1, 51 to 75 sky 2 and 76 to 100 sky 3. Dividing by
    // 101 keeps 100 at sky 3, and the clamp covers values out of range.
    buildSky(Math.max(0, Math.min(3, percent * 4 / 101)));
  }

  // Loading: a fresh start at 0, the dot and ink colours (from the skies) at 100.
  public static void load(int percent) {
    if (percent <= 0) {
      clearAll();
    } else if (percent >= 100) {
      buildPalette();
    }
  }

  // power == -1: the trail follows the player (one spark per call while it has power);
  // power == 0: the trail is reset; power > 0: a spray of sparks at that speed (per 40 ms tick)
  // that powers the trail, colours = 0 boost colours, 1 launch colours.
  public static void spawnSparks(int x, int y, int power, int colours) {
    if (power < 0) {
      if (trailPower > 0) {
        spawn(sparks, TRAIL_LIFE, x, y, (random() & 2047) - 1024, (random() & 2047) - 1024, trailKind);
      }
      return;
    }

    trailPower = power;
    trailKind = colours & 1;
    if (power == 0) {
      clear(sparks);
      return;
    }

    // This turns the per-tick speed into per-second speed, then takes a quarter of it: power 400
    // gives 2500.
    int speed = power * 25 >> 2;
    // A spray has four sparks for colours 0 and eight for colours 1.
    for (int i = 4 + 4 * trailKind; i > 0; i--) {
      int dir = random() & 63;
      // Each spark gets 128/256 to 255/256 of that speed.
      int v = speed * (128 + (random() & 127)) >> 8;
      spawn(sparks, SPARK_LIFE, x, y, v * cos(dir) >> 8, v * sin(dir) >> 8, trailKind);
    }
  }

  // An expanding ring of n dots around (x, y).
  public static void spawnRing(int x, int y, int n) {
    spawn(rings, RING_LIFE, x, y, 0, 0, Math.max(3, Math.min(16, n)));
  }

  // count rings of 8 rays flying out at speed (per 40 ms tick, outer ring), lifted by lift per tick.
  public static void spawnBurst(int x, int y, int speed, int lift, int count) {
    count = Math.max(1, Math.min(3, count));
    for (int j = 0; j < count; j++) {
      // The outer ring j = 0 gets the full speed and each inner ring gets less: count 3 with speed
      // 100 gives 2500, 1666 and 833.
      int raySpeed = speed * 25 * (count - j) / count;
      for (int k = 0; k < 8; k++) {
        // The eight rays are 8 steps (45 degrees) apart, and each inner ring is turned by half
        // that gap.
        int dir = k * 8 + j * 4;
        spawn(bursts, BURST_LIFE, x, y, raySpeed * cos(dir) >> 8, (raySpeed * sin(dir) >> 8) + lift * 25, j);
      }
    }
  }

  // n pieces of ground thrown up at a contact; kind 0 dust, 1 sparks, 2 clods, 3 snow.
  public static void spawnImpact(int x, int y, int n, int kind) {
    kind &= 3;
    for (int i = Math.min(n, 8); i > 0; i--) {
      // Java shifts after subtracting, so vx runs from -4096 to 4095 and is doubled for every kind
      // but dust.
      int vx = (random() & 8191) - 4096 << (kind == 0 ? 0 : 1);
      // Positive vy is upward, since gravity lowers it. Dust rises slowly, while the other kinds
      // are thrown up at 16384 to 32767 and fall back.
      int vy = kind == 0 ? 1024 + (random() & 2047) : 16384 + (random() & 16383);
      // Each piece lives up to 127 ms less, so a batch does not vanish all at once.
      spawn(impacts, IMPACT_LIFE[kind] - (random() & 127), x, y, vx, vy, kind);
    }
  }

  // A smoke puff left behind by a boost; the stronger the thrust, the bigger it is.
  public static void spawnPuff(int x, int y, int thrust) {
    // Data is (1024 + thrust capped at 12288) >> 1, the puff's starting radius: thrust 4096 gives
    // 2560. The puff drifts back at a quarter of the thrust while it rises.
    spawn(puffs, PUFF_LIFE, x, y, -(thrust >> 2), 6400, 1024 + Math.min(thrust, 12288) >> 1);
  }

  // Speed waves behind the player: one every WAVE_GAP ms of the frames' ms, offset = wave size.
  public static void spawnWave(int x, int y, int offset, int ms) {
    waveTimer += ms;
    if (waveTimer < WAVE_GAP) {
      return;
    }

    // The timer goes back to 0, not down by WAVE_GAP, so leftover ms are dropped and one call
    // spawns at most one wave.
    waveTimer = 0;
    spawn(waves, WAVE_LIFE, x, y, 0, 0, Math.max(1, offset));
  }

  public static void updateSparks(int ms) {
    // The trail loses 4 power per ms, so a trail powered with 400 runs out after 100 ms.
    trailPower = Math.max(0, trailPower - ms * 4);
    move(sparks, ms, GRAVITY >> 2);
  }

  public static void updateRings(int ms) {
    move(rings, ms, 0);
  }

  public static void updateTrails(int ms) {
    move(waves, ms, 0);
  }

  public static void updateFlashes(int ms) {
    // Wrapping at 100000 keeps flashPhase times the fastest streak rate (1100) within an int.
    flashPhase = (flashPhase + ms) % 100000;
    move(bursts, ms, GRAVITY >> 3);
  }

  public static void updateSmoke(int ms) {
    move(puffs, ms, 0);
  }

  // Dust drifts up and slows down, the other kinds fall.
  public static void updateDust(int ms) {
    for (int o = 0; o < impacts.length; o += STRIDE) {
      if (impacts[o] > 0) {
        if (impacts[o + 5] == 0) {
          // Dust has no gravity and loses ms/1024 of its sideways speed per update, about 4% in a
          // 40 ms frame.
          impacts[o + 3] -= impacts[o + 3] * ms >> 10;
          moveSlot(impacts, o, ms, 0);
        } else {
          moveSlot(impacts, o, ms, GRAVITY);
        }
      }
    }
  }

  // The dots GameView scatters over the sky, in the current background's colours.
  public static int getPaletteColor(int i) {
    if (palette == null) {
      buildPalette();
    }

    // i & 3 keeps the index in range. sky is the background last drawn by drawAura, and 0 before
    // any draw.
    return palette[sky][i & 3];
  }

  // Inks of the current background: 0 terrain outline, 1 clouds, 2 speed streaks, 3 rings and waves.
  public static int getSkyColor(int i) {
    if (inks == null) {
      buildPalette();
    }

    return inks[sky][i & 3];
  }

  // Fills the screen with the sky of the background in bands that slide down as the player
  // climbs (y), with clouds drifting left as the player moves on (x).
  public static void drawAura(Graphics g, int x, int y, int background) {
    sky = background & 3;
    buildSky(sky);
    int w = GameView.screenWidth;
    int h = GameView.screenHeight;
    g.setClip(0, 0, w, h);
    int[] bands = skyBands[sky];

    for (int b = 0; b < BANDS; b++) {
      // The first band always starts at the screen top and the last always ends at its bottom, so
      // the whole screen is painted whatever y is. At y = 0, bands 0 and 1 are empty and band 2
      // fills rows 0 to 24.
      int top = b == 0 ? 0 : Math.max(0, (b - 2) * BAND_H - y);
      int bottom = b == BANDS - 1 ? h : Math.min(h, (b - 1) * BAND_H - y);
      if (bottom > top) {
        g.setColor(bands[b]);
        g.fillRect(0, top, w, bottom - top);
      }
    }

    g.setColor(getSkyColor(1));
    int span = w + 96;
    for (int i = 0; i < 6; i++) {
      // The double modulo makes the value non-negative before the -64, so cx runs from -64 to w +
      // 31. A cloud is 52 pixels wide, so it wraps only once it is fully off screen. Odd clouds
      // move at 3/4 of x and even ones at 1/2.
      int cx = ((i * 97 - x * (2 + (i & 1)) / 4) % span + span) % span - 64;
      int cy = i * 70 - 240 - y * 3 / 4;
      if (cy > -40 && cy < h + 20) {
        g.fillArc(cx, cy, 44, 16, 0, 360);
        g.fillArc(cx + 10, cy - 8, 26, 20, 0, 360);
        g.fillArc(cx + 22, cy - 3, 30, 16, 0, 360);
      }
    }
  }

  // Speed streaks rushing past, faster for some than for others.
  public static void drawFlash(Graphics g) {
    int w = GameView.screenWidth;
    int h = GameView.screenHeight;
    g.setColor(getSkyColor(2));
    for (int i = 0; i < 12; i++) {
      int len = 24 + i * 37 % 40;
      int span = w + len;
      // Streaks move at 500 to 1100 pixels per 1000 ms. Each one comes back at the right edge once
      // it has crossed the screen plus its own length.
      int sx = w - (flashPhase * (500 + i * 53 % 5 * 150) / 1000 + i * 61) % span;
      int sy = (i * 7919 + 31) % h;
      g.drawLine(sx, sy, sx + len, sy);
    }
  }

  // The player's sparks and trail.
  public static void drawFront(Graphics g) {
    for (int o = 0; o < sparks.length; o += STRIDE) {
      if (sparks[o] > 0) {
        // In its last 150 ms a spark takes its second colour and shrinks to 2 pixels.
        int fading = sparks[o] < 150 ? 1 : 0;
        g.setColor(SPARK_COLOR[sparks[o + 5] * 2 + fading]);
        g.fillRect(GameView.toScreenX(sparks[o + 1]) - 1, GameView.toScreenY(sparks[o + 2]) - 1,
            3 - fading, 3 - fading);
      }
    }
  }

  // Behind the vehicles: smoke puffs and the speed waves.
  public static void drawBack(Graphics g) {
    for (int o = 0; o < puffs.length; o += STRIDE) {
      if (puffs[o] > 0) {
        int age = PUFF_LIFE - puffs[o];
        int r = Math.max(1, GameView.scaleX(puffs[o + 5] + puffs[o + 5] * age / PUFF_LIFE));
        g.setColor(age < PUFF_LIFE / 2 ? 0xEEEEEE : 0xB8B8B8);
        g.fillArc(GameView.toScreenX(puffs[o + 1]) - r, GameView.toScreenY(puffs[o + 2]) - r,
            2 * r, 2 * r, 0, 360);
      }
    }

    g.setColor(getSkyColor(3));
    for (int o = 0; o < waves.length; o += STRIDE) {
      if (waves[o] > 0) {
        int age = WAVE_LIFE - waves[o];
        // The shift applies to the whole sum, so the radius is (8 + offset * age / 40) << 8:
        // offset 4 at age 200 gives 28 << 8. Only the left 140 degrees (110 to 250) of the circle
        // are drawn.
        int r = Math.max(2, GameView.scaleX(8 + waves[o + 5] * age / 40 << 8));
        g.drawArc(GameView.toScreenX(waves[o + 1]) - r, GameView.toScreenY(waves[o + 2]) - r,
            2 * r, 2 * r, 110, 140);
      }
    }
  }

  // Dust and clods thrown up by the ground.
  public static void drawGround(Graphics g) {
    for (int o = 0; o < impacts.length; o += STRIDE) {
      if (impacts[o] > 0) {
        int kind = impacts[o + 5];
        int sx = GameView.toScreenX(impacts[o + 1]);
        int sy = GameView.toScreenY(impacts[o + 2]);
        g.setColor(IMPACT_COLOR[kind]);
        if (kind == 0) {
          // The dust radius grows 1 pixel per 100 ms. It starts at 2 or 3 because the life began
          // up to 127 ms short.
          int r = 2 + (IMPACT_LIFE[0] - impacts[o]) / 100;
          g.fillArc(sx - r, sy - r, 2 * r, 2 * r, 0, 360);
        } else {
          g.fillRect(sx - 1, sy - 1, 2, 2);
        }
      }
    }
  }

  // The rings around fast vehicles.
  public static void drawSky(Graphics g) {
    g.setColor(getSkyColor(3));
    for (int o = 0; o < rings.length; o += STRIDE) {
      if (rings[o] > 0) {
        // The radius grows from 8 << 8 to 48 << 8 over the ring's life and is 28 << 8 halfway.
        int r = 8 + 40 * (RING_LIFE - rings[o]) / RING_LIFE << 8;
        int n = rings[o + 5];
        for (int k = 0; k < n; k++) {
          int dir = k * 64 / n;
          g.fillRect(GameView.toScreenX(rings[o + 1] + (r * cos(dir) >> 8)) - 1,
              GameView.toScreenY(rings[o + 2] + (r * sin(dir) >> 8)) - 1, 2, 2);
        }
      }
    }
  }

  // Bursts on top of everything: rays from white through yellow to orange.
  public static void drawOverlay(Graphics g) {
    for (int o = 0; o < bursts.length; o += STRIDE) {
      if (bursts[o] > 0) {
        int x = bursts[o + 1];
        int y = bursts[o + 2];
        // The ray's age in thirds picks white, yellow or orange. The + 1 keeps the last index at
        // 2.
        g.setColor(BURST_COLOR[(BURST_LIFE - bursts[o]) * 3 / (BURST_LIFE + 1)]);
        // The ray's tail is where it was 125 ms ago, an eighth of its per-second velocity.
        g.drawLine(GameView.toScreenX(x), GameView.toScreenY(y),
            GameView.toScreenX(x - (bursts[o + 3] >> 3)), GameView.toScreenY(y - (bursts[o + 4] >> 3)));
      }
    }
  }

  private static void clearAll() {
    for (int i = 0; i < pools.length; i++) {
      clear(pools[i]);
    }

    // Only the counters are reset; trailKind, sky and flashPhase keep their values.
    trailPower = 0;
    waveTimer = 0;
  }

  private static void clear(int[] pool) {
    for (int o = 0; o < pool.length; o += STRIDE) {
      pool[o] = 0;
    }
  }

  // A free slot, or else the one closest to its end.
  private static int alloc(int[] pool) {
    // This returns the first free slot. With none free, it overwrites the first slot with the
    // least life left.
    int best = 0;
    for (int o = 0; o < pool.length; o += STRIDE) {
      if (pool[o] <= 0) {
        return o;
      }

      if (pool[o] < pool[best]) {
        best = o;
      }
    }

    return best;
  }

  private static void spawn(int[] pool, int life, int x, int y, int vx, int vy, int data) {
    int o = alloc(pool);
    pool[o] = life;
    pool[o + 1] = x;
    pool[o + 2] = y;
    pool[o + 3] = vx;
    pool[o + 4] = vy;
    pool[o + 5] = data;
  }

  // Ages and moves every live slot of a pool, pulling it down by gravity (units per second squared).
  private static void move(int[] pool, int ms, int gravity) {
    for (int o = 0; o < pool.length; o += STRIDE) {
      if (pool[o] > 0) {
        moveSlot(pool, o, ms, gravity);
      }
    }
  }

  private static void moveSlot(int[] pool, int o, int ms, int gravity) {
    // Velocity changes before position, and every step truncates toward zero: at 40 ms a speed
    // below 25 moves nothing (24 * 40 / 1000 = 0).
    pool[o] -= ms;
    pool[o + 4] -= gravity * ms / 1000;
    pool[o + 1] += pool[o + 3] * ms / 1000;
    pool[o + 2] += pool[o + 4] * ms / 1000;
  }

  // Builds the band colours of one background, top to bottom (once).
  private static void buildSky(int bg) {
    if (skyBands[bg] == null) {
      int[] bands = new int[BANDS];
      for (int b = 0; b < BANDS; b++) {
        // t runs from 0 to 256, so band 0 is exactly the top colour and band 15 exactly the
        // bottom; band 1 gets t = 17.
        bands[b] = blend(SKY_TOP[bg], SKY_BOTTOM[bg], b * 256 / (BANDS - 1));
      }

      skyBands[bg] = bands;
    }
  }

  // Dot colours and inks of every background, blended from its sky.
  private static void buildPalette() {
    // Palette and inks are built together, so one check covers both.
    if (inks != null) {
      return;
    }

    int[][] dots = new int[4][4];
    int[][] ink = new int[4][4];
    for (int bg = 0; bg < 4; bg++) {
      int mid = blend(SKY_TOP[bg], SKY_BOTTOM[bg], 128);
      for (int i = 0; i < 4; i++) {
        dots[bg][i] = blend(mid, i == 3 ? 0xFFF0A0 : 0xFFFFFF, 120 + 40 * i);
      }

      ink[bg][0] = blend(0x6B4A22, SKY_TOP[bg], 48);
      ink[bg][1] = blend(SKY_BOTTOM[bg], bg == 3 ? SKY_TOP[bg] : 0xFFFFFF, 176);
      ink[bg][2] = blend(SKY_BOTTOM[bg], 0xFFFFFF, 128);
      ink[bg][3] = bg == 3 ? 0xC0D8FF : blend(SKY_TOP[bg], 0xFFFFFF, 96);
    }

    palette = dots;
    inks = ink;
  }

  // Mixes two RGB colours, t = 0 (all a) .. 256 (all b).
  private static int blend(int a, int b, int t) {
    int c = 0;
    for (int shift = 0; shift < 24; shift += 8) {
      int ca = a >> shift & 255;
      int cb = b >> shift & 255;
      // Java adds before shifting, so each channel is mixed first and then moved into place. With
      // t in 0 to 256 a channel stays in 0 to 255 and never spills into its neighbour: mixing 0x00
      // and 0xFF at 128 gives 0x7F.
      c |= ca + ((cb - ca) * t >> 8) << shift;
    }

    return c;
  }

  private static int sin(int i) {
    // Masking wraps negative and large steps onto the circle, so -1 becomes 63. The branches
    // mirror the quarter table: sin(20) = QUARTER[12] = 237.
    i &= 63;
    if (i < 16) {
      return QUARTER[i];
    } else if (i < 32) {
      return QUARTER[32 - i];
    } else if (i < 48) {
      return -QUARTER[i - 32];
    }

    return -QUARTER[64 - i];
  }

  private static int cos(int i) {
    return sin(i + 16);
  }

  private static int random() {
    seed = seed * 1103515245 + 12345;
    // This drops the low 8 bits and the sign, giving 0 to 2^24 - 1.
    return seed >>> 8;
  }
}
