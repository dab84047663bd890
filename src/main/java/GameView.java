/*
 * Runs a side-view physics race over procedurally generated terrain and draws it with sprite
 * images that are scaled, rotated and wrapped into PNG data at load time. startRun sets the
 * terrain parameters and builds every vehicle as linked records in the flat objectData array.
 * updateGame then drives a state machine and a fixed 40 ms simulation step, and render draws
 * background, terrain, objects and HUD from the same static state. Each vehicle is a steered body
 * with collision and anchor points plus three child parts hung on its anchors, and these can break
 * off or be launched. startRun must run before updateGame or render, and loadProgress must have
 * built the frame images before objects are drawn. In mode 3 each tick's keys are recorded, and a
 * stored run can be replayed as a ghost vehicle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
  /**
   * Width of one terrain cell in whole world units; positions carry 8 fractional bits, so one cell
   * spans cellSize << 8 position units (28160 for 110).
   */
  public static int cellSize;
  public static int screenWidth;
  public static int screenHeight;
  public static int viewWidth;
  public static int viewHeight;
  public static int defaultViewWidth;
  public static int defaultViewHeight;
  /**
   * Pixels passed through encodePng; loadProgress clears it when called with zero or less.
   */
  public static int byteCount = 0;
  /**
   * Pixels copied by scalePng, cleared together with byteCount.
   */
  public static int idleCount = 0;
  public static int stage;
  public static boolean hintActive = false;
  public static int hintTimer;
  public static Sprite panel;
  public static String message;
  /**
   * Maps an object number to the offset of its record in objectData, filled by registerObject in
   * creation order.
   */
  public static int[] objectIndex;
  /**
   * Record layout from a base offset: +0/+1 position (y grows upward), +2/+3 velocity, +4 angle
   * (1024 steps per turn, 8 fractional bits), +5 spin per tick, +6 kind, +7 flags (1 hidden, 2
   * take point offsets, 8 drawn, 16 one-time boost), +8 point count, +9 extra entries, +10 own
   * number, +11 parent anchor offset or 0, +12 energy, +13 thrust base, +14 spin cap, +15 launch
   * thrust, +16 controller type, +17 variant, +18 last thrust tick, +20 saved angle, +30 phase.
   * Points follow from +31 at 9 ints each.
   */
  public static int[] objectData;
  /**
   * Next free offset in objectData; startRun sets it to 1 and addObject moves it past each
   * finished record.
   */
  public static int dataEnd;
  public static int objectCount;
  /**
   * Indexed [row 0..9][side 0..1][direction 0..15][size 0..2].
   */
  public static Image[][][][] vehicleFrames;
  /**
   * Mixed into every terrain control-point hash; startRun derives it from the three terrain
   * parameters, so each combination gives its own hills.
   */
  private static int noiseSeed;
  /**
   * Spin added per tick while the steer key is up, 150 to 500 depending on midSpeedPct.
   */
  private static int steerStep;
  public static int terrainOffset;
  public static int terrainAmplitude;
  public static int terrainDetail;
  public static int terrainPeriod;
  /**
   * Simulated milliseconds since the last takeTickCount, 40 per fixed step.
   */
  public static int tickAccumulator;
  /**
   * Ground contacts of the player's collision points while gameState is 3, read and cleared by
   * takeBumpCount.
   */
  public static int successCount;
  /**
   * Summed spin of the player body in state 3, held at zero or above; 262144 units make one full
   * turn, since angles use 1024 steps with 8 fractional bits.
   */
  public static int turnAccumulator;
  public static int bonusCount;
  public static int hitCount;
  public static int lastPosition;
  public static int crashCount;
  public static int maxClearance;
  public static int maxVelocity;
  public static int maxTurn;
  /**
   * Player x in whole units, refreshed by updateVisibleObjects.
   */
  public static int trackPosition;
  /**
   * Changed through setState so the tick clock and the state start time move with it.
   */
  public static int gameState;
  public static int stateStartTime;
  public static Sprite[] hudPanels;
  public static boolean hudLoaded;
  public static Sprite loadingSprite;
  /**
   * getVisibleScreenXs fills it with the world x, in whole units, of each tracked vehicle's first
   * child.
   */
  public static int[] visibleScreenXs;
  /**
   * Object numbers of the body of each tracked rival, or of the ghost when one is raced.
   */
  public static int[] objectRefs;
  /**
   * The player's place: 1 plus the number of tracked vehicles whose first child is further right.
   */
  public static int visibleCount;
  /**
   * Mode 3 turns on key recording and ghost playback.
   */
  public static int mode;
  public static boolean ready;
  public static Image[][] treeFrames;
  public static final int startX;
  public static int maxEnergy;
  public static int lowSpeed;
  public static int midSpeed;
  public static int highSpeed;
  /**
   * Stats of the stored run read by loadReplay and given to the ghost vehicle.
   */
  public static int ghostEnergy;
  public static int ghostLowSpeed;
  public static int ghostMidSpeed;
  public static int ghostHighSpeed;
  public static int[] laneColors;
  /**
   * Consecutive thrust contacts by the player's rear parts; any other ground contact clears it.
   */
  public static int comboCount;
  /**
   * Player ground contacts that gave no thrust; state 14 clears it.
   */
  public static int failCount;
  /**
   * Unit direction of the terrain segment under the last tested point, scaled to 256, with its
   * start in originX/originY; set by updateSegment for the projection helpers.
   */
  public static int dirX;
  public static int dirY;
  public static int originX;
  public static int originY;
  /**
   * Cell whose direction is cached; 1048575 forces a fresh computation after the terrain changes.
   */
  public static int cachedSegment;
  public static int segmentDirX;
  public static int segmentDirY;
  public static int segmentHeight;
  public static int cameraX;
  public static int cameraY;
  /**
   * Object followed by camera, HUD and input; it moves to the launched child when the player's
   * body breaks off.
   */
  public static int playerIndex;
  /**
   * Advanced by multiplying with a fixed odd constant and seeded from the clock, so break-off
   * kicks differ between runs.
   */
  public static int randomSeed;
  /**
   * Simulated time up to which fixed steps have run.
   */
  private static int nextTickTime;
  public static int elapsedTime;
  private static int frameCounter;
  /**
   * Keys passed to the latest updateGame, steering the player.
   */
  private static int keyState;
  /**
   * Keys replayed for the ghost.
   */
  private static int lastKeys;
  /**
   * Key changes of this run with the tick at which each began, up to 1000 entries.
   */
  public static int[] replayKeys;
  public static int[] replayTimes;
  public static int replayCount;
  public static int replayTicks;
  /**
   * Key changes loaded by loadReplay for the ghost; recordedTimes null means no ghost is raced.
   */
  public static int[] recordedKeys;
  public static int[] recordedTimes;
  public static int playbackIndex;
  public static int playbackTicks;
  /**
   * Image size drawn: 0 is the smallest, used when zoomed out, and 2 the full size.
   */
  public static int zoomLevel;
  /**
   * Pixel height of the reference vehicle frame; updateViewScale sizes the view from it.
   */
  public static int frameHeight;
  /**
   * View size in position units that the camera eases toward.
   */
  public static int targetViewWidth;
  public static int targetViewHeight;
  private static int backgroundIndex;
  /**
   * Entry i holds floor(sqrt(i << 8)), about 16 times the square root of i.
   */
  private static short[] sqrtTable;
  /**
   * 1024 entries per turn scaled to ±1023; entry 0 is 1023, 256 is 0 and 512 is -1023.
   */
  public static short[] sineTable;
  public static int[] paletteColors;
  /**
   * CRC of the palette chunk, computed on first use; zero means not yet computed.
   */
  public static int pngChunkCrc;
  /**
   * Bytes of the last loaded sprite resource and its id, so the frames of one resource read it
   * once.
   */
  public static byte[] spriteBytes;
  public static int spriteId;
  public static byte[] spriteBytesAlt;
  public static int spriteIdAlt;
  /**
   * CRC-32 lookup table, built on the first crc32 call.
   */
  private static int[] crcTable;
  public static int shakeOffsetX;
  public static boolean shakeActive;

  // Drops what was loaded in the old language so that it is loaded again.
  public static void reloadTexts() {
    message = null;
    hudPanels = null;
    ready = false;
  }

  /**
   * Crashes counted by resolveCollision since startRun.
   */
  public static int getCrashCount() {
    return crashCount;
  }

  /**
   * Distance in whole units moved right since the previous call, which may be negative; the
   * current position becomes the new reference.
   */
  public static int takeDistanceDelta() {
    int delta = getTrackPosition() - lastPosition;
    lastPosition = getTrackPosition();
    return delta;
  }

  public static int takeTickCount() {
    int count = tickAccumulator;
    tickAccumulator = 0;
    return count;
  }

  public static int takeBumpCount() {
    int count = successCount;
    successCount = 0;
    return count;
  }

  /**
   * Whole turns are returned and the remainder kept, so a total of 1.5 turns gives 1 now and
   * carries half a turn to the next call.
   */
  public static int takeFlipCount() {
    int turns = turnAccumulator / 262144;
    turnAccumulator %= 262144;
    return turns;
  }

  public static int takeBonusCount() {
    int count = bonusCount;
    bonusCount = 0;
    return count;
  }

  public static int takeHitCount() {
    int count = hitCount;
    hitCount = 0;
    return count;
  }

  /**
   * Moving nextTickTime to now drops any backlog, so advanceTicks does not catch up steps from the
   * old state in the new one.
   */
  public static void setState(int state) {
    gameState = state;
    nextTickTime = elapsedTime;
    stateStartTime = nextTickTime;
  }

  private static void updateVisibleObjects() {
    // Skipped in the end states 7, 8, 9 and -1, so the final place stays fixed.
    if (gameState != 9 && gameState != 8 && gameState != 7 && gameState != -1) {
      trackPosition = objectData[objectIndex[playerIndex] + 0] >> 8;
      visibleCount = 1;

      for (int i = 0; i < visibleScreenXs.length; i++) {
        // objectRefs holds body numbers; +1 is the child created right after the body, and its x
        // decides the order.
        int refObj = objectIndex[objectRefs[i] + 1];
        if (objectData[refObj + 0] > trackPosition << 8) {
          visibleCount++;
        }
      }

      if (gameState == 6) {
        setState(7);
      }
    }
  }

  private static int getPlayerTurnDegrees() {
    // getTurnAngle counts 1024 steps per turn, so 512 becomes 512 * 360 >> 10 = 180 degrees.
    return getTurnAngle(objectIndex[playerIndex]) * 360 >> 10;
  }

  public static final int getTrackPosition() {
    return trackPosition;
  }

  public static final int getPlayerVelocityX() {
    return objectData[objectIndex[playerIndex] + 2];
  }

  public static final int[] getVisibleScreenXs() {
    // Fills the same array in place and returns that instance on every call.
    for (int i = 0; i < visibleScreenXs.length; i++) {
      int refObj = objectIndex[objectRefs[i] + 1];
      visibleScreenXs[i] = objectData[refObj + 0] >> 8;
    }

    return visibleScreenXs;
  }

  private static int getPlayerClearance() {
    // Height of the player's object above the ground under it, in whole units.
    return objectData[objectIndex[playerIndex] + 1]
            - getGroundY(objectData[objectIndex[playerIndex] + 0])
        >> 8;
  }

  public static final boolean isReady() {
    return ready;
  }

  /**
   * Loads the first percent of each image set; later calls with a higher percent continue, since
   * filled slots are skipped. At 50 it loads 3 of 6 tree kinds, 1 of 2 panels and 5 of 10 vehicle
   * rows. The percent is clamped to 0..100, and ready is set only at 100.
   */
  public static void loadProgress(int percent) {
    int previousMode = mode;
    int previousStage = stage;
    if (percent <= 0) {
      percent = 0;
      byteCount = 0;
      idleCount = 0;
    }

    if (percent > 100) {
      percent = 100;
    }

    loadPanels(percent);
    // In mode 3 side 1 is loaded as well as the current stage's side.
    if (previousMode == 3) {
      loadVehicleFrames(1, percent);
    }

    loadVehicleFrames(previousStage, percent);
    loadTreeFrames(percent);
    hudLoaded = true;
    // Both sprites are built again on every call.
    loadingSprite = new Sprite(Sprite.loadData(196738), false);
    panel = new Sprite(Sprite.loadData(327694), false);
    if (percent >= 100) {
      ready = true;
    }
  }

  public static void loadPanels(int percent) {
    int[] offsets = new int[]{262144, 393249};
    if (hudPanels == null) {
      hudPanels = new Sprite[offsets.length];
    }

    // percent * 2 / 100 entries: 50 loads only index 0 and 100 loads both.
    for (int i = 0; i < percent * offsets.length / 100; i++) {
      if (hudPanels[i] == null && offsets[i] != -1) {
        // 0 & (1 << i) is always zero, so every panel is created with false.
        hudPanels[i] = new Sprite(Sprite.loadData(offsets[i]), (0 & 1 << i) != 0);
      }
    }
  }

  public static void loadTreeFrames(int percent) {
    int[] ids = new int[]{65558, 65559, 65560, 65561, 65562, 65563};
    if (treeFrames == null) {
      treeFrames = new Image[ids.length][3];
    }

    for (int i = 0; i < ids.length * percent / 100; i++) {
      if (treeFrames[i][0] == null && ids[i] != -1) {
        // Three sizes per tree kind at angle 0, at scales of 50, 75 and 100 percent.
        treeFrames[i] = loadSpriteFrames(ids[i], 3, 25, 100, 0);
      }
    }
  }

  /**
   * Nulls the frames of every side other than the current stage, and of side 1 only in mode 3;
   * clearing ready makes loading run again.
   */
  public static void clearVehicleFrames() {
    ready = false;
    if (vehicleFrames != null) {
      for (int side = 0; side < 2; side++) {
        for (int index = 0; index < 10; index++) {
          for (int frame = 0; frame < 16; frame++) {
            for (int part = 0; part < 3; part++) {
              if (side != stage && (side != 1 || mode == 3)) {
                vehicleFrames[index][side][frame][part] = null;
              }
            }
          }
        }
      }
    }
  }

  private static void loadVehicleFrames(int side, int percent) {
    // Rows 0 to 9 give one resource per part row and side; rows 10 to 12 are the extra resources
    // mixed into row 0 of side 0.
    int[][] ids = new int[][]{
      {65551, 65555},
      {65556, 65557},
      {65550, 65550},
      {65550, 65550},
      {65550, 65550},
      {65550, 65550},
      {65550, 65550},
      {65550, 65550},
      {65550, 65550},
      {65550, 65550},
      {65553, 65550},
      {65552, 65550},
      {65554, 65550}
    };
    if (vehicleFrames == null) {
      vehicleFrames = new Image[10][2][16][3];
    }

    // Loads 10 * percent / 100 rows; each row gets 16 directions 64 angle steps apart, each with
    // three sizes.
    for (int index = 0; index < 10 * percent / 100; index++) {
      for (int frame = 0; frame < 16; frame++) {
        if (vehicleFrames[index][side][frame][0] == null && ids[index][side] != -1) {
          // Even directions pair rows 0 and 10; odd directions pair rows 11 and 12 at the angle of
          // the preceding even direction, so direction 3 uses angle 128.
          if (side == 0 && index == 0 && ids[index + 10][side] != -1) {
            if ((frame & 1) > 0 && ids[index + 11][side] != -1) {
              vehicleFrames[index][side][frame] = loadSpriteFramesMixed(
                  ids[index + 11][side], ids[index + 12][side], 3, 25, 100, (frame - 1) * 1024 / 16);
            } else {
              vehicleFrames[index][side][frame] = loadSpriteFramesMixed(
                  ids[index][side], ids[index + 10][side], 3, 25, 100, frame * 1024 / 16);
            }
          } else {
            vehicleFrames[index][side][frame] =
                loadSpriteFrames(ids[index][side], 3, 25, 100, frame * 1024 / 16);
          }
        }
      }
    }

    // Taken from the smallest image of direction 0, once the largest one exists.
    if (vehicleFrames[0][side][0][2] != null) {
      frameHeight = vehicleFrames[0][side][0][0].getHeight();
    }
  }

  /**
   * Builds one vehicle as four objects: a steered body of kind 1 with four corner collision points
   * at ±10, ±15 and three centre anchors in slots 4 to 6, then three children on those anchors
   * with kinds 2, 5 and 6, each with one collision point. The body takes 31 + 7 * 9 = 94 ints and
   * each child 40, so a vehicle uses 214 ints of objectData.
   */
  private static void createVehicle(
      int posX, int type, int maxEnergyValue, int lowSpeedValue, int midSpeedValue, int highSpeedValue, int variant) {
    registerObject(10, -1, 0, 1);
    initObject(10, 15, 1);
    initObject(-10, 15, 1);
    initObject(-10, -15, 1);
    initObject(10, -15, 1);
    initObject(0, 0, 2);
    initObject(0, 0, 2);
    initObject(0, 0, 2);
    // Must follow the points, so the record size and offsets include them.
    addObject();
    int obj = objectIndex[objectCount - 1];
    // Position and stats are set after addObject, so the point offsets were taken with the body at
    // the origin.
    objectData[obj + 0] = posX;
    // Starts 25 units above the ground.
    objectData[obj + 1] = getGroundY(objectData[obj + 0]) + 6400;
    objectData[obj + 16] = type;
    objectData[obj + 12] = maxEnergyValue;
    objectData[obj + 13] = lowSpeedValue;
    objectData[obj + 14] = midSpeedValue;
    objectData[obj + 15] = highSpeedValue;
    objectData[obj + 17] = variant;
    // Rivals start at rest, tilted by 32768, which is 128 of 1024 steps or 45 degrees; the others
    // start moving right at 6400 per tick.
    if (type == 2) {
      objectData[obj + 4] = 32768;
    } else {
      objectData[obj + 2] = 6400;
    }

    randomSeed *= -1644122275;
    // Places the points at the new position before the children copy from the anchors.
    updateLinkedPoints(obj);
    // dataEnd already points at the next record, so this sets the variant of the child about to be
    // registered.
    objectData[dataEnd + 17] = variant;
    // Right now the body is objectCount - 1; each added child pushes it one further back, hence -2
    // and -3 below.
    registerObject(10, objectCount - 1, 4, 2);
    initObject(0, 20, 1);
    addObject();
    objectData[dataEnd + 17] = variant;
    registerObject(10, objectCount - 2, 5, 5);
    initObject(-5, -20, 1);
    addObject();
    objectData[dataEnd + 17] = variant;
    registerObject(10, objectCount - 3, 6, 6);
    initObject(5, -20, 1);
    addObject();
  }

  /**
   * Percentages map linearly onto stats: energy 50 gives maxEnergy 1000 + 300 = 1300, and
   * midSpeedPct 50 gives a spin cap of 6650 and a steerStep of 325. Rivals are created first, then
   * the optional ghost, then the player, whose number becomes playerIndex.
   */
  public static void startRun(
      int energy,
      int lowSpeedPct,
      int midSpeedPct,
      int highSpeedPct,
      int offset,
      int amplitude,
      int detail,
      int rivalLowSpeed,
      int count,
      int background,
      int newMode,
      int newStage) {
    hintTimer = 0;
    hintActive = false;
    // A change of mode or stage clears ready, so the images for the new side get loaded.
    if (mode != newMode || stage != newStage) {
      mode = newMode;
      stage = newStage;
      ready = false;
    }

    crashCount = 0;
    backgroundIndex = background;
    terrainOffset = offset;
    terrainAmplitude = amplitude;
    terrainDetail = detail;
    // Makes updateSegment compute its direction again for the new terrain.
    cachedSegment = 1048575;
    if (sqrtTable == null) {
      initTables();
    }

    int maxEnergyValue = 1000 + energy * 600 / 100;
    int lowSpeedValue = 30 + lowSpeedPct * 30 / 100;
    int midSpeedValue = 6300 + midSpeedPct * 700 / 100;
    steerStep = 150 + midSpeedPct * 350 / 100;
    int highSpeedValue = 60 + highSpeedPct * 140 / 100;
    noiseSeed = offset + amplitude * detail;
    objectCount = 0;
    dataEnd = 1;
    lastPosition = 0;
    objectIndex = new int[50];
    objectData = new int[1000];
    maxClearance = 0;
    maxVelocity = 0;
    maxTurn = 0;
    successCount = 0;
    turnAccumulator = 0;
    bonusCount = 0;
    tickAccumulator = 0;
    hitCount = 0;
    trackPosition = 0;
    visibleScreenXs = new int[count];
    objectRefs = new int[count];

    // Rivals start (i + 19) / 4 cells in, so the first stands at 110 * 19 / 4 = 522 units, and
    // each later rival gets 4 more thrust base.
    for (int i = 0; i < count; i++) {
      // Since recordedTimes is cleared here, a run with at least one rival never creates the ghost
      // below.
      recordedTimes = null;
      objectRefs[i] = objectCount;
      createVehicle(cellSize * (i + 19) / 4 << 8, 2, 3000, rivalLowSpeed, 9200, highSpeedValue, 1);
      rivalLowSpeed += 4;
    }

    // The ghost replaces the tracked list, so place and positions then refer to it alone.
    if (recordedTimes != null && newMode == 3) {
      visibleScreenXs = new int[1];
      objectRefs = new int[1];
      objectRefs[0] = objectCount;
      createVehicle(startX, 4, ghostEnergy, ghostLowSpeed, ghostMidSpeed, ghostHighSpeed, 1);
    }

    lowSpeed = lowSpeedValue;
    midSpeed = midSpeedValue;
    highSpeed = highSpeedValue;
    maxEnergy = maxEnergyValue;
    playerIndex = objectCount;
    createVehicle(startX, 1, maxEnergyValue, lowSpeedValue, midSpeedValue, highSpeedValue, newStage);
    defaultViewHeight = 280;
    // A default view 280 units high in the design aspect ratio, in position units; updateViewScale
    // later replaces both values using frameHeight.
    defaultViewWidth = defaultViewHeight * GameScreen.designWidth() / GameScreen.designHeight() << 8;
    defaultViewHeight <<= 8;
    viewWidth = defaultViewWidth;
    viewHeight = defaultViewHeight;
    cameraX = startX;
    // The camera starts 50 units above the ground at the start position.
    cameraY = getGroundY(cameraX) + 12800;
    Effects.spawnSparks(0, 0, 0, 0);
    updateViewScale();

    // Each call closes a quarter of the gap, so ten calls leave about 6 percent of it.
    for (int i = 0; i < 10; i++) {
      updateCamera();
    }

    if (hudPanels != null && hudPanels[1] != null) {
      hudPanels[1].setSequence(0);
    }

    setState(0);
  }

  /**
   * Draws one short dash for each 100-unit tile in view, placed by a hash of the tile coordinates,
   * so the pattern stays fixed in the world as the camera moves; colours cycle through four
   * palette entries.
   */
  private static void drawBackground(int viewW, int viewH, int camX, int camY, Graphics graphics) {
    laneColors[0] = Effects.getPaletteColor(0);
    laneColors[1] = Effects.getPaletteColor(1);
    laneColors[2] = Effects.getPaletteColor(2);
    laneColors[3] = Effects.getPaletteColor(3);
    int tileX = camX / 25600;
    int tileY = camY / 25600;
    int halfTilesX = viewW / 25600 >> 1;
    int halfTilesY = viewH / 25600 >> 1;
    int colorIndex = 0;
    int dotSize = scaleX(2048);

    for (int ty = -halfTilesY; ty <= halfTilesY; ty++) {
      for (int tx = -halfTilesX; tx <= halfTilesX; tx++) {
        int baseX = (tileX + tx) * 25600;
        int baseY = (tileY + ty) * 25600;
        int mix;
        int hash = (((mix = ((tileX + tx) * -1644122275 + 1) * -1644122275) + tileY + ty)
                    * -1644122275
                ^ mix >> 10)
            + 1;
        hash = (hash * -1644122275 + 1) * -1644122275;
        // Hash bits 20 to 27, and a second mix for y, give offsets of 0..255 out of 256 within the
        // tile.
        int px = baseX + ((hash >> 20 & 255) * 25600 >> 8);
        int py = baseY + (((((hash + 1) * -1644122275 ^ hash >> 10) + 1) * -1644122275 >> 15 & 255) * 25600 >> 8);
        int sx = toScreenX(px);
        int sy = toScreenY(py);
        graphics.setColor(laneColors[colorIndex & 3]);
        graphics.fillRect(sx, sy, dotSize, 1);
        colorIndex++;
      }
    }
  }

  // Terrain height at a cell boundary, interpolated between pseudo-random control points.
  private static int getTerrainHeight(int cell) {
    // cell * step >> 16 gives the control point index cellA, roughly cell / terrainPeriod.
    int step = 65536 / terrainPeriod;
    int cellA;
    int nextCell = (cellA = cell * step >> 16) + 1;
    // Each control point lies terrainOffset lower than the one before, plus a hashed rise of 0 up
    // to terrainAmplitude.
    int baseA = -cellA * terrainOffset;
    int baseB = -nextCell * terrainOffset;
    int seedA = (cellA + 1) * -1644122275 + noiseSeed << 9;
    seedA = ((seedA = seedA ^ (seedA + 1) * -1644122275 >> 13) + 1) * -1644122275;
    int seedB = (nextCell + 1) * -1644122275 + noiseSeed << 9;
    seedB = ((seedB = seedB ^ (seedB + 1) * -1644122275 >> 13) + 1) * -1644122275;
    int heightA = baseA + ((seedA >> 10 & 255) * terrainAmplitude >> 8);
    // Linear interpolation between control points A and B by the cell's place inside the period.
    int height = ((baseB + ((seedB >> 10 & 255) * terrainAmplitude >> 8) - heightA)
                * (cell - cellA * terrainPeriod)
                * step
                >> 16)
            + heightA;
    // Adds hashed per-cell noise of 0 up to terrainDetail on top of the interpolated height.
    int seedC = (cell - 1) * -1644122275;
    seedC = seedC ^ (seedC + 1) * -1644122275 + cell >> 10;
    seedC = (seedC + 1) * -1644122275 - cell + 1;
    seedC = seedC * -1644122275 >> 15 & 255;
    int result = height + (terrainDetail * seedC >> 8);
    // Cells 2 and below, negative ones included, share one height, which keeps the start area
    // flat.
    if (cell <= 2) {
      result = terrainDetail + (terrainAmplitude * step >> 16);
    }

    return result - 300;
  }

  /**
   * Takes and returns position units. For startX 49152: whole x 192, cell 192 * 595 >> 16 = 1, rem
   * 20992 (82 units), so the result is height(1) plus 82/110 of the rise to height(2), shifted
   * left 8; cells 1 and 2 are flat, so it equals height(1) << 8.
   */
  private static int getGroundY(int x) {
    int step = 65536 / cellSize;
    int cell = (x >> 8) * step >> 16;
    int rem = x - (cell * cellSize << 8);
    int baseY = getTerrainHeight(cell);
    return baseY + (((getTerrainHeight(cell + 1) - baseY) * rem >> 8) * step >> 16) << 8;
  }

  /**
   * Starts a record at dataEnd; parentIndex -1 leaves +11 at zero, otherwise +11 points at the
   * parent's point slot, which updateChain copies from. Points are then added with initObject, and
   * addObject must close the record before the next registerObject.
   */
  private static void registerObject(int type, int parentIndex, int slot, int flag) {
    objectIndex[objectCount] = dataEnd;
    objectData[dataEnd + 7] = type;
    objectData[dataEnd + 6] = flag;
    if (parentIndex != -1) {
      objectData[dataEnd + 11] = objectIndex[parentIndex] + 31 + slot * 9;
    }
  }

  /**
   * Appends a point at (px, py) whole units as an absolute position, which addObject turns into an
   * offset from the base; kind 1 points collide and kind 2 points serve as anchors.
   */
  private static void initObject(int px, int py, int kind) {
    int x = px << 8;
    int y = py << 8;
    // The next free point slot follows the points already counted at +8.
    int slot = dataEnd + 31 + objectData[dataEnd + 8] * 9;
    objectData[slot + 0] = x;
    objectData[slot + 2] = 0;
    objectData[slot + 1] = y;
    objectData[slot + 3] = 0;
    objectData[slot + 7] = dataEnd;
    objectData[slot + 8] = kind;
    objectData[dataEnd + 8]++;
  }

  // Each object takes 31 header ints, then 9 ints per point and 3 per extra entry.
  private static void addObject() {
    objectData[dataEnd + 10] = objectCount;
    // Offsets are taken before updateChain moves the object onto its parent's anchor, and
    // updateLinkedPoints then places the points around the new base.
    computeRelativeOffsets(dataEnd);
    updateChain(dataEnd);
    updateLinkedPoints(dataEnd);
    dataEnd += 31 + objectData[dataEnd + 8] * 9 + objectData[dataEnd + 9] * 3;
    objectCount++;
  }

  /**
   * Rotates each point's stored offset by the object's angle and adds the base position; point
   * velocity is the object's velocity plus a spin term proportional to the offset, so far points
   * of a spinning object move faster.
   */
  private static void updateLinkedPoints(int obj) {
    int count = objectData[obj + 8];
    int pointBase = obj + 31;
    if (count > 0) {
      int baseX = objectData[obj + 0];
      int baseY = objectData[obj + 1];
      int angle = objectData[obj + 4] >> 8 & 1023;
      short cos = sineTable[angle];
      short sin = sineTable[256 - angle & 1023];

      for (int p = 0; p < count; p++) {
        int q = pointBase + p * 9;
        // Table values are scaled to 1023, so >> 10 removes that scale.
        int dx = objectData[q + 4] * cos + objectData[q + 5] * sin >> 10;
        int dy = objectData[q + 5] * cos - objectData[q + 4] * sin >> 10;
        objectData[q + 0] = baseX + dx;
        objectData[q + 1] = baseY + dy;
        int scale = -objectData[obj + 5];
        int tx = dy * (scale >> 8) >> 10;
        int ty = dx * (scale >> 8) >> 10;
        objectData[q + 2] = objectData[obj + 2] + tx;
        objectData[q + 3] = objectData[obj + 3] + ty;
      }
    }
  }

  /**
   * Walks up the parent links from obj; each step copies position and velocity from the parent's
   * anchor point and angle and spin from the parent object, stopping at an object whose +11 is 0.
   * Detaching an object means setting its +11 to 0.
   */
  private static void updateChain(int obj) {
    for (int next; objectData[obj + 11] != 0; obj = next) {
      int parentRef = objectData[obj + 11];
      next = objectData[parentRef + 7];
      objectData[obj + 0] = objectData[parentRef + 0];
      objectData[obj + 1] = objectData[parentRef + 1];
      objectData[obj + 4] = objectData[next + 4];
      objectData[obj + 2] = objectData[parentRef + 2];
      objectData[obj + 3] = objectData[parentRef + 3];
      objectData[obj + 4] = objectData[next + 4];
      objectData[obj + 5] = objectData[next + 5];
    }
  }

  /**
   * Only records with flag bit 2 get offsets; the others keep what +4 and +5 already hold.
   */
  private static void computeRelativeOffsets(int obj) {
    int count = objectData[obj + 8];
    int pointBase = obj + 31;
    if (count > 0) {
      int baseX = objectData[obj + 0];
      int baseY = objectData[obj + 1];
      if ((objectData[obj + 7] & 2) != 0) {
        for (int p = 0; p < count; p++) {
          int q = pointBase + p * 9;
          objectData[q + 4] = objectData[q + 0] - baseX;
          objectData[q + 5] = objectData[q + 1] - baseY;
        }
      }
    }
  }

  /**
   * Runs from the last object down, so each child, created after its body, moves before the body
   * does.
   */
  private static void updateObjects() {
    for (int index = objectCount - 1; index >= 0; index--) {
      updateObject(index);
    }
  }

  /**
   * Hidden records are skipped. Collisions are resolved from the previous positions first, then
   * attached objects follow their parent, then angle, position and points advance one tick, and
   * bodies of kind 1 steer.
   */
  private static void updateObject(int index) {
    int obj = objectIndex[index];
    if ((objectData[obj + 7] & 1) == 0) {
      int slotCount = objectData[obj + 8];
      int slotBase = obj + 31;

      int slot;
      for (int s = 0; s < slotCount; s++) {
        slot = slotBase + s * 9;
        if (objectData[slot + 8] == 1) {
          resolveCollision(slot);
        }
      }

      updateChain(obj);
      if (index == playerIndex && gameState == 3) {
        turnAccumulator += objectData[obj + 5];
        turnAccumulator = Math.max(0, turnAccumulator);
      }

      objectData[obj + 4] += objectData[obj + 5];
      integrateObject(obj);
      updateLinkedPoints(obj);
      if (objectData[obj + 6] == 1) {
        updateSteering(obj);
      }

      // Every third tick a ring spawns while +19 is at least (thrust base + 45) << 6, which is
      // 4800 for a thrust base of 30.
      if (frameCounter % 3 == 0) {
        slot = objectData[obj + 13] + 45 << 6;
        if (objectData[obj + 19] >= slot) {
          Effects.spawnRing(objectData[obj + 0], objectData[obj + 1], 10);
        }
      }
    }
  }

  /**
   * Handles one collision point: first a break-off check on the point's owner, then, if the point
   * is below the ground and moving into it, pushes the root out along the ground normal and
   * applies impact rules by the owner's kind. Energy and phase come from the root reached through
   * the parent links.
   */
  private static void resolveCollision(int slot) {
    int obj;
    int ownerRef = obj = objectData[slot + 7];
    int kind = objectData[obj + 6];
    int ownerType = objectData[obj + 16];

    int parentRef;
    // Follows parent links to the root of the chain, the vehicle body while attached.
    for (; objectData[obj + 11] != 0; obj = objectData[parentRef + 7]) {
      parentRef = objectData[obj + 11];
    }

    int energy = objectData[obj + 12];
    int phase = objectData[obj + 30];
    int depth;
    switch (kind) {
      // Break-off thresholds differ by owner kind: 3 below 0 energy, 4 below 1000, 5 below 350 and
      // 6 below 700. A broken part loses its parent link, gets a sideways kick and a spin of 1500
      // to 2523.
      case 3:
        if (energy < 0 && objectData[ownerRef + 11] != 0) {
          if (obj == objectIndex[playerIndex]) {
            ++hitCount;
          }

          objectData[ownerRef + 11] = 0;
          objectData[ownerRef + 2] -= randomSeed & 511;
          randomSeed *= -1644122275;
          objectData[ownerRef + 5] += 1500 + (randomSeed & 1023);
        }

        break;
      case 4:
        if (energy < 1000 && objectData[ownerRef + 11] != 0) {
          if (obj == objectIndex[playerIndex]) {
            ++hitCount;
          }

          objectData[ownerRef + 11] = 0;
          objectData[ownerRef + 2] += randomSeed & 511;
          randomSeed *= -1644122275;
          objectData[ownerRef + 5] += 1500 + (randomSeed & 1023);
        }

        break;
      case 5:
        if (energy < 350 && objectData[ownerRef + 11] != 0) {
          if (obj == objectIndex[playerIndex]) {
            ++hitCount;
          }

          objectData[ownerRef + 11] = 0;
          objectData[ownerRef + 2] += 1000;
          randomSeed *= -1644122275;
          objectData[ownerRef + 5] += 1500 + (randomSeed & 1023);
        }

        break;
      case 6:
        if (energy < 700 && objectData[ownerRef + 11] != 0) {
          if (obj == objectIndex[playerIndex]) {
            ++hitCount;
          }

          objectData[ownerRef + 11] = 0;
          objectData[ownerRef + 2] += 1000;
          randomSeed *= -1644122275;
          objectData[ownerRef + 5] += 1500 + (randomSeed & 1023);
        }

        break;
    }

    int groundY = getGroundY(objectData[slot + 0]);
    if (objectData[slot + 1] < groundY) {
      // Sets the direction and origin used by the three projections below.
      updateSegment(objectData[slot + 0]);
      // Signed distance of the point from the segment line, negative below it.
      depth = getLateralOffset(slot);
      int forwardSpeed = getForwardSpeed(obj);
      int lateralSpeed;
      // A point already moving out of the ground, with zero or positive normal speed, gets no push
      // or bounce.
      if ((lateralSpeed = getLateralSpeed(obj)) >= 0) {
        return;
      } else {
        // Pushes the whole root out by the depth.
        moveObject(obj, 0, -depth);
        int angle = objectData[obj + 4] >> 8 & 1023;
        int sinValue = sinFromTable(angle);
        int cosValue = cosFromTable(angle);
        int i;
        int nextRef;
        int thrust;
        int boost;
        switch (kind) {
          case 1:
          case 2:
            // For kinds 1 and 2, phases 0 and 3 with negative energy switch to phase 4 and return
            // before the bounce; phase 4 launches a part. The other phases fall through to the
            // shared impact rules.
            switch (phase) {
              case 0:
              case 3:
                if (energy < 0) {
                  objectData[obj + 30] = 4;
                  return;
                }
              case 1:
              case 2:
              default:
                break;
              // Detaches the object numbered right after the root, hands it the root's type, hides
              // the root and launches the child with the root's velocity plus (launch thrust << 6)
              // along the root's heading. When the child becomes the player's object, playerIndex
              // follows it and state 5 begins.
              case 4:
                addVelocity(obj, 0, -lateralSpeed);
                objectData[obj + 30] = 5;
                i = objectData[obj + 10];
                nextRef = i + 1;
                if (objectData[obj + 16] == 1) {
                  Effects.spawnSparks(
                      objectData[objectIndex[nextRef] + 0] - objectData[objectIndex[nextRef] + 2],
                      objectData[objectIndex[nextRef] + 1] - objectData[objectIndex[nextRef] + 3],
                      3000,
                      1);
                  Effects.spawnBurst(
                      objectData[slot + 0], objectData[slot + 1], 1024, 0, 1);
                }

                objectData[objectIndex[nextRef] + 11] = 0;
                objectData[objectIndex[nextRef] + 16] = objectData[obj + 16];
                objectData[objectIndex[nextRef] + 30] = 5;
                objectData[obj + 16] = 3;
                objectData[obj + 7] |= 1;
                thrust = objectData[obj + 15] << 6;
                objectData[objectIndex[nextRef] + 2] = objectData[obj + 2];
                objectData[objectIndex[nextRef] + 3] = objectData[obj + 3];
                objectData[objectIndex[nextRef] + 2] =
                    objectData[objectIndex[nextRef] + 2] + (thrust * cosValue >> 10);
                objectData[objectIndex[nextRef] + 3] =
                    objectData[objectIndex[nextRef] + 3] + (thrust * sinValue >> 10);
                if (objectData[objectIndex[nextRef] + 16] == 1) {
                  ++bonusCount;
                  playerIndex = nextRef;
                  setState(5);
                }
            }
          // Shared rules for every contact that reaches here: effects, +19 reset to 0 and a
          // kind-specific energy loss.
          default:
            Effects.spawnImpact(objectData[slot + 0], objectData[slot + 1], 3, 0);
            Effects.spawnImpact(objectData[slot + 0], objectData[slot + 1], 3, 2);
            objectData[obj + 19] = 0;
            switch (kind) {
              case 1:
                // In fast-forward no energy is lost.
                if (!DCJump.fastForward) {
                  objectData[obj + 12] -= 170;
                }

                objectData[obj + 5] = 0;
                if (obj == objectIndex[playerIndex]) {
                  Effects.spawnSparks(0, 0, 0, 0);
                  comboCount = 0;
                  ++failCount;
                  if (gameState == 3) {
                    ++successCount;
                  }
                }
                break;
              case 2:
                if (!DCJump.fastForward) {
                  objectData[obj + 12] -= 240;
                }

                // In phase 5 the launched part comes to rest for good in phase 6, state 6 begins
                // for the player's part, and the bounce below is skipped.
                if (phase == 5) {
                  objectData[obj + 5] = 0;
                  objectData[obj + 2] = 0;
                  objectData[obj + 3] = 0;
                  objectData[obj + 30] = 6;
                  if (ownerType == 1) {
                    setState(6);
                  }

                  Effects.spawnBurst(
                      objectData[slot + 0], objectData[slot + 1], 1024, 0, 1);
                  return;
                } else {
                  if (obj == objectIndex[playerIndex]) {
                    Effects.spawnSparks(0, 0, 0, 0);
                    // Counted as a crash only while the point's owner is still attached.
                    if (objectData[ownerRef + 11] != 0) {
                      ++crashCount;
                    }

                    comboCount = 0;
                    ++failCount;
                    if (gameState == 3) {
                      ++successCount;
                    }
                  }

                  break;
                }
              case 3:
              case 4:
                if (objectData[ownerRef + 11] != 0 && !DCJump.fastForward) {
                  objectData[obj + 12] -= 170;
                  objectData[obj + 5] = 0;
                }

                if (obj == objectIndex[playerIndex]) {
                  Effects.spawnSparks(0, 0, 0, 0);
                  comboCount = 0;
                  ++failCount;
                  if (gameState == 3) {
                    ++successCount;
                  }
                }
                break;
              case 5:
              case 6:
                // Thrust fires at most once every four ticks; a contact in between returns with no
                // bounce.
                if (objectData[obj + 18] + 3 < frameCounter) {
                  // Boost grows by 12 per full turn since the saved angle; flag 16 adds 20 once
                  // and is cleared.
                  boost = 12 * getTurnAngle(obj) >> 10;
                  if (objectData[ownerRef + 11] != 0 && !DCJump.fastForward) {
                    objectData[obj + 12] -= 90;
                  }

                  if ((objectData[ownerRef + 7] & 16) != 0) {
                    objectData[ownerRef + 7] &= -17;
                    boost += 20;
                  }

                  // With thrust base 45 and no boost, 45 << 6 = 2880 is added along the heading.
                  thrust = objectData[obj + 13] + boost << 6;
                  objectData[obj + 2] = objectData[obj + 2] + (thrust * cosValue >> 10);
                  objectData[obj + 3] = objectData[obj + 3] + (thrust * sinValue >> 10);
                  objectData[obj + 18] = frameCounter;
                  if (obj == objectIndex[playerIndex]) {
                    // Past 360 steps of turn, about 127 degrees, the contact also spawns a puff
                    // and stronger sparks.
                    if (getTurnAngle(obj) > 360) {
                      Effects.spawnPuff(objectData[slot + 0], objectData[slot + 1], thrust);
                    }

                    if (getTurnAngle(obj) > 360) {
                      Effects.spawnSparks(objectData[slot + 0], objectData[slot + 1], thrust, 0);
                    } else {
                      Effects.spawnSparks(objectData[slot + 0], objectData[slot + 1], 0, 0);
                    }

                    ++comboCount;
                    if (gameState == 3) {
                      ++successCount;
                    }
                  }
                  break;
                }
                return;
              default:
                if (obj == objectIndex[playerIndex]) {
                  comboCount = 0;
                  ++failCount;
                  if (gameState == 3) {
                    ++successCount;
                  }
                }
            }

            // Removes 180/256 of the speed along the ground and sets the normal speed to 1281:
            // Java masks the shift count to 31, so for the negative lateralSpeed here the middle
            // term is -1. With lateralSpeed -3000, 3000 + 1 + 1280 = 4281 is added.
            addVelocity(
                obj,
                -forwardSpeed * 180 >> 8,
                -lateralSpeed - (lateralSpeed * 255 >> 255) + 1280);
            // Saving the angle makes getTurnAngle count rotation since this contact.
            saveAngle(obj);
            // Brings the point's owner chain and its points in line with the pushed root.
            updateChain(objectData[slot + 7]);
            updateLinkedPoints(objectData[slot + 7]);
        }
      }
    }
  }

  private static void saveAngle(int obj) {
    objectData[obj + 20] = objectData[obj + 4];
  }

  /**
   * Tracks the run's maxima of turn, horizontal speed and height above ground, only while the
   * player's object is a body of kind 1.
   */
  private static void updateStats() {
    if (objectData[objectIndex[playerIndex] + 6] == 1) {
      int player;
      int turn;
      if ((turn = getTurnAngle(player = objectIndex[playerIndex])) > maxTurn) {
        maxTurn = turn;
      }

      if (objectData[player + 2] > maxVelocity) {
        maxVelocity = objectData[player + 2];
      }

      int clearance;
      if ((clearance =
              objectData[objectIndex[playerIndex] + 1]
                  - getGroundY(objectData[objectIndex[playerIndex] + 0]))
          > maxClearance) {
        maxClearance = clearance;
      }
    }
  }

  /**
   * Rotation since saveAngle in steps of 1024 per turn; backward rotation gives zero.
   */
  private static int getTurnAngle(int obj) {
    int turn;
    if ((turn = objectData[obj + 4] - objectData[obj + 20] >> 8) < 0) {
      turn = 0;
    }

    return turn;
  }

  /**
   * One explicit step: move by velocity, keep x at 1 or more, lower vy by 87, and damp both
   * velocities by 3/1024, so a vx of 6400 loses 18.
   */
  private static void integrateObject(int obj) {
    objectData[obj + 0] += objectData[obj + 2];
    objectData[obj + 0] = Math.max(1, objectData[obj + 0]);
    objectData[obj + 1] += objectData[obj + 3];
    objectData[obj + 3] -= 87;
    objectData[obj + 2] -= objectData[obj + 2] * 3 >> 10;
    objectData[obj + 3] -= objectData[obj + 3] * 3 >> 10;
  }

  /**
   * Direction of the cell containing x, computed once per cell and normalised with integerSqrt;
   * the | 1 keeps the length non-zero for the divisions. On a flat cell dxs 110 and dys 0 give
   * length 111, dirX 28160 / 111 = 253 and dirY 0.
   */
  private static void updateSegment(int x) {
    int segIndex;
    int segStart = (segIndex = x / (cellSize << 8)) * (cellSize << 8);
    if (cachedSegment != segIndex) {
      int nextSeg = segIndex + 1;
      cachedSegment = segIndex;
      segmentHeight = getTerrainHeight(segIndex) << 8;
      int endX = segStart + (cellSize << 8);
      int nextHeight = getTerrainHeight(nextSeg) << 8;
      int dxs = endX - segStart >> 8;
      int dys = nextHeight - segmentHeight >> 8;
      int len = integerSqrt(dxs * dxs + dys * dys) | 1;
      segmentDirX = (dxs << 8) / len;
      segmentDirY = (dys << 8) / len;
    }

    dirX = segmentDirX;
    dirY = segmentDirY;
    originX = segStart;
    originY = segmentHeight;
  }

  /**
   * Cross product of the point's offset from the segment start with the unit direction.
   */
  private static int getLateralOffset(int obj) {
    int x = objectData[obj + 0];
    int y = objectData[obj + 1];
    int dx = x - originX;
    return (y - originY) * dirX - dx * dirY >> 8;
  }

  /**
   * Dot product of velocity with the direction; positive means moving right along the ground.
   */
  private static int getForwardSpeed(int obj) {
    int vx = objectData[obj + 2];
    int vy = objectData[obj + 3];
    return vx * dirX + vy * dirY >> 8;
  }

  private static int getLateralSpeed(int obj) {
    int vx = objectData[obj + 2];
    return objectData[obj + 3] * dirX - vx * dirY >> 8;
  }

  /**
   * Moves by forward along the direction and by lateral along its normal.
   */
  private static void moveObject(int obj, int forward, int lateral) {
    objectData[obj + 0] += forward * dirX - lateral * dirY >> 8;
    objectData[obj + 1] += forward * dirY + lateral * dirX >> 8;
  }

  private static void addVelocity(int obj, int forward, int lateral) {
    objectData[obj + 2] += forward * dirX - lateral * dirY >> 8;
    objectData[obj + 3] += forward * dirY + lateral * dirX >> 8;
  }

  private static void drawObjects(Graphics graphics) {
    for (int index = 0; index < objectCount; index++) {
      drawObject(graphics, index);
    }
  }

  private static void drawStartPanel(Graphics graphics) {
    int screenX = toScreenX(startX);
    int screenY = toScreenY(getGroundY(startX));
    hudPanels[1].draw(graphics, screenX, screenY);
  }

  /**
   * percent is the player's share of maxEnergy. With loaded sprites the gauge is built from
   * sequences 0 to 4, its fill clipped to percent of the frame rectangle read from sequence 3;
   * otherwise a plain bar is drawn.
   */
  private static void drawHud(Graphics graphics, int percent) {
    if (hudLoaded) {
      loadingSprite.setSequence(0);
      loadingSprite.draw(graphics, 0, 0);
      loadingSprite.setSequence(3);
      // Frame data holds the clip rectangle at offsets 2 to 5 as x, y, width and height.
      int frameOffset = loadingSprite.getFrameIndex();
      short[] data = loadingSprite.getData();
      if (percent > 30) {
        loadingSprite.setSequence(1);
        loadingSprite.draw(graphics, 0, 0);
        graphics.setClip(
            data[frameOffset + 2],
            data[frameOffset + 3],
            data[frameOffset + 4] * percent / 100,
            data[frameOffset + 5]);
        loadingSprite.setSequence(3);
        loadingSprite.draw(graphics, 0, 0);
      } else {
        loadingSprite.setSequence(2);
        loadingSprite.draw(graphics, 0, 0);
        graphics.setClip(
            data[frameOffset + 2],
            data[frameOffset + 3],
            data[frameOffset + 4] * percent / 100,
            data[frameOffset + 5]);
        loadingSprite.setSequence(4);
        loadingSprite.draw(graphics, 0, 0);
      }
    } else {
      // A white frame a fifth of the screen wide, filled green above 70 percent, cyan above 30 and
      // red otherwise, the fill clamped to 0..width.
      int barWidth = screenWidth / 5;
      int barHeight = 6 + 2 * (screenHeight / 200);
      graphics.setColor(16777215);
      graphics.fillRect(4, 4, barWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(5, 5, barWidth - 2, barHeight - 2);
      if (percent > 70) {
        graphics.setColor(65280);
      } else if (percent > 30) {
        graphics.setColor(65535);
      } else {
        graphics.setColor(16711680);
      }

      graphics.fillRect(
          5,
          5,
          Math.max(
              0,
              Math.min(barWidth - 2, (barWidth - 2) * percent / 100)),
          barHeight - 2);
    }
  }

  /**
   * Slides the panel in from off-screen during the first 500 ms of a hint, so at 250 ms it is
   * halfway between left and anchorLeft; afterwards the panel stays put with the message in a
   * white box. Draws nothing when the box would reach past 90 percent of the screen width.
   */
  private static void drawMessage(Graphics graphics) {
    int left = -(panel.getWidth() - panel.getOffsetX()) - 25;
    int anchorLeft = panel.getOffsetX() - 25;
    int boxX = panel.getWidth() - 25 - 20;
    int boxY = screenHeight - panel.getHeight() + 12 + 2;
    if (boxX + 12 + DCJump.mainFont.measureWidth(message) > 9 * screenWidth / 10) {
      return;
    }

    if (hintTimer < 500) {
      panel.setSequence(1);
      panel.draw(
          graphics,
          anchorLeft - (anchorLeft - left) * (500 - hintTimer) / 500,
          screenHeight);
    } else {
      panel.setSequence(1);
      panel.draw(graphics, anchorLeft, screenHeight);
      graphics.setColor(16777215);
      graphics.fillRect(
          boxX, boxY, DCJump.mainFont.measureWidth(message) + 12, DCJump.mainFont.getLineHeight() + 12);
      graphics.setColor(0);
      graphics.drawRect(
          boxX, boxY, DCJump.mainFont.measureWidth(message) + 12, DCJump.mainFont.getLineHeight() + 12);
      DCJump.mainFont.drawString(graphics, message, boxX + 6, boxY + 6, 20);
    }
  }

  /**
   * Only records with flag bit 8 that are not hidden get drawn; the kind picks the image row, and
   * kind 2 switches to row 1 in states 5 and 6.
   */
  private static void drawObject(Graphics graphics, int index) {
    int obj = objectIndex[index];
    if ((objectData[obj + 7] & 1) != 0) {
      return;
    }

    if ((objectData[obj + 7] & 8) != 0) {
      int variant = objectData[obj + 17];
      Image[][] images;
      switch (objectData[obj + 6]) {
        case 1:
          images = vehicleFrames[0][variant];
          break;
        case 2:
          if (gameState == 5 || gameState == 6) {
            images = vehicleFrames[1][variant];
          } else {
            images = vehicleFrames[4][variant];
          }
          break;
        case 3:
          images = vehicleFrames[2][variant];
          break;
        case 4:
          images = vehicleFrames[3][variant];
          break;
        case 5:
          images = vehicleFrames[4][variant];
          break;
        case 6:
          images = vehicleFrames[5][variant];
          break;
        case 7:
          images = vehicleFrames[7][variant];
          break;
        case 8:
          images = vehicleFrames[9][variant];
          break;
        default:
          return;
      }

      drawSprite(
          graphics,
          objectData[obj + 0],
          objectData[obj + 1],
          objectData[obj + 4],
          images);
    }
  }

  /**
   * Eases the camera a quarter of the gap per call toward a point an eighth of the wanted view
   * height below the player, and holds it once the player's object is in phase 6.
   */
  private static void updateCamera() {
    int playerObj = objectIndex[playerIndex];
    int playerX = objectData[playerObj + 0];
    int playerY = objectData[playerObj + 1];
    int targetY = playerY - (targetViewHeight >> 3);
    if (objectData[playerObj + 30] != 6) {
      cameraX += playerX - cameraX >> 2;
      cameraY += targetY - cameraY >> 2;
    }

    // The default view is kept until the camera is half a wanted view width past the start; after
    // that the height eases toward targetViewHeight and the width follows the design aspect.
    int limit = startX + targetViewWidth / 2;
    if (cameraX > limit) {
      viewHeight += targetViewHeight - viewHeight >> 2;
      viewWidth = (viewHeight >> 8) * GameScreen.designWidth() / GameScreen.designHeight() << 8;
    } else {
      viewWidth = defaultViewWidth;
      viewHeight = defaultViewHeight;
    }
  }

  private static void initReplay() {
    replayKeys = new int[1000];
    replayTimes = new int[1000];
    replayCount = 0;
    replayTicks = 0;
  }

  /**
   * Counts each tick, and stores an entry on the first tick or when the keys differ from the last
   * stored entry; the short-circuit keeps index -1 from being read. Recording and tick counting
   * stop once 1000 entries are full.
   */
  private static void recordKey(int key) {
    if (replayKeys != null && replayCount < replayKeys.length) {
      ++replayTicks;
      if (replayTicks == 1 || key != replayKeys[replayCount - 1]) {
        replayKeys[replayCount] = key;
        replayTimes[replayCount] = replayTicks;
        ++replayCount;
      }
    }
  }

  /**
   * Counts ticks and applies at most one stored entry per tick once its tick is reached.
   */
  private static void playbackKey() {
    if (recordedTimes != null && playbackIndex < recordedKeys.length) {
      ++playbackTicks;
      if (recordedTimes[playbackIndex] <= playbackTicks) {
        lastKeys = recordedKeys[playbackIndex];
        ++playbackIndex;
      }
    }
  }

  /**
   * Big-endian ints: the four player stats, the entry count, then key and tick pairs, the layout
   * loadReplay reads. On a write failure the bytes written so far are returned.
   */
  public static byte[] serializeReplay() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    try {
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeInt(maxEnergy);
      out.writeInt(lowSpeed);
      out.writeInt(midSpeed);
      out.writeInt(highSpeed);
      out.writeInt(replayCount);

      for (int i = 0; i < replayCount; i++) {
        out.writeInt(replayKeys[i]);
        out.writeInt(replayTimes[i]);
      }
    } catch (Exception ignored) {
    }

    return buffer.toByteArray();
  }

  private static void resetPlayback() {
    playbackIndex = 0;
    playbackTicks = 0;
    lastKeys = 0;
  }

  /**
   * Any read failure, such as data that is too short, clears recordedTimes, so no ghost is raced;
   * null data does the same.
   */
  public static void loadReplay(byte[] data) {
    if (data == null) {
      recordedTimes = null;
    } else {
      try {
        DataInputStream stream;
        ghostEnergy = (stream = new DataInputStream(new ByteArrayInputStream(data))).readInt();
        ghostLowSpeed = stream.readInt();
        ghostMidSpeed = stream.readInt();
        ghostHighSpeed = stream.readInt();
        int count;
        recordedKeys = new int[count = stream.readInt()];
        recordedTimes = new int[count];

        for (int i = 0; i < recordedKeys.length; i++) {
          recordedKeys[i] = stream.readInt();
          recordedTimes[i] = stream.readInt();
        }
      } catch (Exception e) {
        recordedTimes = null;
      }
    }
  }

  /**
   * Advances one frame of delta ms and returns the resulting state. State 0 prepares the view and
   * goes to 1; 1 shows the first panel for 3 s; 2 waits for one loop of the second panel, then 3
   * and every state not listed runs the race with hints; 7 to 9 keep simulating for 5 s and then
   * become -1.
   */
  public static final int updateGame(int delta, int keys) {
    keyState = keys;
    elapsedTime += delta;
    int obj;
    switch (gameState) {
      case 0:
        updateViewScale();
        updateCamera();
        // Recording and playback restart here, so both count ticks from the same moment.
        if (mode == 3) {
          initReplay();
          resetPlayback();
        }

        hudPanels[0].setSequence(0);
        setState(1);
        break;
      case 1:
        hudPanels[0].update(delta);
        if (elapsedTime - stateStartTime > 3000) {
          setState(2);
        }
        break;
      case 2:
        hudPanels[1].update(delta);
        if (hudPanels[1].loops >= 1) {
          setState(3);
        }
        break;
      case 7:
      case 8:
      case 9:
        if (elapsedTime - stateStartTime > 5000) {
          setState(-1);
        } else {
          advanceTicks(delta);
        }
        break;
      // States 10 to 21 form a chain of tasks: wait for upward motion after 1 s, make three
      // thrusts in a row with energy pinned (more than six fails restarts), turn 300 degrees
      // within 20 s (else retry), run until energy is used up, then keep simulating in 21.
      case 10:
        setState(11);
        break;
      case 11:
        setState(12);
        break;
      case 12:
        advanceTicks(delta);
        obj = objectIndex[playerIndex];
        // Gravity lowers vy, so a positive vy means the player is rising.
        if (objectData[obj + 3] > 0 && elapsedTime - stateStartTime > 1000) {
          setState(14);
        }
        break;
      case 14:
        comboCount = 0;
        failCount = 0;
        setState(15);
        break;
      case 15:
        advanceTicks(delta);
        obj = objectIndex[playerIndex];
        // Pinned at 1000, so parts cannot break off during this task.
        objectData[obj + 12] = 1000;
        if (comboCount >= 3) {
          setState(16);
        }

        if (failCount > 6) {
          setState(14);
        }
        break;
      case 16:
        saveAngle(objectIndex[playerIndex]);
        setState(17);
        break;
      case 17:
        advanceTicks(delta);
        obj = objectIndex[playerIndex];
        objectData[obj + 12] = 1000;
        // 300 degrees is about 853 of the 1024 steps.
        if (getPlayerTurnDegrees() >= 300) {
          setState(18);
        } else if (elapsedTime - stateStartTime > 20000) {
          setState(16);
        }
        break;
      case 18:
        setState(19);
        break;
      case 19:
        advanceTicks(delta);
        obj = objectIndex[playerIndex];
        if (objectData[obj + 12] <= 0) {
          setState(20);
        }
        break;
      case 20:
        setState(21);
        break;
      case 21:
        advanceTicks(delta);
        break;
      default:
        hudPanels[1].update(delta);
        advanceTicks(delta);
        updateVisibleObjects();
        // A hint shows when the player is 1500 units above ground and 5 s have passed since the
        // last one, and hides after 3 s.
        if (getPlayerClearance() >= 1500 && hintTimer > 5000) {
          hintActive = true;
          message = GameScreen.loadString(147);
          hintTimer = 0;
        }

        hintTimer += delta;
        if (hintActive && hintTimer > 3000) {
          hintTimer = 0;
          hintActive = false;
        }
    }

    int playerX = objectData[objectIndex[playerIndex] + 0];
    int playerY = objectData[objectIndex[playerIndex] + 1];
    int playerPhase = objectData[objectIndex[playerIndex] + 30];
    Effects.spawnSparks(playerX, playerY, -1, 0);
    Effects.updateSmoke(delta);
    // obj now holds the player's turn since the last contact.
    obj = getTurnAngle(objectIndex[playerIndex]);
    int offset = 4 * obj >> 10;
    Effects.updateDust(delta);
    // Past half a turn and outside phases 4 to 6 waves spawn with offset 4 * turn >> 10, for
    // example 2 at 600.
    if (obj > 512 && playerPhase != 4 && playerPhase != 5 && playerPhase != 6) {
      Effects.spawnWave(playerX, playerY, offset, delta);
    }

    return gameState;
  }

  // Runs the simulation in fixed 40 ms steps, catching up with at most 240 ms of backlog.
  private static void advanceTicks(int delta) {
    Effects.updateSparks(delta);
    Effects.updateRings(delta);
    Effects.updateTrails(delta);
    Effects.updateFlashes(delta);
    if (nextTickTime < elapsedTime - 240) {
      nextTickTime = elapsedTime - 240;
    }

    // The lower clamp above caps catch-up at six steps, and this one keeps the clock at most one
    // step ahead.
    if (nextTickTime > elapsedTime + 40) {
      nextTickTime = elapsedTime + 40;
    }

    // When 100 ms behind, this runs 3 steps and leaves the clock 20 ms ahead.
    while (nextTickTime < elapsedTime) {
      nextTickTime += 40;
      tickAccumulator += 40;
      // Both run per tick, so the ghost gets keys at the tick numbers they were recorded at.
      if (mode == 3) {
        recordKey(keyState);
        playbackKey();
      }

      updateObjects();
      switch (gameState) {
        case -1:
        case 7:
        case 8:
        case 9:
          break;
        default:
          updateStats();
      }

      updateCamera();
      ++frameCounter;
    }
  }

  /**
   * Sets the spin of a body. Player (type 1) and ghost (type 4) use key bit 256: held, spin drops
   * by 4000 with a floor of -1900, so 500 becomes -1900; released, it grows by steerStep up to the
   * cap at +14. Rivals (type 2) steer by height and heading; other types keep their spin.
   */
  private static void updateSteering(int obj) {
    int steer = objectData[obj + 5];
    int type;
    switch (type = objectData[obj + 16]) {
      case 1:
      case 4:
        int keys;
        if (type == 1) {
          keys = keyState;
        } else {
          keys = lastKeys;
        }

        if ((keys & 256) != 0) {
          steer -= 4000;
        } else {
          steer += steerStep;
        }

        if (steer < -1900) {
          steer = -1900;
        }

        if (steer > objectData[obj + 14]) {
          steer = objectData[obj + 14];
        }
        break;
      case 2:
        // Height above the ground times 1.25; the heading window and height limit depend on
        // whether the rival is left of, inside or right of the camera's x range.
        int heightDiff =
            (objectData[obj + 1] - getGroundY(objectData[obj + 0])) * 5 / 4;
        int heading = objectData[obj + 4] >> 8 & 1023;
        int limit = 139;
        int slopeLimit;
        if (objectData[obj + 0] < cameraX) {
          slopeLimit = 76800;
        } else if (objectData[obj + 0] < cameraX + viewWidth) {
          slopeLimit = 102400;
          limit += -64;
        } else {
          slopeLimit = 76800;
          limit += -100;
        }

        int headingSum;
        // Close enough to the ground with a heading of at most limit + 64, spin is cut by 6000
        // when the heading is under limit - 128 with spin above 500, or over limit with positive
        // spin; otherwise it grows by 250. In view, limit 75, heading 100 and spin 300 give -5700,
        // floored to -1200.
        if (heightDiff <= slopeLimit && (headingSum = heading + 1024) <= 1024 + limit + 64) {
          if (headingSum < 1024 + limit - 128 && steer > 500) {
            steer -= 6000;
          } else if ((headingSum >= 1024 + limit || steer >= 0)
              && headingSum > 1024 + limit
              && steer > 0) {
            steer -= 6000;
          } else {
            steer += 250;
          }
        } else {
          steer += 250;
        }

        if (steer < -1200) {
          steer = -1200;
        }

        if (steer > objectData[obj + 14]) {
          steer = objectData[obj + 14];
        }
    }

    objectData[obj + 5] = steer;
  }

  /**
   * Covers cells from one left of the view's left edge to two past its width; all terrain is drawn
   * before any tree so trees overlap every segment.
   */
  private static void drawTerrain(Graphics graphics) {
    int first;
    int last =
        (first = (cameraX - viewWidth / 2) / (cellSize << 8) - 1)
            + viewWidth / (cellSize << 8)
            + 2;

    int segment;
    for (segment = first; segment <= last; segment++) {
      drawTerrainSegment(graphics, segment);
    }

    for (segment = first; segment <= last; segment++) {
      drawTrees(graphics, segment);
    }
  }

  // Integer hash used for deterministic scenery placement.
  private static int hashInt(int value) {
    int mixed = ((value * -1644122275 + 1) * -1644122275 + 1) * -1644122275;
    return ((mixed ^ mixed >> 16) + 1) * -1644122275;
  }

  /**
   * Three items per cell from a hash chain seeded by the cell number, so each cell shows the same
   * items every frame. x spans the cell and kind is 0 to 5; kinds 3 to 5 are lifted 110 units plus
   * up to about 55 more above the ground.
   */
  private static void drawTrees(Graphics graphics, int segment) {
    int baseX = segment * cellSize << 8;
    int seed = segment;

    for (int t = 0; t < 3; t++) {
      seed = hashInt(seed);
      int x;
      int groundY = getGroundY(x = baseX + (cellSize * (seed & 1023) >> 2));
      seed = hashInt(seed);
      int kind;
      if ((kind = 6 * (seed & 1023) >> 10) > 2) {
        seed = hashInt(seed);
        groundY = groundY - (cellSize << 8) - ((cellSize >> 1) * (seed & 255) >> 0);
      }

      graphics.drawImage(treeFrames[kind][zoomLevel], toScreenX(x), toScreenY(groundY), 3);
    }
  }

  /**
   * Fills below the segment, a rectangle from the lower end to the screen bottom plus a triangle
   * for the slope, then outlines it twice for a 2-pixel edge. Screen y grows downward, so sy2 >
   * sy1 means the right end is lower on screen.
   */
  private static void drawTerrainSegment(Graphics graphics, int seg) {
    int x1 = seg * cellSize << 8;
    int y1 = getTerrainHeight(seg) << 8;
    int sx1 = toScreenX(x1);
    int sy1 = toScreenY(y1);
    int x2 = (seg + 1) * cellSize << 8;
    int y2 = getTerrainHeight(seg + 1) << 8;
    int sx2 = toScreenX(x2);
    int sy2 = toScreenY(y2);
    graphics.setColor(16574374);
    if (sy2 > sy1 && screenHeight > sy1) {
      if (screenHeight > sy2) {
        graphics.fillRect(sx1, sy2, sx2 - sx1, screenHeight - sy2);
      }

      Sprite.drawTriangle(graphics, sx1, sy1, sx1, sy2, sx2, sy2, 1);
    } else if (sy2 <= sy1 && screenHeight > sy2) {
      if (screenHeight > sy1) {
        graphics.fillRect(sx1, sy1, sx2 - sx1, screenHeight - sy1);
      }

      if (sy2 != sy1) {
        Sprite.drawTriangle(graphics, sx1, sy1, sx2, sy2, sx2, sy1, 1);
      }
    }

    graphics.setColor(Effects.getSkyColor(0));
    drawClippedLine(graphics, sx1, sy1, sx2, sy2);
    drawClippedLine(graphics, sx1, sy1 + 1, sx2, sy2 + 1);
  }

  /**
   * Sets the base view height from the screen height and frameHeight and allows up to four times
   * that; for a 320-pixel height and frameHeight 50 that is 73728 and 294912. The wanted height is
   * twice the player's height above ground, clamped to that range.
   */
  private static void updateViewScale() {
    screenWidth = GameScreen.designWidth();
    screenHeight = GameScreen.designHeight();
    int baseHeight;
    int maxHeight =
        (baseHeight = 11520 * screenHeight / frameHeight) * 100 / 25;
    defaultViewHeight = baseHeight;
    defaultViewWidth = defaultViewHeight * GameScreen.designWidth() / GameScreen.designHeight();
    int target;
    if ((target =
            (objectData[objectIndex[playerIndex] + 1]
                    - getGroundY(objectData[objectIndex[playerIndex] + 0]))
                * 2)
        < baseHeight) {
      target = baseHeight;
    }

    if (target > maxHeight) {
      target = maxHeight;
    }

    targetViewHeight = target;
    targetViewWidth = targetViewHeight * screenWidth / screenHeight;
    int zoom;
    if (viewHeight >= maxHeight) {
      viewHeight = maxHeight;
      zoom = 0;
    } else if (viewHeight <= baseHeight) {
      viewHeight = baseHeight;
      zoom = 2;
    } else {
      // With base 1000, max 4000 and view 2500: 2 - 4500 / 3000 = 1.
      zoom = 2 - 3 * (viewHeight - baseHeight) / (maxHeight - baseHeight);
    }

    zoomLevel = zoom;
  }

  public static final int render(Graphics graphics) {
    updateViewScale();
    // Player position shrunk for the parallax background.
    int playerX = objectData[objectIndex[playerIndex] + 0] >> 11;
    int playerY = objectData[objectIndex[playerIndex] + 1] >> 10;
    Effects.drawAura(graphics, playerX, -(playerY * 30 >> 8), backgroundIndex);
    if (getTurnAngle(objectIndex[playerIndex]) > 512
        && objectData[objectIndex[playerIndex] + 6] == 1
        && objectData[objectIndex[playerIndex] + 30] != 6) {
      Effects.drawFlash(graphics);
    }

    drawBackground(viewWidth, viewHeight, cameraX, cameraY, graphics);
    drawTerrain(graphics);
    drawStartPanel(graphics);
    Effects.drawFront(graphics);
    Effects.drawBack(graphics);
    drawObjects(graphics);
    Effects.drawGround(graphics);
    Effects.drawSky(graphics);
    Effects.drawOverlay(graphics);
    // (elapsed * 12 / 3000) < 12 holds for the first 3000 ms of state 1.
    if (gameState == 1 && (elapsedTime - stateStartTime) * 12 / 3000 < 12) {
      hudPanels[0].draw(graphics, screenWidth / 2, screenHeight / 2);
    }

    if (gameState == 3 && hintActive) {
      drawMessage(graphics);
    }

    drawHud(graphics, objectData[objectIndex[playerIndex] + 12] * 100 / maxEnergy);
    return gameState;
  }

  /**
   * Puts the camera at the screen centre, with viewWidth position units spanning the screen width.
   */
  public static int toScreenX(int x) {
    return (x + (-cameraX + (viewWidth >> 1)))
        * screenWidth
        / viewWidth;
  }

  /**
   * Flipped, since world y grows upward and screen y downward.
   */
  public static int toScreenY(int y) {
    int dy = y + (-cameraY + (viewHeight >> 1));
    return screenHeight - dy * screenHeight / viewHeight;
  }

  public static int scaleX(int value) {
    return value * screenWidth / viewWidth;
  }

  // Builds the square-root lookup table and a 1024-step sine table scaled to 1023.
  private static void initTables() {
    sqrtTable = new short[256];

    int root;
    for (int i = 0; i < 256; i++) {
      int target = i << 8;
      root = 0;

      // A bit-by-bit search from 256 down keeps each bit whose square stays within the target,
      // giving the floor root; i = 100 gives 160.
      for (int bit = 256; bit != 0; bit >>= 1) {
        int trial = root ^ bit;
        root = trial;
        if (trial * trial > target) {
          root ^= bit;
        }
      }

      sqrtTable[i] = (short) root;
    }

    sineTable = new short[1024];
    root = 0;
    int sinVel = 32768;

    short value;
    // A rotation-style recurrence advances root over the 256 steps of a quarter turn, and each
    // value is mirrored into the four quarters of the table.
    for (int k = 1; k <= 256; k++) {
      root += 201 * sinVel >> 15;
      sinVel -= 201 * root >> 15;
      if ((value = (short) (root >> 5)) > 1023) {
        value = 1023;
      }

      sineTable[256 - k] = value;
      sineTable[768 + k - 1] = value;
      sineTable[256 + k - 1] = (short) -value;
      if (value > 1023) {
        value = 1023;
      }

      sineTable[256 - k] = value;
      sineTable[768 + k - 1] = value;
      sineTable[256 + k - 1] = (short) -value;
      sineTable[768 - k] = (short) -value;
    }

    // Quarter-turn entries are set exactly.
    sineTable[0] = 1023;
    sineTable[256] = 0;
    sineTable[512] = -1023;
    sineTable[768] = 0;
  }

  public static final int cosFromTable(int angle) {
    return sineTable[256 - angle & 1023];
  }

  public static final int sinFromTable(int angle) {
    return sineTable[angle & 1023];
  }

  // Integer square root from the lookup table, refined by Newton steps for large values.
  private static int integerSqrt(int value) {
    // Negative input returns 1.
    if (value < 0) {
      return 1;
    } else {
      if (sqrtTable == null) {
        initTables();
      }

      short[] table = sqrtTable;
      // Below 65536 a table entry is picked by shifting the value into 0..255, scaled back, raised
      // by 1 and lowered once if too big: 1000 reads table[250] = 252, 252 >> 3 = 31, guess 32,
      // and 1024 > 1000 gives 31.
      if (value < 65536) {
        int guess;
        if (value >= 256) {
          if (value >= 4096) {
            if (value >= 16384) {
              guess = table[value >> 8] + 1;
            } else {
              guess = (table[value >> 6] >> 1) + 1;
            }
          } else if (value >= 1024) {
            guess = (table[value >> 4] >> 2) + 1;
          } else {
            guess = (table[value >> 2] >> 3) + 1;
          }

          if (guess * guess > value) {
            --guess;
          }

          return guess;
        } else {
          // The entry holds 16 times the root, so 100 gives 160 >> 4 = 10.
          return table[value] >> 4;
        }
      } else {
        // Larger values start from a table guess and refine it with one or two Newton steps before
        // the final check.
        int guess;
        if (value >= 16777216) {
          if (value >= 268435456) {
            if (value >= 1073741824) {
              guess = table[value >> 24] << 8;
            } else {
              guess = table[value >> 22] << 7;
            }
          } else if (value >= 67108864) {
            guess = table[value >> 20] << 6;
          } else {
            guess = table[value >> 18] << 5;
          }

          int next;
          int refined =
              (next = guess + 1 + value / guess >> 1) + 1 + value / next >> 1;
          int result = refined;
          if (refined * refined > value) {
            --result;
          }

          return result;
        } else {
          if (value >= 1048576) {
            if (value >= 4194304) {
              guess = table[value >> 16] << 4;
            } else {
              guess = table[value >> 14] << 3;
            }
          } else if (value >= 262144) {
            guess = table[value >> 12] << 2;
          } else {
            guess = table[value >> 10] << 1;
          }

          int next = guess + 1 + value / guess >> 1;
          int result = next;
          if (next * next > value) {
            --result;
          }

          return result;
        }
      }
    }
  }

  /**
   * Picks one of 16 direction columns; columns 4 to 15 hold no images, since scalePng returns null
   * for their angles, so they reuse columns 0 to 3 turned by drawRegion. The image is drawn
   * centred and skipped when it is further than its width off either side.
   */
  private static void drawSprite(
      Graphics graphics, int worldX, int worldY, int angle, Image[][] images) {
    int lane = zoomLevel;
    int screenX = toScreenX(worldX);
    int screenY = toScreenY(worldY);
    // One 64-step sector is added before dividing, so angle 0 gives column 1 and 960..1023 give
    // column 0.
    int column = ((angle >> 8) + 64 & 1023) * 16 >> 10;
    int transform;
    // 1024 * column / 16 is column * 64; transforms 5, 3 and 6 are the MIDP rotations by 90, 180
    // and 270 degrees.
    switch (1024 * column / 16) {
      case 256:
        transform = 5;
        column = 0;
        break;
      case 320:
        transform = 5;
        column = 1;
        break;
      case 384:
        transform = 5;
        column = 2;
        break;
      case 448:
        transform = 5;
        column = 3;
        break;
      case 512:
        transform = 3;
        column = 0;
        break;
      case 576:
        transform = 3;
        column = 1;
        break;
      case 640:
        transform = 3;
        column = 2;
        break;
      case 704:
        transform = 3;
        column = 3;
        break;
      case 768:
        transform = 6;
        column = 0;
        break;
      case 832:
        transform = 6;
        column = 1;
        break;
      case 896:
        transform = 6;
        column = 2;
        break;
      case 960:
        transform = 6;
        column = 3;
        break;
      default:
        transform = 0;
    }

    int width = images[column][lane].getWidth();
    images[column][lane].getHeight();
    if (screenX > -width && screenX < screenWidth + width) {
      graphics.drawRegion(
          images[column][lane],
          0,
          0,
          images[column][lane].getWidth(),
          images[column][lane].getHeight(),
          transform,
          screenX,
          screenY,
          3);
    }
  }

  /**
   * Skips lines whose ends both lie past the same screen edge; others are left to the graphics
   * clip.
   */
  private static void drawClippedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
    if ((x1 < 0 && x2 < 0) || (y1 < 0 && y2 < 0)) {
      return;
    }

    if (x1 > screenWidth && x2 > screenWidth) {
      return;
    }

    if (y1 > screenHeight && y2 > screenHeight) {
      return;
    }

    graphics.drawLine(x1, y1, x2, y2);
  }

  // Wraps 8-bit indexed pixels (width and height in the last four bytes) into a PNG
  // with a palette, a transparent index 0 and an uncompressed zlib stream.
  private static byte[] encodePng(int[] palette, byte[] pixels) {
    // Width and height are big-endian 16-bit values in the last four bytes; the width * height
    // index bytes come first.
    int width =
        (pixels[pixels.length - 4] & 255) << 8
            | pixels[pixels.length - 3] & 255;
    int height =
        (pixels[pixels.length - 2] & 255) << 8
            | pixels[pixels.length - 1] & 255;
    byteCount += width * height;

    int paletteLength;
    int chunkLength;
    int nlen;
    int idatLength;
    // Signature and header chunk (33) plus the palette chunk header (8) make 41, then 3 bytes per
    // colour, the palette CRC, the 13-byte transparency chunk, the image chunk header, 7 bytes of
    // zlib and stored-block headers, one filter byte per row plus the pixels, checksum and CRC,
    // and the 12-byte end chunk.
    byte[] png =
        new byte[
            41 + 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height
                + 4 + 4 + 12];
    int pos = 0;
    ++pos;
    png[0] = -119;
    ++pos;
    png[1] = 80;
    ++pos;
    png[2] = 78;
    ++pos;
    png[3] = 71;
    ++pos;
    png[4] = 13;
    ++pos;
    png[5] = 10;
    ++pos;
    png[6] = 26;
    ++pos;
    png[7] = 10;
    // The new array is all zero, so only the low bytes of each big-endian length are written.
    pos += 3;
    ++pos;
    png[11] = 13;
    ++pos;
    png[12] = 73;
    ++pos;
    png[13] = 72;
    ++pos;
    png[14] = 68;
    ++pos;
    png[15] = 82;
    pos += 2;
    ++pos;
    png[18] = (byte) (width >> 8);
    ++pos;
    png[19] = (byte) width;
    pos += 2;
    ++pos;
    png[22] = (byte) (height >> 8);
    ++pos;
    png[23] = (byte) height;
    ++pos;
    // Bit depth 8 and colour type 3, palette indices, in the PNG header layout.
    png[24] = 8;
    ++pos;
    png[25] = 3;
    pos += 3;
    // Covers the chunk type and its 13 data bytes, 17 bytes from offset 12.
    int crc1 = crc32(png, 12, 17);
    ++pos;
    png[29] = (byte) (crc1 >> 24);
    ++pos;
    png[30] = (byte) (crc1 >> 16);
    ++pos;
    png[31] = (byte) (crc1 >> 8);
    ++pos;
    png[32] = (byte) crc1;
    paletteLength = palette.length * 3;
    pos += 2;
    ++pos;
    png[35] = (byte) (paletteLength >> 8);
    ++pos;
    png[36] = (byte) paletteLength;
    ++pos;
    png[37] = 80;
    ++pos;
    png[38] = 76;
    ++pos;
    png[39] = 84;
    ++pos;
    png[40] = 69;

    // Writes bits 31..8 of each colour, so the third byte of loadSpriteFrames' packing comes out
    // first.
    for (int i = 0; i < palette.length; i++) {
      png[pos++] = (byte) (palette[i] >> 24);
      png[pos++] = (byte) (palette[i] >> 16);
      png[pos++] = (byte) (palette[i] >> 8);
    }

    // The palette is shared by all images, so its chunk CRC is computed once.
    if (pngChunkCrc == 0) {
      pngChunkCrc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
    }

    int chunkCrc = pngChunkCrc;
    png[pos++] = (byte) (chunkCrc >> 24);
    png[pos++] = (byte) (chunkCrc >> 16);
    png[pos++] = (byte) (chunkCrc >> 8);
    png[pos++] = (byte) chunkCrc;
    // Transparency chunk with a single entry of 0, which makes palette index 0 fully transparent;
    // its CRC covers the type and that byte.
    pos += 3;
    png[pos++] = 1;
    png[pos++] = 116;
    png[pos++] = 82;
    png[pos++] = 78;
    png[pos++] = 83;
    png[pos++] = 0;
    int crc2;
    crc2 = crc32(png, pos - 5, 5);
    png[pos++] = (byte) (crc2 >> 24);
    png[pos++] = (byte) (crc2 >> 16);
    png[pos++] = (byte) (crc2 >> 8);
    png[pos++] = (byte) crc2;
    // Image data adds one filter byte per row; the chunk adds 2 zlib header bytes, 5 stored-block
    // header bytes and 4 checksum bytes.
    chunkLength = (idatLength = width * height + height) + 7 + 4;
    ++pos;
    png[pos++] = (byte) (chunkLength >> 16);
    png[pos++] = (byte) (chunkLength >> 8);
    png[pos++] = (byte) chunkLength;
    png[pos++] = 73;
    png[pos++] = 68;
    png[pos++] = 65;
    png[pos++] = 84;
    png[pos++] = 120;
    png[pos++] = 1;
    // One final stored deflate block; its LEN and NLEN are 16-bit little-endian, so width * height
    // + height must stay within 65535, and 250 by 250 gives 62750.
    png[pos++] = 1;
    png[pos++] = (byte) idatLength;
    png[pos++] = (byte) (idatLength >> 8);
    nlen = idatLength ^ '\uffff';
    png[pos++] = (byte) nlen;
    png[pos++] = (byte) (nlen >> 8);
    int src = 0;

    // Each row starts with filter type 0 followed by its index bytes unchanged.
    for (int row = 0; row < height; row++) {
      png[pos++] = 0;

      for (int col = 0; col < width; col++) {
        png[pos++] = pixels[src++];
      }
    }

    // zlib's Adler-32 over the uncompressed data, stored big-endian.
    int adler = adler32(png, pos - idatLength, idatLength);
    png[pos++] = (byte) (adler >> 24);
    png[pos++] = (byte) (adler >> 16);
    png[pos++] = (byte) (adler >> 8);
    png[pos++] = (byte) adler;
    int idatCrc;
    // Covers the chunk type and all its data.
    idatCrc = crc32(png, pos - chunkLength - 4, chunkLength + 4);
    png[pos++] = (byte) (idatCrc >> 24);
    png[pos++] = (byte) (idatCrc >> 16);
    png[pos++] = (byte) (idatCrc >> 8);
    png[pos++] = (byte) idatCrc;
    // Empty end chunk with its fixed CRC.
    pos += 4;
    png[pos++] = 73;
    png[pos++] = 69;
    png[pos++] = 78;
    png[pos++] = 68;
    png[pos++] = -82;
    png[pos++] = 66;
    png[pos++] = 96;
    png[pos] = -126;
    return png;
  }

  /**
   * Makes count images of growing scale, size i at start + (i + 1) * (end - start) / count
   * percent, so 3, 25, 100 gives 50, 75 and 100. Slots whose scalePng result is null stay null.
   */
  private static Image[] loadSpriteFrames(
      int resourceId, int count, int start, int end, int angle) {
    byte[] paletteBytes;
    if (paletteColors == null && (paletteBytes = GameScreen.loadData(65564)) != null) {
      paletteColors = new int[paletteBytes.length / 3];

      for (int i = 0; i < paletteBytes.length; i += 3) {
        // Packs each 3-byte colour into bits 8 to 31, first byte lowest.
        paletteColors[i / 3] =
            (paletteBytes[i] & 255) << 8
                | (paletteBytes[i + 1] & 255) << 16
                | (paletteBytes[i + 2] & 255) << 24;
      }
    }

    // Keeps the last resource's bytes, so the 16 directions of one resource read it once.
    if (spriteId != resourceId) {
      spriteBytes = GameScreen.loadData(resourceId);
      spriteId = resourceId;
    }

    byte[] src = spriteBytes;
    Image[] images = new Image[count];

    for (int i = 0; i < count; i++) {
      byte[] pixels;
      if ((pixels = scalePng(src, start + (i + 1) * (end - start) / count, angle)) != null) {
        byte[] png = encodePng(paletteColors, pixels);
        images[i] = Image.createImage(png, 0, png.length);
      }
    }

    return images;
  }

  /**
   * Every size but the largest comes from altResourceId, and the largest from resourceId; each id
   * has its own cache.
   */
  private static Image[] loadSpriteFramesMixed(
      int resourceId, int altResourceId, int count, int start, int end, int angle) {
    byte[] paletteBytes;
    if (paletteColors == null && (paletteBytes = GameScreen.loadData(65564)) != null) {
      paletteColors = new int[paletteBytes.length / 3];

      for (int i = 0; i < paletteBytes.length; i += 3) {
        paletteColors[i / 3] =
            (paletteBytes[i] & 255) << 8
                | (paletteBytes[i + 1] & 255) << 16
                | (paletteBytes[i + 2] & 255) << 24;
      }
    }

    if (spriteId != resourceId) {
      spriteBytes = GameScreen.loadData(resourceId);
      spriteId = resourceId;
    }

    if (spriteIdAlt != altResourceId) {
      spriteBytesAlt = GameScreen.loadData(altResourceId);
      spriteIdAlt = altResourceId;
    }

    byte[] src = spriteBytes;
    byte[] altSrc = spriteBytesAlt;
    Image[] images = new Image[count];

    for (int i = 0; i < count; i++) {
      int scale = start + (i + 1) * (end - start) / count;
      byte[] pixels;
      if (i < count - 1) {
        pixels = scalePng(altSrc, scale, angle);
      } else {
        pixels = scalePng(src, scale, angle);
      }

      if (pixels != null) {
        byte[] png = encodePng(paletteColors, pixels);
        images[i] = Image.createImage(png, 0, png.length);
      }
    }

    return images;
  }

  // Scales and rotates an indexed sprite into a circular area; returns null for angles
  // that are drawn with a transform instead.
  private static byte[] scalePng(byte[] src, int scale, int angle) {
    // integerSqrt and the sine lookups below need the tables.
    if (sqrtTable == null) {
      initTables();
    }

    // At 100 percent and angle 0 the source array itself is returned.
    if (scale == 100 && angle == 0) {
      return src;
    } else if (angle != 256
        && angle != 512
        && angle != 768
        && angle != 384
        && angle != 640
        && angle != 896
        && angle != 320
        && angle != 576
        && angle != 832
        && angle != 448
        && angle != 704
        && angle != 960) {
      int srcW =
          (src[src.length - 4] & 255) << 8
              | src[src.length - 3] & 255;
      int srcH =
          (src[src.length - 2] & 255) << 8
              | src[src.length - 1] & 255;
      // The output is square, with the smaller scaled side.
      int dstW = srcW * scale / 100;
      int dstH = srcH * scale / 100;
      if (dstW > dstH) {
        dstW = dstH;
      } else {
        dstH = dstW;
      }

      int sinV = sinFromTable(angle);
      int cosV = cosFromTable(angle);
      byte[] scaled;
      // Sized for the source, which fits any scale up to 100; the output size goes in the last
      // four bytes for encodePng.
      byte[] dst = scaled = new byte[srcW * srcH + 4];
      scaled[scaled.length - 4] = (byte) (dstW >> 8);
      dst[dst.length - 3] = (byte) dstW;
      dst[dst.length - 2] = (byte) (dstH >> 8);
      dst[dst.length - 1] = (byte) dstH;
      int halfDstW = dstW >> 1;
      int halfDstH = dstH >> 1;
      int halfSrcW = srcW >> 1;
      int halfSrcH = srcH >> 1;
      // Source pixels per output pixel in 10-bit fixed point: 1023 at 100 percent and 2046 at 50.
      int scaleStep = 102300 / scale;
      // Only a disc of radius half the output height is filled; the corners stay 0, the
      // transparent index.
      int radius = halfDstH;
      int radiusSq = halfDstH * halfDstH;
      int dy;
      int dx;
      int rowBase;
      int half;
      if (angle == 0) {
        for (dy = -radius; dy < radius; dy++) {
          rowBase = (halfDstH + dy) * dstW + halfDstW;

          // Half-width of the disc row at dy.
          for (dx = -(half = integerSqrt(radiusSq - dy * dy)); dx < half; dx++) {
            dst[rowBase + dx] =
                src[
                    (halfSrcH + (dy * scaleStep >> 10)) * srcW
                        + halfSrcW
                        + (dx * scaleStep >> 10)];
            ++idleCount;
          }
        }
      } else {
        for (dy = -radius; dy < radius; dy++) {
          rowBase = (halfDstH + dy) * dstW + halfDstW;

          for (dx = -(half = integerSqrt(radiusSq - dy * dy)); dx < half; dx++) {
            // Table values scale to 1023, so >> 6 followed by * scaleStep >> 14 removes 20 bits in
            // all; samples falling outside the source are skipped.
            int srcDx = (dx * sinV + dy * cosV >> 6) * scaleStep >> 14;
            int srcDy = (dy * sinV - dx * cosV >> 6) * scaleStep >> 14;
            if (halfSrcH + srcDy >= 0
                && halfSrcH + srcDy < srcH
                && halfSrcW + srcDx >= 0
                && halfSrcW + srcDx < srcW) {
              dst[rowBase + dx] = src[(halfSrcH + srcDy) * srcW + halfSrcW + srcDx];
              ++idleCount;
            }
          }
        }
      }

      return dst;
    } else {
      return null;
    }
  }

  /**
   * Adler-32 with modulus 65521, the char literal.
   */
  private static int adler32(byte[] data, int offset, int length) {
    int s1 = 1;
    int s2 = 0;
    int end = length + offset;

    for (int k = offset; k < end; k++) {
      s1 = (s1 + (data[k] & 255)) % '\ufff1';
      s2 = (s2 + s1) % '\ufff1';
    }

    return (s2 << 16) + s1;
  }

  /**
   * Table-driven CRC-32 with the reflected polynomial, starting at -1 and complemented at the end
   * as PNG requires; the masks make the signed >> act as an unsigned shift.
   */
  private static int crc32(byte[] data, int offset, int length) {
    if (crcTable == null) {
      crcTable = new int[256];

      for (int n = 0; n < 256; n++) {
        int c = n;

        for (int j = 0; j < 8; j++) {
          if ((c & 1) != 0) {
            c = -306674912 ^ c >> 1 & Integer.MAX_VALUE;
          } else {
            c >>>= 1;
          }

          crcTable[n] = c;
        }
      }
    }

    int crc = -1;
    int end = length + offset;

    for (int k = offset; k < end; k++) {
      crc = crcTable[(crc ^ data[k]) & 255] ^ crc >> 8 & 16777215;
    }

    return ~crc;
  }

  static {
    cellSize = 110;
    terrainPeriod = Constants.terrainPeriod;
    // 110 * 7 / 4 = 192 whole units, inside cell 1 where the terrain is flat.
    startX = cellSize * 7 / 4 << 8;
    laneColors = new int[4];
    cachedSegment = 1048575;
    cameraX = 0;
    cameraY = 0;
    playerIndex = 0;
    randomSeed = (int) System.currentTimeMillis();
    frameHeight = 50;
    // 25600 is 100 whole units.
    targetViewWidth = 25600;
    targetViewHeight = 25600;
  }
}
