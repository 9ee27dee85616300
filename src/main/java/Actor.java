import javax.microedition.lcdui.Graphics;

final class Actor {
  /**
   * Maps the cell field of kind 1 and kind 2 records (data[6]) to a sprite bank index stored in
   * spriteIndex; entry 0 yields -1, so such an actor uses no bank and the registration at the end
   * of the constructor is skipped.
   */
  private static byte[] cellTable = {
      -1, 0, 14, 17, 21, 23,
      24, 20, 13, 25,
      7, 5, 6, 15, 16, 9,
      8, 4, 3, 28, 27, 18,
      19, 1, 2, 22, 29, 10,
      11, 12,
      26
  };
  /**
   * When set, a kind 1 actor is drawn once with the scroll-based position instead of the
   * origin-based one; draw clears it right after that use.
   */
  boolean drawAtScroll = false;
  /**
   * Fixed-point map coordinates, 16 units per pixel; for example a record x of 10 pixels becomes
   * 160, and (160 + scrollX) >> 4 gives the screen pixel.
   */
  int posX, posY;
  /**
   * Position at the start of the current update; movement code that ends in a blocked spot copies
   * these back to undo the tick's move.
   */
  private int homeX, homeY;
  /**
   * Sprite banks, indexed like needed and the masks, with 110 entries once initTables has run;
   * filled by loadSprite or loadSpriteSet and released by unloadSprites.
   */
  static Sprite[] sprites;
  /**
   * Marks which banks the actors of the current map use; constructors and loadSpriteMasks set
   * entries, loadSpriteSet builds only marked banks, and draw skips actors whose bank is not
   * marked.
   */
  static boolean[] needed;
  private static boolean[] spriteReady;
  /**
   * Bits 0 to 31 of a per-bank bit set handed to GameCanvas.buildTileSprite; spriteMaskB holds
   * bits 32 to 63 and spriteMaskC bits 64 and up, so bit number b lands in B as 1 << (b - 32).
   */
  static int[] spriteMaskA;
  static int[] spriteMaskB;
  static int[] spriteMaskC;
  /**
   * Bank used for drawing, -1 when the actor has none; for the player and slot-based characters it
   * is the base bank to which a group number is added in animateAndDraw.
   */
  int spriteIndex = -1;

  /**
   * Current animation; setAnimation resets frame and frameTick only when this changes, so calling
   * it every tick with the same id does not restart the animation.
   */
  private int animIndex;
  int frame;
  /**
   * Draw calls spent on the current frame, compared against the frame's duration byte in
   * animateAndDraw; kind 1 starts at -1, which steers getBounds away from the point box.
   */
  int frameTick;
  /**
   * Bit field: 0x1000 enables a kind 5 or 8 trigger, 0x2000 makes it disable itself after firing,
   * and 0x4000 latches that it has fired while the player stays inside; -16385 and -4097 are the
   * complements used to clear 0x4000 and 0x1000. Kinds 1, 2, 7 and 11 also pass it as the flip
   * argument when drawing.
   */
  int flags;
  /**
   * 0 or 1; indexes dirDeltaY, where 1 means moving toward larger y, and selects between paired
   * animations such as 2 + facingY.
   */
  int facingY;
  /**
   * 0 or 1; indexes dirDeltaX, where 0 moves toward larger x and 1 toward smaller x, and is passed
   * as the flip argument when the player and kind 4 characters are drawn.
   */
  int facingX;
  /**
   * Whether an animation wraps to frame 0 after its last frame; when false the last frame is held,
   * which is what animationFinished waits for.
   */
  boolean loops = true;
  /**
   * Skips both update and draw; a zero in record field data[8] (data[7] for the player) starts an
   * actor this way, and commands 20 and 21 toggle it.
   */
  boolean inactive;
  /**
   * Skips update but not draw; toggled by commands 22 and 23.
   */
  private boolean paused;
  boolean interactive;

  boolean highlighted = false;

  /**
   * Pixel offset from the actor's screen position where the focus and highlight icons are drawn
   * and the highlight position is published; resetOffset puts it 55 pixels above, and kinds 5 and
   * 8 read it as signed 16-bit record values.
   */
  int offsetX = 0;
  int offsetY = 0;

  /**
   * Fixed-point box {left, top, right, bottom}. For kind 8 it is the trigger rectangle; for the
   * player it is scratch space that findTarget overwrites with a 128-unit box around a kind 4
   * character, which update and stepMovement then read to decide which way to slide.
   */
  int[] bounds;
  /**
   * While positive, each update only counts it down and draw shows nothing.
   */
  private byte delayTicks;
  byte alignment;
  int kind;
  /**
   * Half-size in pixels of the square around a kind 1 or 2 actor within which the player can focus
   * it; 0 or less disables focusing, and kind 4 uses a fixed box once this is positive.
   */
  int range;
  int actionId;
  /**
   * Per-kind state: the player keeps the first 10 saveData bytes; kind 4 keeps 35 slots (11 from
   * its level record, 12 the record slot, 15 the behaviour state, 24 to 27 script entries and
   * cursors, 32 the partner serial); kinds 5 and 8 keep their raw record fields. For kinds 1 and
   * 2, stats[0] is data[12] % 1000 and stats[1] the variant passed to setVariant.
   */
  int[] stats;
  /**
   * Flat list of fixed-point x,y pairs walked in order by the player in mode 3 and by kind 4
   * characters in state 3; waypointIndex counts pairs already reached, so a walk ends when it
   * reaches waypoints.length >> 1.
   */
  int[] waypoints;
  int waypointIndex;


  boolean flagged = false;

  /**
   * Identifier from data[1]; focusSerial, lastTarget and the blocker table store it to refer back
   * to an actor.
   */
  short serial;

  /**
   * Only kind 4 characters get one: a bare kind 7 actor whose animation is drawn 60 pixels above
   * the character while stats[28] is 2.
   */
  Actor overlay = null;
  /**
   * Set when a kind 4 character enters state 5; while set, draw animates GameCanvas.background2
   * above the focused character.
   */
  public static boolean alerted;
  /**
   * The kind 3 actor, assigned by its own constructor; the static movement and collision helpers
   * all move this instance.
   */
  public static Actor player;
  /**
   * The kind 4 character the player last interacted with; setMode modes 5 to 8 read and change it,
   * so it must be set before those modes are entered.
   */
  public static Actor focusActor;
  /**
   * Number of kind 9 blockers recorded so far and the next free slot in the parallel blocker
   * arrays, which hold 32 entries each: id, fixed-point corners, centre and a flag word.
   */
  static int blockerCount;
  static int[] blockerIds;
  static int[] blockerX;
  static int[] blockerY;
  static int[] blockerRight;
  static int[] blockerBottom;
  static int[] blockerCenterX;
  static int[] blockerCenterY;
  static int[] blockerFlags;
  public static boolean pauseAll;
  static boolean[] spriteLoaded;
  static boolean allowLoad;
  /**
   * Player mode: 0 idle, 1 walking, 2 a one-shot animation, 3 a waypoint walk, 4 hold, 5 and 6 a
   * two-part sequence with focusActor, 7 and 8 facing focusActor. pendingMode holds a mode queued
   * by requestMode, applied when a waypoint walk ends.
   */
  static int mode;
  static int pendingMode;

  /**
   * Last mode passed to setMode; the player's constructor sets it to -1 so the first setMode(0)
   * counts as a change.
   */
  private static int prevMode;

  /**
   * Player displacement per tick in fixed-point units, derived from keys in update and zeroed by
   * setMode for every mode except 1; pushPlayerOut and stepMovement read its signs to choose a
   * sidestep.
   */
  static int stepX;
  static int stepY;
  /**
   * Incremented while the focused actor is kind 1 or 2 during the player's draw and by
   * key-activated triggers, and set to 200 while a kind 4 character is focused.
   */
  static int ticksIdle;

  /**
   * Animation the player plays in mode 2; retries counts how many times it plays, starting at 1
   * for a single run.
   */
  static int returnAnim;
  static int retries;
  static int reserved;

  static int lastTarget;
  /**
   * While 1, the player is drawn at screen 0,0 instead of at its position; the end of mode 2
   * resets it to 0.
   */
  static int scriptStep;
  static int pendingCount2;
  static int cooldownA;
  static int cooldownB;
  /**
   * Animations of the two-part sequence: idleAnim and attackAnim play on the player in modes 5 and
   * 6, sightAnim and chaseAnim on the focused kind 4 character once sightDelay and chaseDelay have
   * counted down.
   */
  static int idleAnim;
  static int sightDelay;
  static int sightAnim;
  static int attackAnim;
  static int chaseDelay;
  static int chaseAnim;
  static int slotI;
  /**
   * Set when a step of that sequence finishes and cleared when mode 5 or 6 starts.
   */
  static boolean pendingChase;
  static boolean pendingAttack;
  static int previousTarget;
  /**
   * Serial of the actor the player can currently interact with, -1 when none; findTarget
   * recomputes it on every call with allowObstacle false and keeps the old value in
   * previousTarget.
   */
  static int focusSerial;

  /**
   * Counts movement ticks while GameCanvas.exitRequested is set; once it exceeds 5 the request is
   * cleared.
   */
  private static int rangeTicks;
  /**
   * Player position seen on the previous mode 3 tick; 0,0 means no sample yet, and an unchanged
   * position means the walk is stuck.
   */
  private static int lastWaypointX;
  private static int lastWaypointY;

  /**
   * Direction sign per facing index: facingX 0 moves toward larger x, facingY 0 toward smaller y.
   */
  private static int[] dirDeltaX = {1, -1};
  private static int[] dirDeltaY = {-1, 1};
  /**
   * Static obstacle diamonds as 8-int corner lists (left, top, right, bottom), appended by kind 5
   * constructors; obstacles itself must be allocated before those are built. obstacleIndex is set
   * to the GameCanvas.sprites index of the last kind 5 area found under a tested point whose
   * stats[13] is non-zero.
   */
  public static int obstacleIndex;
  public static int obstacleCount;
  public static int[][] obstacles;
  /**
   * Resets shared state and sizes the blocker arrays to 32; spriteLoaded stays null until
   * allocated before loadSprite is used.
   */
  static
  {
    alerted = false;
    blockerCount = 0;
    blockerIds = new int[32];
    blockerX = new int[32];
    blockerY = new int[32];
    blockerRight = new int[32];
    blockerBottom = new int[32];
    blockerCenterX = new int[32];
    blockerCenterY = new int[32];
    blockerFlags = new int[32];
    pauseAll = false;
    spriteLoaded = null;

    allowLoad = true;

    ticksIdle = 0;
    retries = 1;
    pendingChase = false;
    pendingAttack = false;
    previousTarget = -1;
    focusSerial = -1;

    rangeTicks = 0;
    lastWaypointX = 0;
    lastWaypointY = 0;
    obstacleIndex = -1;
  }

  public Actor() {}

  /**
   * Builds an actor from a level record: data[0] is the kind, data[1] the serial, data[2] and
   * data[3] the pixel position, and the rest depends on the kind. index is the actor's slot,
   * appended to GameCanvas.spriteIndex when the actor uses a sprite bank and to
   * GameCanvas.registryIndex for kind 4.
   */
  public Actor(int[] data, int index) {
    this.kind = data[0];
    this.posX = data[2] << 4;
    this.posY = data[3] << 4;
    this.spriteIndex = -1;
    this.serial = (short)data[1];

    switch (this.kind) {
    case 1:
      // A non-zero alignment, or sitting on bank 1, is what makes a kind 1 prop interactive.
      this.alignment = (byte)data[5];

      if (this.alignment != 0 || cellTable[data[6]] == 1) {
        this.interactive = true;
      }
      this.spriteIndex = cellTable[data[6]];
      // With frameTick and animIndex at -1, getBounds falls through to frame bounds for the
      // record's fixed frame; bank 1 props go through setAnimation below, which sets frameTick
      // back to 0.
      this.frameTick = -1;
      this.animIndex = -1;
      this.frame = data[7];
      this.range = data[9];
      this.actionId = data[10];

      // Bank 1 props animate, and the record frame picks the animation: 14 gives 2, 15 gives 3, 0
      // to 6 give 0, anything else 1; for example frame 10 plays animation 1 from its first frame.
      if (cellTable[data[6]] == 1) {
        if (this.frame == 14) {
          setAnimation(2);
        }
        else if (this.frame == 15) {
          setAnimation(3);
        }
        else if (this.frame >= 0 && this.frame <= 6) {
          setAnimation(0);
        }
        else {
          setAnimation(1);
        }
      }
      resetOffset();

      this.stats = new int[2];
      // Only the last three decimal digits are kept, so 2045 becomes 45.
      this.stats[0] = data[12] % 1000;

      if (data[8] == 0)
        this.inactive = true;
      break;
    case 2:
      this.interactive = true;
      this.alignment = (byte)data[5];
      this.spriteIndex = cellTable[data[6]];
      this.range = data[9];
      this.actionId = data[10];
      resetOffset();

      // For kind 2, data[7] is an animation id, not a frame as it is for kind 1.
      setAnimation(data[7]);
      this.stats = new int[2];
      this.stats[0] = data[12] % 1000;

      if (data[8] == 0){
        this.inactive = true;
      }
      break;
    case 3:

      // Scratch box reused by findTarget and the sliding code; see bounds.
      this.bounds = new int[4];
      this.alignment = (byte)data[5];
      this.interactive = true;
      setAnimation(data[6]);
      if (data[7] == 0) {
        this.inactive = true;
      }
      // Registers itself as the shared player and marks its sprite banks from saveData at offset 0
      // rather than from a level record.
      player = this;
      loadSpriteMasks(GameCanvas.saveData, 0);
      this.stats = new int[10];
      for (int i = 0; i < 10; i++) {
        this.stats[i] = GameCanvas.saveData[i];
      }

      // prevMode is set to -1 so setMode(0) is seen as a change; setMode(0) also selects the idle
      // animation and zeroes the step.
      pendingMode = -1;
      prevMode = -1;
      setMode(0);

      stepX = 0;
      stepY = 0;
      break;
    case 4:
      this.alignment = (byte)data[5];
      this.interactive = true;
      setAnimation(data[7]);
      if (data[8] == 0) {
        this.inactive = true;
      }
      this.range = data[9];
      this.actionId = data[10];

      // The overlay is a kind 7 record with zero position and fields, so its constructor takes the
      // default branch and registers no sprite bank.
      int[] overlayData = {7, 0, 0, 0, 0};
      this.overlay = new Actor(overlayData, 0);

      // thousands select the variant, the remainder is the level record slot
      int slot = GameCanvas.colorGreen[data[6]];
      // For example a value of 2005 gives group 2 and slot 5, whose level record starts at 1 + 5 *
      // 201 = 1006.
      int group = slot / 1000;
      slot %= 1000;
      // Runs before the level record below is read.
      GameCanvas.loadSlotPositions();

      // Only group 0 registers sprite masks; other groups start hidden on bank 30 without masks.
      // loadSpriteMasks also sets spriteIndex to 30, so both branches end on the same base bank.
      if (group == 0) {
        loadSpriteMasks(GameCanvas.levelData, 1 + slot * 201);
      }
      else {
        this.inactive = true;
        this.spriteIndex = 30;
      }

      // The first 11 record bytes are copied; slot 12 keeps the record slot for later levelData
      // and saveData lookups, 14 the cell value published to scriptRegisters[7], 24 and 26 the
      // script entries for states 8 and 7, and 32 = 127 means no partner, which findTarget checks
      // before calling findSprite.
      this.stats = new int[35];
      for (int k = 0; k < 11; k++) {
        this.stats[k] = GameCanvas.levelData[1 + slot * 201 + k];
      }
      this.stats[11] = -1;
      this.stats[12] = slot;
      this.stats[14] = data[6];
      this.stats[24] = 2;
      this.stats[26] = 2;
      this.stats[31] = 10;
      this.stats[32] = 127;
      // Appends this slot to the registry at the running count in gameState[32] and keeps it in
      // stats[22], which the dialog code in update copies into gameState[6].
      if (GameCanvas.registryIndex != null) {
        this.stats[22] = index;
        GameCanvas.registryIndex[GameCanvas.gameState[32]] = index;
        GameCanvas.gameState[32]++;
      }
      break;
    case 5:
    case 8:
      // data[4] fields from data[5] onward become stats. The code below reads up to stats[11] for
      // kind 8 and stats[12] for kind 5, and findTarget reads stats[13] for kind 5, so these
      // records need at least that many fields.
      int count = data[4];
      if (count > 0) {
        this.stats = new int[count];
        for (int k = 0; k < count; k++) {
          this.stats[k] = data[k + 5];
        }
      }
      this.alignment = 6;
      if (this.kind == 8) {
        this.bounds = new int[4];

        // stats[3] is shifted into bits 12 and up, so a value of 1 sets 0x1000 and the trigger
        // starts enabled; kind 5 takes the same from stats[4], which moves each of its later
        // fields one place up.
        this.flags |= this.stats[3] << 12;

        // Rectangle of stats[1] by stats[2] pixels from the position; for example posX 160 with
        // stats[1] = 4 gives a right edge of 160 + 64 = 224.
        this.bounds[0] = this.posX;
        this.bounds[1] = this.posY;
        this.bounds[2] = this.posX + (this.stats[1] << 4);
        this.bounds[3] = this.posY + (this.stats[2] << 4);
        this.stats[9] %= 1000;
        // The offsets are stored as unsigned 16-bit values, so 65535 becomes -1.
        this.offsetX = toSignedShort(this.stats[10]);
        this.offsetY = toSignedShort(this.stats[11]);
        break;
      }

      this.flags |= this.stats[4] << 12;
      this.stats[10] %= 1000;
      this.offsetX = toSignedShort(this.stats[11]);
      this.offsetY = toSignedShort(this.stats[12]);

      // A kind 5 record with stats[0] = 0 and stats[10] = 0 also becomes a static obstacle that
      // hitsObstacle checks on every obstacle-aware findTarget call.
      if (this.stats[0] == 0 && this.stats[10] == 0) {
        obstacles[obstacleCount] = new int[8];
        int[] bounds = obstacles[obstacleCount];

        // The diamond's sides are a and b tiles: stats[3] and stats[2] when stats[1] is 64,
        // otherwise stats[1] % 8 + 1 and stats[1] / 8 + 1. Each tile moves 16 pixels right and 8
        // up along one side, 16 right and 8 down along the other. For stats[1] = 10, a = 3 and b =
        // 2: top is posX + 768, posY - 384; right is posX + 1280, posY - 128; bottom is posX +
        // 512, posY + 256.
        if (this.stats[1] == 64) {
          bounds[4] = this.posX + ((this.stats[3] << 5) / 2 << 4) + ((this.stats[2] << 5) / 2 << 4);
          bounds[3] = this.posY - ((this.stats[3] << 5) / 4 << 4);
          bounds[7] = this.posY + ((this.stats[2] << 5) / 4 << 4);

          bounds[0] = this.posX;
          bounds[1] = this.posY;
          bounds[2] = this.posX + ((this.stats[3] << 5) / 2 << 4);
          bounds[5] = this.posY - ((this.stats[3] << 5) / 4 << 4) + ((this.stats[2] << 5) / 4 << 4);
          bounds[6] = this.posX + ((this.stats[2] << 5) / 2 << 4);
        }
        else {
          bounds[4] = this.posX + (((this.stats[1] % 8) + 1 << 5) / 2 << 4) + (((this.stats[1] / 8) + 1 << 5) / 2 << 4);
          bounds[3] = this.posY - (((this.stats[1] % 8) + 1 << 5) / 4 << 4);
          bounds[7] = this.posY + (((this.stats[1] / 8) + 1 << 5) / 4 << 4);

          bounds[0] = this.posX;
          bounds[1] = this.posY;
          bounds[2] = this.posX + (((this.stats[1] % 8) + 1 << 5) / 2 << 4);
          bounds[5] = this.posY - (((this.stats[1] % 8) + 1 << 5) / 4 << 4) + (((this.stats[1] / 8) + 1 << 5) / 4 << 4);
          bounds[6] = this.posX + (((this.stats[1] / 8) + 1 << 5) / 2 << 4);
        }
        obstacleCount++;
      }

      break;
    case 9:
      // A kind 9 blocker is a rectangle of data[5] by data[6] pixels with its centre half way; for
      // example posX 320 and data[5] = 10 give right 480 and centre x 400.
      blockerIds[blockerCount] = this.serial;
      blockerX[blockerCount] = this.posX;
      blockerY[blockerCount] = this.posY;
      blockerRight[blockerCount] = this.posX + (data[5] << 4);
      blockerBottom[blockerCount] = this.posY + (data[6] << 4);
      blockerFlags[blockerCount] = data[7];

      int centerX = 0;
      int centerY = 0;
      centerX = this.posX + (data[5] << 4) / 2;
      centerY = this.posY + (data[6] << 4) / 2;

      blockerCenterX[blockerCount] = centerX;
      blockerCenterY[blockerCount] = centerY;
      blockerCount++;
      break;
    default:
      break;
    }

    // An actor with a bank marks it as needed and sets mask bit 0 on it; needing bank 30 also
    // pulls in bank 31. When the spriteIndex list exists, the slot is appended at the count kept
    // in gameState[2].
    if (this.spriteIndex > -1) {
      needed[this.spriteIndex] = true;

      if (needed[30]) {
        needed[31] = true;
      }
      spriteMaskA[this.spriteIndex] |= 1;

      spriteMaskB[this.spriteIndex] |= spriteMaskB[this.spriteIndex];
      spriteMaskC[this.spriteIndex] |= spriteMaskC[this.spriteIndex];
      if (GameCanvas.spriteIndex != null) {
        GameCanvas.spriteIndex[GameCanvas.gameState[2]] = index;
        GameCanvas.gameState[2]++;
      }
    }
  }

  /**
   * Icons and the highlight sit 55 pixels above the actor's position.
   */
  private void resetOffset() {
    this.offsetX = 0;
    this.offsetY = -55;
  }

  /**
   * Must run before any actor is constructed, since constructors write into these tables.
   */
  static void initTables()
  {
    needed = new boolean[110];
    spriteReady = new boolean[110];
    spriteMaskA = new int[110];
    spriteMaskB = new int[110];
    spriteMaskC = new int[110];
    sprites = new Sprite[110];
  }

  /**
   * Marks banks for an 8-byte character description at offset: byte 0 chooses bank ranges starting
   * at 36 or 60, byte 1 selects a block of 16 mask bits, bytes 2, 4 and 6 choose banks and bytes
   * 3, 5 and 7 a bit within the block. For example byte 1 = 2 and byte 3 = 5 give bit 37, which
   * lands in spriteMaskB as bit 5. Banks 32 to 35 are marked on every call.
   */
  final void loadSpriteMasks(byte[] data, int offset) {
    int partA = 0;
    int set = data[offset];
    int partB = 0;
    int extra = 0;
    // For the records at offsets 1 and 202, which are level slots 0 and 1, byte 1 is first
    // overwritten with saveData[1], changing the level data in place.
    if (offset == 202 || offset == 1) {
      data[offset + 1] = GameCanvas.saveData[1];
    }

    // The calling actor is switched to bank 30 whatever it held before.
    this.spriteIndex = 30;
    needed[32] = true; needed[34] = true;

    // Banks 32 and 34 get the first bit of the block; banks 33 and 35 get bit 0.
    int bit = data[offset + 1] << 4;
    if (bit < 32) {
      spriteMaskA[32] |= 1 << bit;
      spriteMaskA[34] |= 1 << bit;
    } else if (bit < 64) {
      spriteMaskB[32] |= 1 << bit - 32;
      spriteMaskB[34] |= 1 << bit - 32;
    } else {
      spriteMaskC[32] |= 1 << bit - 64;
      spriteMaskC[34] |= 1 << bit - 64;
    }

    needed[33] = true; needed[35] = true;
    spriteMaskA[33] |= 1;
    spriteMaskA[35] |= 1;

    // First part: bank 36 or 60 plus byte 2, with bit byte 3 within the block.
    needed[((set == 0) ? 36 : 60) + data[offset + 2]] = true;
    bit = data[offset + 3] + (data[offset + 1] << 4);
    if (bit < 32) {
      spriteMaskA[((set == 0) ? 36 : 60) + data[offset + 2]] |= 1 << bit;
    } else if (bit < 64) {
      spriteMaskB[((set == 0) ? 36 : 60) + data[offset + 2]] |= 1 << bit - 32;
    } else {
      spriteMaskC[((set == 0) ? 36 : 60) + data[offset + 2]] |= 1 << bit - 64;
    }
    // Byte 4 picks a pair of entries from advanceX (set 0) or advanceY, giving the offsets of two
    // more banks: 42 or 65 plus partA and 48 or 70 plus partB.
    if (set == 0) {
      partA = GameCanvas.advanceX[data[offset + 4] << 1];
      partB = GameCanvas.advanceX[(data[offset + 4] << 1) + 1];
    }
    else {
      partA = GameCanvas.advanceY[data[offset + 4] << 1];
      partB = GameCanvas.advanceY[(data[offset + 4] << 1) + 1];
    }

    needed[((set == 0) ? 42 : 65) + partA] = true;
    bit = data[offset + 5] + (data[offset + 1] << 4);
    if (bit < 32) {
      spriteMaskA[((set == 0) ? 42 : 65) + partA] |= 1 << bit;
    }
    else if (bit < 64) {
      spriteMaskB[((set == 0) ? 42 : 65) + partA] |= 1 << bit - 32;
    }
    else {
      spriteMaskC[((set == 0) ? 42 : 65) + partA] |= 1 << bit - 64;
    }
    needed[((set == 0) ? 48 : 70) + partB] = true;
    bit = data[offset + 5] + (data[offset + 1] << 4);
    if (bit < 32) {
      spriteMaskA[((set == 0) ? 48 : 70) + partB] |= 1 << bit;
    }
    else if (bit < 64) {
      spriteMaskB[((set == 0) ? 48 : 70) + partB] |= 1 << bit - 32;
    }
    else {
      spriteMaskC[((set == 0) ? 48 : 70) + partB] |= 1 << bit - 64;
    }
    // Last part: bank 54 or 75 plus byte 6, with bit byte 7 within the block.
    needed[((set == 0) ? 54 : 75) + data[offset + 6]] = true;
    bit = data[offset + 7] + (data[offset + 1] << 4);
    if (bit < 32) {
      spriteMaskA[((set == 0) ? 54 : 75) + data[offset + 6]] |= 1 << bit;
    }
    else if (bit < 64) {
      spriteMaskB[((set == 0) ? 54 : 75) + data[offset + 6]] |= 1 << bit - 32;
    }
    else
      spriteMaskC[((set == 0) ? 54 : 75) + data[offset + 6]] |= 1 << bit - 64;
  }

  /**
   * Builds one bank from 30 up with buildTileSprite whether or not it is needed; lower banks are
   * left alone. Banks 30 to 35 map to resources from 136, 36 to 59 from 142, 60 and up from 166;
   * for example bank 40 gives j = 10 and resource 146. spriteLoaded must be allocated before this
   * is called.
   */
  static void loadSprite(int i)
  {
    if (i >= 30) {
      int j = i - 30;
      if (j >= 30) {
        sprites[i] = GameCanvas.buildTileSprite(166 + (j - 30), spriteMaskA[i], spriteMaskB[i], spriteMaskC[i], i, false);
      }
      else if (j >= 6) {
        sprites[i] = GameCanvas.buildTileSprite(142 + (j - 6), spriteMaskA[i], spriteMaskB[i], spriteMaskC[i], i, false);
      }
      else {
        sprites[i] = GameCanvas.buildTileSprite(136 + j, spriteMaskA[i], spriteMaskB[i], spriteMaskC[i], i, false);
      }
      spriteLoaded[i] = true;
    }
  }

  /**
   * Builds bank i only when it is marked needed, clearing allowLoad for the duration. Banks from
   * 30 use the tile resources with all three masks and group 2; lower banks use resource 103 + i
   * with only spriteMaskA, in group 0 up to bank 11 and group 1 from 12 to 29.
   */
  static void loadSpriteSet(int i) {
    allowLoad = false;
    if (needed[i]) {
      if (i >= 30) {
        int j = i - 30;
        if (j >= 30) {
          sprites[i] = GameCanvas.buildTileSprite(166 + (j - 30), spriteMaskA[i], spriteMaskB[i], spriteMaskC[i], i, false);
        }
        else if (j >= 6) {
          sprites[i] = GameCanvas.buildTileSprite(142 + (j - 6), spriteMaskA[i], spriteMaskB[i], spriteMaskC[i], i, false);
        }
        else {
          sprites[i] = GameCanvas.buildTileSprite(136 + j, spriteMaskA[i], spriteMaskB[i], spriteMaskC[i], i, false);
        }
        sprites[i].setGroup(2);
      }
      else {
        sprites[i] = GameCanvas.buildSprite(103 + i, spriteMaskA[i], false);
        if (i <= 11)
          sprites[i].setGroup(0);
        else {
          sprites[i].setGroup(1);
        }
      }
      spriteReady[i] = true;
    }
    allowLoad = true;
  }

  /**
   * Releases every built bank and drops the tables, so initTables has to run again before new
   * actors are constructed; shared sprite slots 0 to 2 are released and slot 3 is kept.
   */
  static void unloadSprites() {
    if (sprites != null)
    {
      for (int i = 0; i < 110; i++) {
        if (sprites[i] != null) {
          sprites[i].release();
        }
        sprites[i] = null;
      }
    }

    needed = null;
    spriteReady = null;
    spriteMaskA = null;
    spriteMaskB = null;
    spriteMaskC = null;

    for (int i = 0; i < 4; i++)
      if (i != 3)
        Sprite.releaseShared(i);
  }

  /**
   * Advances this actor by one tick. A positive delayTicks consumes the whole tick; inactive or
   * paused actors do nothing more.
   */
  final void update()
  {
    if (this.delayTicks > 0) --this.delayTicks; else {
      if (this.inactive) return;
      if (this.paused) return;

      // Recorded before any movement this tick so blocked moves can be undone.
      this.homeX = this.posX;
      this.homeY = this.posY;

      // Publishes the highlighted actor's screen pixel position in gameState[37] and [38] and
      // raises flags[4]; kind 4 characters use a fixed point 60 pixels above instead of offsetX
      // and offsetY.
      if (this.highlighted && GameCanvas.saveData[2159] == 1) {
        if (this.kind == 4) {
          GameCanvas.gameState[37] = this.posX + GameCanvas.scrollX >> 4;
          GameCanvas.gameState[38] = (this.posY + GameCanvas.scrollY >> 4) - 60;
        }
        else {
          GameCanvas.gameState[37] = (this.posX + GameCanvas.scrollX >> 4) + this.offsetX;
          GameCanvas.gameState[38] = (this.posY + GameCanvas.scrollY >> 4) + this.offsetY;
        }
        GameCanvas.flags[4] = true;
      }

      switch (this.kind) {
      case 0:
        return;
      case 3: {

        // Sampled before this tick's movement, so the mode code sees the animation as the last
        // draw left it.
        boolean isFinished = animationFinished();
        int sx = stepX;
        int sy = stepY;
        // This plain findTarget call also recomputes the focus; it rejects the move when, for
        // instance, the destination is within 128 units of an active kind 4 character or off the
        // map.
        int didNotMove = !findTarget(this.posX + sx, this.posY + sy, false) ? 1 : 0;

        if (didNotMove == 0) {
          this.posX += sx; this.posY += sy;
        } else {
          // On a blocked diagonal the player tries the x part alone, then the y part alone, each
          // checked against obstacles.
          if (sx != 0 && sy != 0) {
            if (findTarget(Actor.player.posX + sx, Actor.player.posY, true)) {
              Actor.player.posX += sx;
            } else if (findTarget(Actor.player.posX, Actor.player.posY + sy, true)) {
              Actor.player.posY += sy;
            }
          } else if (sy != 0) {
            // On a blocked vertical move the player steps 64 units (4 pixels) sideways toward the
            // nearer vertical edge of player.bounds, which findTarget has just placed around the
            // kind 4 character in the way; a blocked horizontal move steps 32 units vertically in
            // the same manner.
            if (Math.abs(Actor.player.bounds[0] - Actor.player.posX) < Math.abs(Actor.player.bounds[2] - Actor.player.posX))
              Actor.player.posX -= 64;
            else
              Actor.player.posX += 64;
          } else if (sx != 0) {
            if (Math.abs(Actor.player.bounds[1] - Actor.player.posY) < Math.abs(Actor.player.bounds[3] - Actor.player.posY))
              Actor.player.posY -= 32;
            else {
              Actor.player.posY += 32;
            }
          }
          // If the nudged position still fails the obstacle-aware check, the whole tick's move is
          // undone.
          if (!findTarget(Actor.player.posX, Actor.player.posY, true)) {
            Actor.player.posX = Actor.player.homeX;
            Actor.player.posY = Actor.player.homeY;
          }
        }

        switch (mode) {
        // Mode 2 plays returnAnim once per retry: while retries is above 1, switching to animation
        // 1 first forces setAnimation to restart returnAnim from frame 0. After the last run the
        // player returns to mode 0.
        case 2:
          if (isFinished) {
            if (retries > 1) {
              retries--;
              Actor.player.setAnimation(1);
              Actor.player.setAnimation(returnAnim);
              return;
            }
            GameCanvas.onActionFinished();
            scriptStep = 0;
            this.setMode(0);
            return;
          }
          break;
        case 3:
          // Mode 3 walks the player through the waypoints at up to 6 pixels per axis per tick,
          // moving on when within 4 pixels; after the last pair it switches to pendingMode.
          if (this.waypointIndex < (this.waypoints.length >> 1)) {
            // stuck on the same spot since the last tick: jump to the waypoint
            if (lastWaypointX == this.posX && lastWaypointY == this.posY) {
              this.posX = this.waypoints[this.waypointIndex << 1];
              this.posY = this.waypoints[(this.waypointIndex << 1) + 1];
              lastWaypointX = 0;
              lastWaypointY = 0;
              this.waypointIndex++;
              return;
            }
            lastWaypointX = this.posX;
            lastWaypointY = this.posY;
            this.moveToward(this.waypoints[this.waypointIndex << 1], this.waypoints[(this.waypointIndex << 1) + 1]);
            if (this.isNear(this.waypoints[this.waypointIndex << 1], this.waypoints[(this.waypointIndex << 1) + 1], 4)) {
              this.waypointIndex++;
              lastWaypointX = 0;
              lastWaypointY = 0;
              return;
            }
            break;
          }
          this.setMode(pendingMode);
          // Rewound so the next walk starts from the first pair.
          this.waypointIndex = 0;
          return;
        case 4:
          // Hold mode calls GameCanvas.enterHold on every tick.
          GameCanvas.enterHold();
          GameCanvas.holdActive = true;
          return;
        // Modes 5, 6 and 4 chain: when the current one-shot animation ends, 5 moves to 6, and 6
        // moves to 4 with mode 0 queued.
        case 5:
          GameCanvas.holdActive = false;
          if (isFinished) {
            pendingChase = true;
            this.setMode(6);
            return;
          }
          break;
        case 6:
          if (isFinished) {
            pendingChase = true;
            this.setMode(4);
            pendingMode = 0;
            return;
          }
          break;
        default:
          // With no movement key down, free play drops the player back to mode 0.
          if ((GameCanvas.keyPressedBits & 0x3C3DE) <= 0) {
            if (GameCanvas.gameState[0] == 0) {
              this.setMode(0);
            }
          } else if ((GameCanvas.gameState[0] == 0) && (!GameCanvas.inMenu)) {
            // -1 marks an axis no key touched, so its step stays 0.
            sx = -1;
            sy = -1;
            stepX = 0;
            stepY = 0;

            // The first two tests set the horizontal facing, the next two the vertical one, and
            // the last four set both for a diagonal, overriding the earlier ones.
            if ((GameCanvas.keyPressedBits & 0x10040) > 0) {
              this.facingY = 1; this.facingX = 0; sx = 0;
            } else if ((GameCanvas.keyPressedBits & 0x8010) > 0) {
              this.facingX = 1; sx = 1; this.facingY = 1;
            }
            if ((GameCanvas.keyPressedBits & 0x20100) > 0) {
              this.facingY = 1; sy = 1;
            } else if ((GameCanvas.keyPressedBits & 0x4004) > 0) {
              this.facingY = 0; sy = 0;
            }

            if ((GameCanvas.keyPressedBits & 0x2) > 0) {
              this.facingY = 0; sy = 0;
              this.facingX = 1; sx = 1;
            } else if ((GameCanvas.keyPressedBits & 0x8) > 0) {
              this.facingY = 0; sy = 0;
              this.facingX = 0; sx = 0;
            } else if ((GameCanvas.keyPressedBits & 0x80) > 0) {
              this.facingY = 1; sy = 1;
              this.facingX = 1; sx = 1;
            } else if ((GameCanvas.keyPressedBits & 0x200) > 0) {
              this.facingY = 1; sy = 1;
              this.facingX = 0; sx = 0;
            }

            // For example facingX 1 gives stepX = 96 * -1 = -96 before scaling.
            if (sx > -1) {
              stepX = 96 * dirDeltaX[this.facingX];
            }
            if (sy > -1) {
              stepY = 96 * dirDeltaY[this.facingY];
            }
            // Diagonal steps become two thirds in x and one third in y, 96 giving 64 and 32 (4 and
            // 2 pixels, a 2:1 slope); straight steps become four fifths, 96 giving 76.
            if ((stepX != 0) && (stepY != 0)) {
              stepX = 2 * stepX / 3;
              stepY /= 3;
            } else {
              stepX = 4 * stepX / 5;
              stepY = 4 * stepY / 5;
            }

            // Any non-zero step enters walking mode 1 and sets fadeStage to 1.
            if ((stepX == 0) && (stepY == 0)) {
            } else {
              GameCanvas.fadeStage = 1;
              this.setMode(1);
            }
            if ((GameCanvas.exitRequested) &&
              (++rangeTicks > 5)) {
              GameCanvas.exitRequested = false;
            }
          }

          // Interaction key with a focused actor in free play: the player turns toward it (except
          // trigger areas) and acts according to its kind.
          if (((GameCanvas.keyMask & 0x40020) > 0) && (GameCanvas.gameState[0] == 0) && (focusSerial >= 0)) {
            Actor target = null;
            int ix = -1;
            if ((ix = GameCanvas.indexOfUnitType(focusSerial)) > -1) {
              target = GameCanvas.sprites[ix];
            }
            if (target.kind != 5) {
              Actor.player.faceX(target.posX);
              Actor.player.faceY(target.posY);
            }

            // Kinds 1 and 2 start the actor's action group and remember it in lastTarget; kind 4
            // becomes focusActor and either shows an alert in state 1 or is handed to
            // GameCanvas.moveUnitTo with 8 when it has an action id and 7 otherwise.
            switch (target.kind) {
            case 1:
            case 2:
              Actor.player.loops = true;
              Actor.player.setAnimation(0 + Actor.player.facingY);

              GameCanvas.loadGroup(target.actionId, false);
              lastTarget = focusSerial;
              return;
            case 4:
              Actor.player.loops = true;
              Actor.player.setAnimation(0 + Actor.player.facingY);
              focusActor = target;

              if (GameCanvas.showUnitAlert(target)) {
                GameCanvas.setState(1);
                return;
              }

              if (target.actionId > 0) {
                GameCanvas.moveUnitTo(target, 8);
                return;
              }
              GameCanvas.moveUnitTo(target, 7);
              break;
            case 5:
            case 8:
              // Key-activated areas (stats[0] 2, enabled): a selector of 0 or less runs runCommand
              // with the next four fields, a positive one is an entry passed to updateEntry. Kind
              // 8 fields start at stats[4], kind 5 one place later at stats[5].
              if ((target.stats[0] == 2) && ((target.flags & 0x1000) != 0)) {
                if (target.kind == 8) {
                  if (target.stats[4] <= 0) {
                    GameCanvas.runCommand(target.stats[5], target.stats[6], target.stats[7], target.stats[8], -1);
                  }
                  else {
                    GameCanvas.updateEntry(target.stats[4], target.stats[5], target.stats[6], target.stats[7]);
                  }
                } else {
                  if (target.stats[5] <= 0) {
                    GameCanvas.runCommand(target.stats[6], target.stats[7], target.stats[8], target.stats[9], -1);
                  }
                  else
                    GameCanvas.updateEntry(target.stats[5], target.stats[6], target.stats[7], target.stats[8]);
                }
                return;
              }
              break;
            default:
              break;
            }
          }
          break;
        }
        return;
      }
      case 4: {
        // Publishes this character's record cell to script register 7 before its state runs.
        GameCanvas.scriptRegisters[7] = this.stats[14];


        boolean isFinished = animationFinished();
        // stats[15] is the behaviour state: 0 idle, 1 waiting on a countdown, 3 walking waypoints,
        // 4 and 5 one-shot animations, 6 waiting for an animation, 7 and 8 stepping through script
        // entries.
        switch (this.stats[15]) {
        case 0:
          this.loops = true;
          this.stats[30] = 0;
          return;
        case 1:
          // In state 1, stats[17] picks what the countdown leads to: 4 plays sightAnim, 5 sets
          // alerted and plays chaseAnim.
          switch (this.stats[17]) {
          case 4:
            if (sightDelay > 0) {
              sightDelay--;
              return;
            }
            this.stats[15] = 4;
            this.loops = false;
            this.setAnimation(sightAnim);

            // When a message is pending it is split into lines and labelled with the string at the
            // offset held in byte 0 of the focused character's level record; that byte is read as
            // unsigned, so -56 becomes 200.
            if (GameCanvas.lastMessage != "") {
              GameCanvas.splitTextLines(GameCanvas.lastMessage);
              int n = GameCanvas.levelData[focusActor.stats[12] * 201];
              if (n < 0) {
                n += 256;
              }
              GameCanvas.labels[0] = GameCanvas.readUtf8String(GameCanvas.glyphBytes, n);

              GameCanvas.gameState[6] = focusActor.stats[22];
              GameCanvas.gameState[7] = 2;

              GameCanvas.runCommand(180, 30, -1, -1, -1);
              // The player's y against the top of blocker entry currentLevel plus 2880 units (180
              // pixels) decides whether gameState[7] ends as 1 or 2.
              int levelTop = blockerY[GameCanvas.currentLevel];
              if (Actor.player.posY > levelTop + 2880) {
                GameCanvas.gameState[7] = 1;
              }
              else {
                GameCanvas.gameState[7] = 2;
              }
              GameCanvas.setState(1);
              GameCanvas.lastMessage = "";
            }
            return;
          case 5:
            if (chaseDelay > 0) {
              chaseDelay--;
              return;
            }
            alerted = true;
            this.stats[15] = 5;
            this.loops = false;
            this.setAnimation(chaseAnim);
            return;
          }
          return;
        // Walks the waypoints; after the last one the character returns to idle, rewinds
        // waypointIndex and runs its pending script action, which for stats[20] = 6 resumes the
        // script state held in stats[16].
        case 3:
          this.stats[30] = 3;
          if (this.waypointIndex < (this.waypoints.length >> 1)) {
            this.loops = true;
            this.moveToward(this.waypoints[this.waypointIndex << 1], this.waypoints[(this.waypointIndex << 1) + 1]);
            if (this.isNear(this.waypoints[this.waypointIndex << 1], this.waypoints[(this.waypointIndex << 1) + 1], 4))
              this.waypointIndex += 1;
          }
          else {
            this.stats[15] = 0;
            this.setAnimation(0 + this.facingY);
            this.waypointIndex = 0;
            this.runScript();
          }
          break;
        // One-shot animations end in idle on animation 1 with pendingAttack set; state 5 also
        // clears stats[28].
        case 4:
          if (isFinished) {
            pendingAttack = true;
            this.setAnimation(1);
            this.stats[15] = 0;
            return;
          }
          break;
        case 5:
          if (isFinished) {
            pendingAttack = true;
            this.setAnimation(1);
            this.stats[15] = 0;
            this.stats[28] = 0;
            return;
          }
          break;
        // stats[30] remembers the state so state 8 can fall back to it; when the animation ends
        // the character returns to idle and runs its pending script action.
        case 6:
          this.stats[30] = 6;
          if (isFinished) {
            this.stats[15] = 0;
            this.frame = 0;
            this.frameTick = 0;
            this.runScript();
            return;
          }break;
        // Script playback from altEntryTable: entry stats[26] is a 6-byte row whose first two
        // bytes are a big-endian record offset and next two a big-endian length; for example bytes
        // 0x01, 0x2C give 300. The cursor stats[27] wraps to 0 at the length, and stats[28] = 3
        // halts playback.
        case 7:
          if (this.stats[28] == 3) break;
          int length = (GameCanvas.altEntryTable[this.stats[26] * 6 + 2] & 0xFF) << 8 | GameCanvas.altEntryTable[(this.stats[26] * 6 + 2 + 1)] & 0xFF;
          if (this.stats[27] >= length) {
            this.stats[27] = 0;
          }
          int recordOffset = (GameCanvas.altEntryTable[(this.stats[26] * 6)] & 0xFF) << 8 | GameCanvas.altEntryTable[(this.stats[26] * 6 + 1)] & 0xFF;
          GameCanvas.processEntry(recordOffset, GameCanvas.altEntryTable, GameCanvas.altEntryBase, this.stats[27]);
          // If the step switched this character to walking (3) or waiting (6), the cursor stays
          // put and stats[20] = 6 lets runScript advance it after that state finishes.
          if (this.stats[15] == 3 || this.stats[15] == 6) {
            this.stats[20] = 6;
          } else {
            this.stats[27] += 1;
            this.stats[20] = 6;
          }
          return;
        case 8:
          if (this.stats[28] == 3) {
            break;
          }

          length = (GameCanvas.altEntryTable[this.stats[24] * 6 + 2] & 0xFF) << 8 | GameCanvas.altEntryTable[(this.stats[24] * 6 + 2 + 1)] & 0xFF;
          if (this.stats[25] >= length) {
            this.stats[25] = 0;
          }

          recordOffset = (GameCanvas.altEntryTable[(this.stats[24] * 6)] & 0xFF) << 8 | GameCanvas.altEntryTable[(this.stats[24] * 6 + 1)] & 0xFF;

          // processEntry returning false ends state 8: the return state becomes 7, the current
          // state falls back to stats[30] and stats[28] becomes 4.
          if (GameCanvas.processEntry(recordOffset, GameCanvas.altEntryTable, GameCanvas.altEntryBase, this.stats[25])) {
            if (this.stats[15] == 3 || this.stats[15] == 6) {
              this.stats[20] = 6;
            } else {
              this.stats[25] += 1;
              this.stats[20] = 6;
            }
          } else {
            this.stats[16] = 7;
            this.stats[15] = this.stats[30];
            this.stats[28] = 4;
          }
          return;
        }
        return;
      }
      case 5:
      case 8: {

        // Disabled triggers do nothing; a player outside the area clears the 0x4000 latch so the
        // trigger can fire again on re-entry.
        if ((this.flags & 0x1000) == 0) {
          break;
        }
        int px = Actor.player.posX;
        int py = Actor.player.posY;

        if (this.kind == 8) {
          // Kind 8 uses its rectangle; kind 5 first rejects points outside the diamond's bounding
          // box and only then builds the full corner list for the convex test.
          if ((px < this.bounds[0]) || (px > this.bounds[2]) || (py < this.bounds[1]) || (py > this.bounds[3])) {
            this.flags &= -16385;
            return;
          }
        }
        else {
          int[] bounds = new int[8];
          if (this.stats[1] == 64) {
            bounds[4] = this.posX + ((this.stats[3] << 5) / 2 << 4) + ((this.stats[2] << 5) / 2 << 4);
            bounds[3] = this.posY - ((this.stats[3] << 5) / 4 << 4);
            bounds[7] = this.posY + ((this.stats[2] << 5) / 4 << 4);
          }
          else {
            bounds[4] = this.posX + (((this.stats[1] % 8) + 1 << 5) / 2 << 4) + (((this.stats[1] / 8) + 1 << 5) / 2 << 4);
            bounds[3] = this.posY - (((this.stats[1] % 8) + 1 << 5) / 4 << 4);
            bounds[7] = this.posY + (((this.stats[1] / 8) + 1 << 5) / 4 << 4);
          }

          if ((px < this.posX) || (px > bounds[4]) || (py < bounds[3]) || (py > bounds[7])) {
            this.flags &= -16385;
            return;
          }

          if (this.stats[1] == 64) {
            bounds[0] = this.posX;
            bounds[1] = this.posY;
            bounds[2] = this.posX + ((this.stats[3] << 5) / 2 << 4);
            bounds[5] = this.posY - ((this.stats[3] << 5) / 4 << 4) + ((this.stats[2] << 5) / 4 << 4);
            bounds[6] = this.posX + ((this.stats[2] << 5) / 2 << 4);
          }
          else
          {
            bounds[0] = this.posX;
            bounds[1] = this.posY;
            bounds[2] = this.posX + (((this.stats[1] % 8) + 1 << 5) / 2 << 4);
            bounds[5] = this.posY - (((this.stats[1] % 8) + 1 << 5) / 4 << 4) + (((this.stats[1] / 8) + 1 << 5) / 4 << 4);
            bounds[6] = this.posX + (((this.stats[1] / 8) + 1 << 5) / 2 << 4);
          }

          if (!isInsideConvex(px, py, bounds)) {
            this.flags &= -16385;
            return;
          }
        }

        // Inside an enabled area the trigger fires through stepMovement unless the game state is
        // 2.
        if (GameCanvas.gameState[0] != 2)
          this.stepMovement();
        return;
      }
      default:
        break;
      }
    }
  }

  /**
   * Converts the position to screen pixels and tests x against baseOffset..maxY and y against
   * minY..maxX, inclusive.
   */
  final boolean isOnScreen()
  {
    int x = this.posX + GameCanvas.scrollX >> 4;
    int y = this.posY + GameCanvas.scrollY >> 4;
    if ((x < GameCanvas.baseOffset) || (x > GameCanvas.maxY) || (y < GameCanvas.minY) || (y > GameCanvas.maxX)) {
      return false;
    }
    return true;
  }

  final void draw(Graphics g) {
    if (this.delayTicks > 0)
      return;
    // Delayed or inactive actors draw nothing, and so do actors other than kind 5 whose bank is
    // not marked needed.
    if ((this.inactive) || ((!needed[this.spriteIndex]) && (this.kind != 5))) return;
    switch (this.kind) {
    case 0:
      return;
    case 1: {
      int sx;
      int sy;
      // Kind 1 props normally draw against the map origin; in game state 2 with a non-zero
      // alignment, or when drawAtScroll is set, they draw against the scroll position, and
      // drawAtScroll is consumed.
      if ((((GameCanvas.gameState[0] != 2) || (this.alignment == 0))) && (!this.drawAtScroll)) {
        sx = 0;
        sy = 0;
        sx = this.posX + (GameCanvas.originX << 4) >> 4;
        sy = this.posY + (GameCanvas.originY << 4) >> 4;
      } else {
        sx = this.posX + GameCanvas.scrollX >> 4;
        sy = this.posY + GameCanvas.scrollY >> 4;
        this.drawAtScroll = false;
      }

      // Bank 1 props are not drawn here.
      if (this.spriteIndex != 1) {
        sprites[this.spriteIndex].setVariant(this.stats[1]);
        sprites[this.spriteIndex].drawFrame(g, this.frame, sx, sy, this.flags, 0, 0);
        return;
      }
      break;
    }
    case 2: {
      // In game states 4 to 7 and 10, frameTick is decremented to cancel the increment in
      // animateAndDraw, which freezes the animation on its current frame.
      if ((GameCanvas.gameState[0] == 10) || (GameCanvas.gameState[0] == 4) || (GameCanvas.gameState[0] == 5) || (GameCanvas.gameState[0] == 6) || (GameCanvas.gameState[0] == 7)) {
        this.frameTick -= 1;
      }
      int sx = this.posX + GameCanvas.scrollX >> 4;
      int sy = this.posY + GameCanvas.scrollY >> 4;
      sprites[this.spriteIndex].setVariant(this.stats[1]);
      animateAndDraw(g, sx, sy, this.flags, 0, 0);
      if (this.interactive) {
        int offY = this.offsetY;
        // The focused actor gets an icon cycling through frames 34 to 38, shown in free play in
        // modes 0 and 1 or in state 1 when gameState[6] is -2; a highlighted one otherwise gets
        // frames 9 to 13.
        if (focusSerial == this.serial) {
          if (((GameCanvas.gameState[0] != 3) && (GameCanvas.gameState[0] != 2) && (GameCanvas.gameState[0] == 0) && ((mode == 0) || (mode == 1))) || ((GameCanvas.gameState[0] == 1) && (GameCanvas.gameState[6] == -2)))
          {
            GameCanvas.iconSprites.drawFrame(g, 34 + GameCanvas.frameCounter % 5, sx + this.offsetX, sy + offY, 0, 0, 0);
            return;
          }
          break;
        }
        if ((this.highlighted) && (GameCanvas.saveData[2159] == 1)) {
          GameCanvas.iconSprites.drawFrame(g, 9 + GameCanvas.frameCounter % 5, sx + this.offsetX, sy + offY, 0, 0, 0);
          return;
        }
      }
      break;
    }

    case 3:
    case 4: {
      if ((GameCanvas.gameState[0] == 10) || (GameCanvas.gameState[0] == 4) || (GameCanvas.gameState[0] == 5) || (GameCanvas.gameState[0] == 6) || (GameCanvas.gameState[0] == 7)) {
        this.frameTick -= 1;
      }
      int sx = this.posX + GameCanvas.scrollX >> 4;
      int sy = this.posY + GameCanvas.scrollY >> 4;

      // colorRed is pointed at this actor's stats so animateAndDraw takes a kind 4 character's
      // group from stats[0]; drawingNpc brackets the call.
      GameCanvas.drawingNpc = true;
      GameCanvas.colorRed = this.stats;
      // During a scripted step the player is drawn at 0,0.
      if ((this.kind == 3) && (scriptStep == 1)) {
        sx = 0;
        sy = 0;
      }
      this.animateAndDraw(g, sx, sy, this.facingX, 0, 0);
      GameCanvas.drawingNpc = false;
      if (this.kind == 4) {
        // While alerted, the focused character counts stats[34] down each draw, and track 4 plays
        // on the draw where it reaches 0 if background2 shows one of the listed animations; from 3
        // that is the third alerted draw, and later draws go below 0, so it plays once per reset.
        if ((alerted) && (focusActor.serial == this.serial)) {
          this.stats[34] -= 1;
          GameCanvas.background2.animateAndDraw(g, sx, sy - 60, player.facingX, 0, 0);

          if (this.stats[34] == 0) {
            switch (GameCanvas.background2.animIndex) {
            case 25:
            case 26:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 46:
              GameCanvas.playTrack(4);
              break;
            }
          }
        }
        else if ((this.stats[28] == 2) && (GameCanvas.gameState[0] != 5)) {
          // With stats[28] at 2 the overlay is drawn mirrored to the character's facing; any other
          // case resets the countdown to 3.
          this.overlay.animateAndDraw(g, sx, sy - 60, 1 - this.facingX, 0, 0);
          if (this.stats[34] > 0) this.stats[34] -= 1;
        }
        else {
          this.stats[34] = 3;
        }

        // Focus icon 44 pixels above: frames 39 to 43 when facing smaller x, 34 to 38 otherwise.
        if (focusSerial == this.serial) {
          if (((GameCanvas.gameState[0] != 3) && (GameCanvas.gameState[0] != 2) && (GameCanvas.gameState[0] == 0) && ((mode == 0) || (mode == 1))) || ((GameCanvas.gameState[0] == 1) && (GameCanvas.gameState[6] == -2)))
          {
            if (this.facingX == 1) {
              GameCanvas.iconSprites.drawFrame(g, 39 + GameCanvas.frameCounter % 5, sx, sy - 44, 0, 0, 0);
            }
            else {
              GameCanvas.iconSprites.drawFrame(g, 34 + GameCanvas.frameCounter % 5, sx, sy - 44, 0, 0, 0);
            }
          }
        }
        else if ((this.highlighted) && (GameCanvas.saveData[2159] == 1)) {
          GameCanvas.iconSprites.drawFrame(g, 9 + GameCanvas.frameCounter % 5, sx, sy - 60, 0, 0, 0);
        }

      }

      if (this.kind == 3) {
        // The player's status icons depend on saveData thresholds and are suppressed when
        // difficulty2 is 6; among the three mode 0 icons the first matching check wins.
        if ((GameCanvas.saveData[36] >= 70) && (GameCanvas.difficulty2 != 6))
        {
          GameCanvas.spriteSheet.drawFrame(g, 306 + GameCanvas.frameCounter % 5, sx, sy - 60, 0, 0, 0);
        }

        if ((mode == 0) && (this.animIndex != 56) && (GameCanvas.difficulty2 != 6)) {
          if (GameCanvas.saveData[37] >= 70) {
            GameCanvas.spriteSheet.drawFrame(g, 353, sx, sy - 60, 0, 0, 0);
          } else if (GameCanvas.saveData[35] >= 70)
            GameCanvas.spriteSheet.drawFrame(g, 352, sx, sy - 60, 0, 0, 0);
          else if (GameCanvas.saveData[34] >= 75) {
            GameCanvas.spriteSheet.drawFrame(g, 354, sx, sy - 60, 0, 0, 0);
          }

        }

        // Bookkeeping for the player's focus: kinds 1 and 2 advance ticksIdle, kind 4 sets it to
        // 200 and in mode 6 draws cameraTarget above the player with focusActor's facing.
        if (focusSerial >= 0) {
          int index = -1;
          if ((index = GameCanvas.indexOfUnitType(focusSerial)) > -1) {
            Actor focused = GameCanvas.sprites[index];
            switch (focused.kind) {
            case 1:
            case 2:
              ticksIdle += 1;
              return;
            case 4:
              ticksIdle = 200;

              if (mode == 6)
                GameCanvas.cameraTarget.animateAndDraw(g, sx, sy - 60, focusActor.facingX, 0, 0);
              break;
            default:
              break;
            }
          } } }
      return;
    }
    // Kinds 7 and 11 draw their animation at the scroll position with flags as the flip.
    case 7:
      animateAndDraw(g, this.posX + GameCanvas.scrollX >> 4, this.posY + GameCanvas.scrollY >> 4, this.flags, 0, 0);
      return;
    case 11:
      animateAndDraw(g, this.posX + GameCanvas.scrollX >> 4, this.posY + GameCanvas.scrollY >> 4, this.flags, 0, 0);
      break;
    default:
      break;
    }
  }

  /**
   * The player with saveData[2210] above 0 uses animations 107 to 110 in place of 0 to 3; frame
   * and frameTick reset only when the resulting id differs from the current one.
   */
  public final void setAnimation(int id) {
    if ((this.kind == 3) && (GameCanvas.saveData[2210] > 0) && ((id == 0) || (id == 1) || (id == 2) || (id == 3)))
      id += 107;
    if (this.animIndex != id) {
      this.animIndex = id;
      this.frame = 0;
      this.frameTick = 0;
    }
  }

  /**
   * Draws the current frame and advances the animation; the four branches differ only in sprite
   * source: kind 7 the shared sheet, kind 11 the icon sheet, kind 2 its own bank, others bank
   * spriteIndex plus a group from saveData[0] for the player or colorRed[0] otherwise, so colorRed
   * must be set first. Returns the frame after advancing.
   */
  public final int animateAndDraw(Graphics g, int frameX, int frameY, int flip, int groupIndex, int clipX)
  {
    int c = 0;
    int cellIndex = 0;

    int realGroup = this.kind == 3 ? (int)GameCanvas.saveData[0] : GameCanvas.colorRed[0];

    if (this.kind == 7) {
      // Each frame record is 5 bytes: cell low byte, duration in draws, x and y offsets, and a
      // byte whose low four bits are XORed into the flip and whose top two bits become cell bits 8
      // and 9; for example 0x10 with 0x40 gives cell 16 | 0x100 = 272.
      int ptr = (GameCanvas.spriteSheet.animStart[this.animIndex] + this.frame) * 5;

      c = GameCanvas.spriteSheet.frameData[ptr] & 0xFF;
      int id = c | (GameCanvas.spriteSheet.frameData[(ptr + 4)] & 0xC0) << 2;

      int dx = 0;
      int dy = 0;
      // The offsets change sign with the matching flip bit, so a mirrored frame shifts the other
      // way.
      if ((flip & 0x1) != 0)
        dx += GameCanvas.spriteSheet.frameData[(ptr + 2)];
      else {
        dx -= GameCanvas.spriteSheet.frameData[(ptr + 2)];
      }
      if ((flip & 0x2) != 0)
        dy += GameCanvas.spriteSheet.frameData[(ptr + 3)];
      else {
        dy -= GameCanvas.spriteSheet.frameData[(ptr + 3)];
      }

      GameCanvas.spriteSheet.drawFrame(g, id, frameX - dx, frameY - dy, flip ^ GameCanvas.spriteSheet.frameData[(ptr + 4)] & 0xF, dx, dy);

      ++this.frameTick;
      // Advances only when the frame has shown for its duration and isSelectKey does not match the
      // game state; past the end it wraps when looping, otherwise it stays on the last frame while
      // frameTick keeps growing, which animationFinished relies on.
      if ((this.frameTick >= (GameCanvas.spriteSheet.frameData[(ptr + 1)] & 0xFF)) && (!GameCanvas.isSelectKey(GameCanvas.gameState[0])))
      {
        ++this.frame;
        if (this.frame >= GameCanvas.spriteSheet.frameCount(this.animIndex)) {
          if (this.loops) {
            this.frameTick = 0;
            this.frame = 0;
          } else {
            this.frame -= 1;
          }
        } else this.frameTick = 0;

      }

    }
    else if (this.kind == 11) {
      int ptr = (GameCanvas.iconSprites.animStart[this.animIndex] + this.frame) * 5;

      c = GameCanvas.iconSprites.frameData[ptr] & 0xFF;
      int id = c | (GameCanvas.iconSprites.frameData[(ptr + 4)] & 0xC0) << 2;

      int dx = 0;
      int dy = 0;
      if ((flip & 0x1) != 0)
        dx += GameCanvas.iconSprites.frameData[(ptr + 2)];
      else {
        dx -= GameCanvas.iconSprites.frameData[(ptr + 2)];
      }
      if ((flip & 0x2) != 0)
        dy += GameCanvas.iconSprites.frameData[(ptr + 3)];
      else {
        dy -= GameCanvas.iconSprites.frameData[(ptr + 3)];
      }

      GameCanvas.iconSprites.drawFrame(g, id, frameX - dx, frameY - dy, flip ^ GameCanvas.iconSprites.frameData[(ptr + 4)] & 0xF, dx, dy);

      ++this.frameTick;
      if ((this.frameTick >= (GameCanvas.iconSprites.frameData[(ptr + 1)] & 0xFF)) && (!GameCanvas.isSelectKey(GameCanvas.gameState[0])))
      {
        ++this.frame;
        if (this.frame >= GameCanvas.iconSprites.frameCount(this.animIndex)) {
          if (this.loops) {
            this.frameTick = 0;
            this.frame = 0;
          }
          else {
            this.frame -= 1;
          }
        }
        else this.frameTick = 0;
      }
    }
    else if (this.kind == 2) {
      int ptr = (Actor.sprites[this.spriteIndex].animStart[this.animIndex] + this.frame) * 5;

      c = Actor.sprites[this.spriteIndex].frameData[ptr] & 0xFF;
      int id = c | (Actor.sprites[this.spriteIndex].frameData[(ptr + 4)] & 0xC0) << 2;

      int dx = 0;
      int dy = 0;
      if ((flip & 0x1) != 0)
        dx += Actor.sprites[this.spriteIndex].frameData[(ptr + 2)];
      else {
        dx -= Actor.sprites[this.spriteIndex].frameData[(ptr + 2)];
      }
      if ((flip & 0x2) != 0)
        dy += Actor.sprites[this.spriteIndex].frameData[(ptr + 3)];
      else {
        dy -= Actor.sprites[this.spriteIndex].frameData[(ptr + 3)];
      }

      Actor.sprites[this.spriteIndex].drawFrame(g, id, frameX - dx, frameY - dy, flip ^ Actor.sprites[this.spriteIndex].frameData[(ptr + 4)] & 0xF, dx, dy);

      ++this.frameTick;
      if ((this.frameTick >= (Actor.sprites[this.spriteIndex].frameData[(ptr + 1)] & 0xFF)) && (!GameCanvas.isSelectKey(GameCanvas.gameState[0])))
      {
        ++this.frame;
        if (this.frame >= Actor.sprites[this.spriteIndex].frameCount(this.animIndex)) {
          if (this.loops) {
            this.frameTick = 0;
            this.frame = 0;
          }
          else {
            this.frame -= 1;
          }
        }
        else this.frameTick = 0;
      }
    }
    else
    {
      int ptr = (Actor.sprites[(this.spriteIndex + realGroup)].animStart[this.animIndex] + this.frame) * 5;

      c = Actor.sprites[(this.spriteIndex + realGroup)].frameData[ptr] & 0xFF;
      int id = c | (Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 4)] & 0xC0) << 2;

      int dx = 0;
      int dy = 0;
      if ((flip & 0x1) != 0)
        dx += Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 2)];
      else {
        dx -= Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 2)];
      }
      if ((flip & 0x2) != 0)
        dy += Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 3)];
      else {
        dy -= Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 3)];
      }

      Actor.sprites[(this.spriteIndex + realGroup)].drawFrame(g, id, frameX - dx, frameY - dy, flip ^ Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 4)] & 0xF, dx, dy);

      ++this.frameTick;
      if ((this.frameTick >= (Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 1)] & 0xFF)) && (!GameCanvas.isSelectKey(GameCanvas.gameState[0])))
      {
        ++this.frame;
        if (this.frame >= Actor.sprites[(this.spriteIndex + realGroup)].frameCount(this.animIndex)) {
          if (this.loops) {
            this.frameTick = 0;
            this.frame = 0;
          }
          else {
            this.frame -= 1;
          }
        }
        else this.frameTick = 0;
      }
    }
    return this.frame;
  }

  /**
   * True when a non-looping animation sits on its last frame and that frame's duration has
   * elapsed, or when the bank reports no frames; for example a 3-frame animation on frame 2 with
   * duration 4 finishes once frameTick reaches 4. Non-player actors take the group from stats[0].
   */
  private boolean animationFinished() {
    int realGroup = this.kind == 3 ? (int)GameCanvas.saveData[0] : this.stats[0];

    int ptr = (Actor.sprites[(this.spriteIndex + realGroup)].animStart[this.animIndex] + this.frame) * 5;

    int numFrames = Actor.sprites[(this.spriteIndex + realGroup)].frameCount(this.animIndex);
    if ((numFrames != 0) && ((this.loops) || (this.frame + 1 < numFrames) || (this.frameTick < (Actor.sprites[(this.spriteIndex + realGroup)].frameData[(ptr + 1)] & 0xFF))))
    {
      return false;
    }
    return true;
  }

  /**
   * Sets the shared player mode and its side effects. Modes 0 and 4 pick the idle animation and
   * mode 1 the walking one; 2 starts returnAnim once; 5 and 6 start the two parts of the sequence
   * on both the player and focusActor; 7 and 8 line the player up with focusActor and turn them
   * toward each other, so modes 5 to 8 need focusActor set.
   */
  final void setMode(int newMode)
  {
    if (newMode != prevMode) {
      prevMode = newMode;
    }
    mode = newMode;
    int anim = -1;

    switch (newMode) {
    case 0:
    case 4:
      // Idle animation: 8 when saveData[45] is at least 70, else 53 when saveData[35] is, else 1.
      if (GameCanvas.saveData[45] >= 70)
        anim = 8;
      else if (GameCanvas.saveData[35] >= 70)
        anim = 53;
      else {
        anim = 1;
      }
      stepX = 0; stepY = 0;
      this.loops = true;
      break;
    case 1:
      // Walking animation: 12 - 2 * facingY (12 or 10) when saveData[45] is at least 70, else 2 +
      // facingY.
      if (GameCanvas.saveData[45] >= 70)
        anim = 12 - (this.facingY << 1);
      else {
        anim = 2 + this.facingY;
      }
      this.loops = true;
      break;
    case 2:
      this.loops = false;
      Actor.player.setAnimation(returnAnim);
      break;
    case 5:
      pendingChase = false;
      pendingAttack = false;
      faceX(focusActor.posX);
      focusActor.faceX(this.posX);
      this.facingY = 1;
      // Puts focusActor into state 1 with substate 4, so its update counts down sightDelay and
      // then plays sightAnim.
      focusActor.stats[15] = 1;
      focusActor.stats[17] = 4;
      this.loops = false;
      setAnimation(idleAnim);
      break;
    case 6:
      pendingChase = false;
      pendingAttack = false;
      focusActor.stats[15] = 1;
      focusActor.stats[17] = 5;
      this.loops = false;
      setAnimation(attackAnim);
      break;
    case 7:
      this.facingY = 1;
      focusActor.facingY = 1;

      // demoMode skips the y alignment once and is cleared; the game is then ticked once in state
      // 5 before settling in state 1.
      if (GameCanvas.demoMode) {
        GameCanvas.demoMode = false;
      } else {
        this.posY = focusActor.posY;
      }
      faceX(focusActor.posX);
      focusActor.faceX(this.posX);
      setAnimation(1);
      focusActor.setAnimation(1);
      GameCanvas.setState(5);
      GameCanvas.tick();
      GameCanvas.setState(1);
      break;
    case 8:
      this.facingY = 1;
      focusActor.facingY = 1;
      this.posY = focusActor.posY;
      faceX(focusActor.posX);
      focusActor.faceX(this.posX);
      setAnimation(1);
      focusActor.setAnimation(1);
      GameCanvas.activateGroup(focusActor.actionId);
      break;
    default:
      break;
    }
    // Only walking keeps its step.
    if (newMode != 1) {
      stepX = 0;
      stepY = 0;
    }
    // The chosen animation is set last so it wins over any set above.
    if (anim != -1)
      setAnimation(anim);
  }

  /**
   * Applies the mode at once only from mode 0; otherwise it waits in pendingMode, which the end of
   * a mode 3 walk applies.
   */
  final void requestMode(int newMode)
  {
    if (mode == 0) {
      setMode(newMode);
      pendingMode = -1;
    }
    else {
      pendingMode = newMode;
    }
  }

  /**
   * Draws frame 0 of bank spriteIndex + group at x, y inside the same drawingNpc and colorRed
   * bracket that draw uses for kinds 3 and 4.
   */
  final void drawSprite(Graphics g, int ignored, int group, int x, int y)
  {
    int drawX = x;
    int drawY = y;

    GameCanvas.drawingNpc = true;
    GameCanvas.colorRed = this.stats;
    int clipArg = 0;
    int ankleArg = 0;
    int gc = 0;
    sprites[(this.spriteIndex + group)].drawFrame(g, 0, drawX, drawY, 0, 0, 0);
    GameCanvas.drawingNpc = false;
  }

  /**
   * True when the point lies in a box 10 pixels to each side of the player and up to 50 pixels
   * above its position; for a player at 1600, 3200 that is x 1440 to 1760 and y 2400 to 3200.
   * False when there is no player.
   */
  static boolean isInPlayerRange(int x, int y)
  {
    if (player == null)
      return false;
    int[] box = new int[4];
    box[0] = (player.posX - 160);
    box[1] = (player.posY - 800);
    box[2] = (player.posX + 160);
    box[3] = player.posY;
    if (isInsideBox(x, y, box)) {
      return true;
    }
    return false;
  }

  /**
   * Decides whether the player may stand at x, y. With allowObstacle false it also rescans the
   * actors to choose focusSerial, updates kind 4 characters' script selection, and refuses points
   * within 128 units of an active kind 4 character; with it true it checks characters, solid kind
   * 8 areas and static obstacles instead. Points that pass are finally checked against the map
   * edges.
   */
  static boolean findTarget(int x, int y, boolean allowObstacle)
  {
    int startTarget = focusSerial;
    boolean inTrigger = false;
    int closestDistance = 2147483647;
    if (!allowObstacle) {
      previousTarget = focusSerial;
      focusSerial = -1;
      // A later actor can replace the focus chosen by an earlier one: a containing area replaces
      // it outright, a character only when nearer to the player than the characters before it.
      for (int i = 0; i < GameCanvas.gameState[3]; i++) {
        Actor sprite = GameCanvas.sprites[i];
        if (sprite == null) continue;
        switch (sprite.kind) {
        default:
          break;
        case 5:
        case 8:
          // Only enabled key-activated areas (stats[0] 2) can be focused, and they are tested
          // against the point being checked, not the player's current position.
          if ((sprite.stats[0] != 2) || ((sprite.flags & 0x1000) == 0)) {
            break;
          }
          if (sprite.kind == 5) {
            int[] poly = new int[8];
            if (sprite.stats[1] == 64) {
              poly[0] = sprite.posX;
              poly[4] = (sprite.posX + ((sprite.stats[3] << 5) / 2 << 4) + ((sprite.stats[2] << 5) / 2 << 4));
              poly[3] = (sprite.posY - ((sprite.stats[3] << 5) / 4 << 4));
              poly[7] = (sprite.posY + ((sprite.stats[2] << 5) / 4 << 4));

              if ((x < poly[0]) || (x > poly[4]) || (y < poly[3]) || (y > poly[7])) {
                break;
              }

              poly[1] = sprite.posY;
              poly[2] = (sprite.posX + ((sprite.stats[3] << 5) / 2 << 4));
              poly[5] = (sprite.posY - ((sprite.stats[3] << 5) / 4 << 4) + ((sprite.stats[2] << 5) / 4 << 4));
              poly[6] = (sprite.posX + (sprite.stats[2] << 4 << 4));
            }
            else
            {
              poly[0] = sprite.posX;
              poly[4] = (sprite.posX + (((sprite.stats[1] % 8) + 1 << 5) / 2 << 4) + (((sprite.stats[1] / 8) + 1 << 5) / 2 << 4));
              poly[3] = (sprite.posY - (((sprite.stats[1] % 8) + 1 << 5) / 4 << 4));
              poly[7] = (sprite.posY + (((sprite.stats[1] / 8) + 1 << 5) / 4 << 4));

              if ((x < poly[0]) || (x > poly[4]) || (y < poly[3]) || (y > poly[7])) {
                break;
              }

              poly[1] = sprite.posY;
              poly[2] = (sprite.posX + (((sprite.stats[1] % 8) + 1 << 5) / 2 << 4));
              poly[5] = (sprite.posY - (((sprite.stats[1] % 8) + 1 << 5) / 4 << 4) + (((sprite.stats[1] / 8) + 1 << 5) / 4 << 4));
              poly[6] = (sprite.posX + (((sprite.stats[1] / 8) + 1 << 5) / 2 << 4));
            }

            if (isInsideConvex(x, y, poly)) {
              focusSerial = sprite.serial;
              // A kind 5 area with stats[13] non-zero also records its list position in
              // obstacleIndex.
              if (sprite.stats[13] != 0) {
                obstacleIndex = i;
              }
            }
          } else if ((sprite.kind == 8) && 
            (isInsideBox(x, y, sprite.bounds))) {
            focusSerial = sprite.serial;
          }

          break;
        case 1:
        case 2:
        case 4:
          // Characters are tested against the player's current position, not x, y; kind 4 uses a
          // fixed box of 22 by 13 pixels to each side.
          if (sprite.range <= 0) {
            break;
          }

          int[] box = new int[4];
          if ((sprite.range != 0) && (sprite.kind == 4)) {
            box[0] = (sprite.posX - 352);
            box[1] = (sprite.posY - 208);
            box[2] = (sprite.posX + 352);
            box[3] = (sprite.posY + 208);
          } else {
            box[0] = (sprite.posX - (sprite.range << 4));
            box[1] = (sprite.posY - (sprite.range << 4));
            box[2] = (sprite.posX + (sprite.range << 4));
            box[3] = (sprite.posY + (sprite.range << 4));
          }
          if ((isInsideBox(Actor.player.posX, Actor.player.posY, box)) && (GameCanvas.distanceSquared(Actor.player.posX, Actor.player.posY, sprite.posX, sprite.posY) < closestDistance))
          {
            closestDistance = GameCanvas.distanceSquared(Actor.player.posX, Actor.player.posY, sprite.posX, sprite.posY);
            focusSerial = sprite.serial;
          }

          // The player's bounds are reused as a 128-unit box around each active kind 4 character
          // until one contains the point; that box stays in player.bounds for update's sliding.
          if (sprite.kind == 4) {
            if ((!inTrigger) && (!sprite.inactive)) {
              Actor.player.bounds[0] = (sprite.posX - 128);
              Actor.player.bounds[1] = (sprite.posY - 128);
              Actor.player.bounds[2] = (sprite.posX + 128);
              Actor.player.bounds[3] = (sprite.posY + 128);
              if (isInsideBox(x, y, Actor.player.bounds)) {
                inTrigger = true;
              }
            }
            int dist = GameCanvas.distanceSquared(Actor.player.posX, Actor.player.posY, sprite.posX, sprite.posY);

            // Record byte 19 of the character's level slot (values 1 to 3) and the save byte at
            // 150 + slot * 19 + 14 choose one of four script entries per value for the bands 0-24,
            // 25-39, 55-75 and 76-100; for example value 2 with 60 gives entry 33. Any other case
            // uses entry 2.
            boolean greenKey = GameCanvas.levelData[(sprite.stats[12] * 201 + 19)] == 1;
            boolean blueKey = GameCanvas.levelData[(sprite.stats[12] * 201 + 19)] == 2;
            boolean redKey = GameCanvas.levelData[(sprite.stats[12] * 201 + 19)] == 3;

            byte hp = GameCanvas.saveData[(150 + sprite.stats[12] * 19 + 14)];

            byte activateFlag = GameCanvas.saveData[(150 + sprite.stats[12] * 19)];
            if ((dist < 51200) && (sprite.stats[31] > 7)) {
              if (greenKey) {
                if ((hp >= 0) && (hp <= 24))
                  sprite.stats[24] = 27; else {
                  if ((hp >= 25) && (hp <= 39)) {
                    sprite.stats[24] = 28; } else {
                    if ((hp >= 55) && (hp <= 75)) {
                      sprite.stats[24] = 29; } else {
                      if ((hp >= 76) && (hp <= 100)) {
                        sprite.stats[24] = 30;
                      }
                      else
                        sprite.stats[24] = 2;
                    }
                  }
                }
              }
              else if (blueKey) {
                if ((hp >= 0) && (hp <= 24))
                  sprite.stats[24] = 31; else
                  if ((hp >= 25) && (hp <= 39)) {
                    sprite.stats[24] = 32; } else {
                    if ((hp >= 55) && (hp <= 75)) {
                      sprite.stats[24] = 33; } else {
                      if ((hp >= 76) && (hp <= 100)) {
                        sprite.stats[24] = 34;
                      }
                      else
                        sprite.stats[24] = 2;
                    }
                  }
              }
              else if (redKey) {
                if ((hp >= 0) && (hp <= 24))
                  sprite.stats[24] = 35; else {
                  if ((hp >= 25) && (hp <= 39)) {
                    sprite.stats[24] = 36; } else {
                    if ((hp >= 55) && (hp <= 75)) {
                      sprite.stats[24] = 37; } else {
                      if ((hp >= 76) && (hp <= 100))
                        sprite.stats[24] = 38;
                      else {
                        sprite.stats[24] = 2;
                      }
                    }
                  }
                }
              }
              else sprite.stats[24] = 2;

            }
            else
            {
              sprite.stats[24] = 2;
            }
            // Overrides in order: near with stats[31] above 1 and a negative save byte gives 46;
            // being focused while on entry 2 or while alerted gives 1; a partner request in
            // stats[33] with entry 2 gives 1.
            if ((dist < 7200) && (sprite.stats[31] > 1) && (activateFlag < 0))
            {
              sprite.stats[24] = 46;
            }if ((focusSerial == sprite.serial) && ((sprite.stats[24] == 2) || (alerted)))
            {
              sprite.stats[24] = 1;
            }if ((sprite.stats[33] == 1) && (sprite.stats[24] == 2))
            {
              sprite.stats[24] = 1;
            }if (sprite.stats[24] != 2)
            {
              // A non-default entry starts state 8 from cursor 0 unless it is already running or
              // stats[28] is 2, 3 or 4; break here leaves only the switch, so the scan goes on.
              if ((sprite.stats[15] == 8) || (sprite.stats[28] == 3) || (sprite.stats[28] == 4) || (sprite.stats[28] == 2))
              {
                break;
              }
              sprite.stats[25] = 0;
              sprite.stats[15] = 8;
              sprite.stats[28] = 2;
              // The partner named in stats[32] (127 means none) is asked to join through its
              // stats[33], unless this character was itself asked.
              if ((sprite.stats[32] != 127) && (sprite.stats[33] == 0)) {
                Actor other = GameCanvas.findSprite(sprite.stats[32]);
                other.stats[33] = 1;
              }
            }
            else
            {
              // The default entry starts state 7 unless already there, blocked by stats[28], or
              // turned into 1 above; the partner's request is withdrawn.
              if ((sprite.stats[15] == 7) || (sprite.stats[28] == 3) || (sprite.stats[28] == 1) || (sprite.stats[28] == 2) || (sprite.stats[24] == 1))
              {
                break;
              }
              sprite.stats[15] = 7;
              sprite.stats[28] = 1;
              if (sprite.stats[32] != 127) {
                Actor other = GameCanvas.findSprite(sprite.stats[32]);
                other.stats[33] = 0;
              }
              break;
            }
          }
          break;
        }
      }
      // Below level 2 in free play, finding a focus stops the player on an idle animation and
      // accepts the point at once; a kind 4 focus sets level bit 2 so this happens once, for
      // example level 1 becomes 3, while kinds 1, 2 and 5 at level 0 set flag 0.
      if ((GameCanvas.level < 2) && 
        (focusSerial >= 0) && (GameCanvas.gameState[0] == 0)) {
        Actor found = null;
        int index = -1;

        if ((index = GameCanvas.indexOfUnitType(focusSerial)) > -1)
          found = GameCanvas.sprites[index];
        player.loops = true;
        player.setAnimation(0 + player.facingY);
        if (found.kind == 4) {
          stepX = 0; stepY = 0;

          GameCanvas.level |= 2;
        }
        else if (((found.kind == 2) || (found.kind == 1) || (found.kind == 5)) && (GameCanvas.level == 0)) {
          stepX = 0; stepY = 0;
          GameCanvas.setFlag(0);
        }return true;
      }

      Actor searchActor;
      // When the focus changed to a kind 4 character, its save byte at 150 + slot * 19 is copied
      // to gameState[30].
      if ((startTarget != focusSerial) && (focusSerial > 0) && 
        ((searchActor = GameCanvas.sprites[GameCanvas.indexOfUnitType(focusSerial)]).kind == 4)) {
        GameCanvas.gameState[30] = GameCanvas.saveData[(150 + searchActor.stats[12] * 19)];
      }
    }
    // Points near an active kind 4 character are refused even when no focus was found.
    if (inTrigger) {
      return false;
    }if (allowObstacle) {
      for (int i = 0; i < GameCanvas.gameState[3]; i++) {
        Actor other;
        if ((other = GameCanvas.sprites[i]) == null)
          continue;
        // Refuses points within 128 units of an active kind 4 character, any point while the
        // player stands in an enabled solid kind 8 area, and points inside a static obstacle.
        if ((other.kind == 4) && (!other.inactive)) {
          Actor.player.bounds[0] = (other.posX - 128);
          Actor.player.bounds[1] = (other.posY - 128);
          Actor.player.bounds[2] = (other.posX + 128);
          Actor.player.bounds[3] = (other.posY + 128);
          if (isInsideBox(x, y, Actor.player.bounds)) {
            return false;
          }
        } else if ((other.kind == 8) && (other.stats[0] == 0) && ((other.flags & 0x1000) != 0) && (allowObstacle) && 
          (isInsideBox(Actor.player.posX, Actor.player.posY, other.bounds))) {
          return false;
        }
      }
      if (hitsObstacle(x, y)) {
        return false;
      }
    }
    // Map edges: x from 0 up to below mapWidth pixels, y from 0 up to below cameraY2 pixels, both
    // converted to fixed-point.
    if (x < 0) return false;
    if (y < 0) return false;
    if (x >= GameCanvas.mapWidth << 4) return false;
    if (y >= GameCanvas.cameraY2 << 4) {
      return false;
    }
    return true;
  }

  /**
   * Carries out the action queued in stats[20] with argument stats[21]: 1 activates a group, 2 and
   * 3 load it, 4 and 5 apply the records named by a 6-byte row of entryTable or altEntryTable
   * (big-endian offset, then length), and 6 returns to the script state in stats[16] and advances
   * its cursor. Known actions clear stats[20]; other values leave it.
   */
  private void runScript()
  {
    switch (this.stats[20]) {
    case 1:
      GameCanvas.activateGroup(this.stats[21]);
      break;
    case 2:
      GameCanvas.loadGroup(this.stats[21], false);
      break;
    case 3:
      GameCanvas.loadGroup(this.stats[21], true);
      break;
    case 4:
      GameCanvas.applyRecords((GameCanvas.entryTable[(this.stats[21] * 6)] & 0xFF) << 8 | GameCanvas.entryTable[(this.stats[21] * 6 + 1)] & 0xFF, (GameCanvas.entryTable[(this.stats[21] * 6 + 2)] & 0xFF) << 8 | GameCanvas.entryTable[(this.stats[21] * 6 + 2 + 1)] & 0xFF, GameCanvas.entryTable, GameCanvas.entryBase);

      break;
    case 5:
      GameCanvas.applyRecords((GameCanvas.altEntryTable[(this.stats[21] * 6)] & 0xFF) << 8 | GameCanvas.altEntryTable[(this.stats[21] * 6 + 1)] & 0xFF, (GameCanvas.altEntryTable[(this.stats[21] * 6 + 2)] & 0xFF) << 8 | GameCanvas.altEntryTable[(this.stats[21] * 6 + 2 + 1)] & 0xFF, GameCanvas.altEntryTable, GameCanvas.altEntryBase);

      break;
    case 6:
      this.stats[15] = this.stats[16];

      if (this.stats[16] == 8)
        this.stats[25] += 1;
      else if (this.stats[16] == 7) {
        this.stats[27] += 1;
      }
      break;
    default: return;
    }
    this.stats[20] = 0;
  }

  /**
   * A strict bounding-box test on the left, top and bottom corners comes first, then the exact
   * convex test.
   */
  private static boolean hitsObstacle(int x, int y) {
    for (int i = 0; i < obstacleCount; i++) {
      int[] poly = obstacles[i];
      if ((x > poly[0]) && (x < poly[4]) && (y > poly[3]) && (y < poly[7]) && 
        (isInsideConvex(x, y, poly))) {
        return true;
      }
    }
    return false;
  }

  /**
   * When the player stands inside a static obstacle, it goes back to homeX, homeY and tries
   * 4-pixel sidesteps chosen by the signs of stepX and stepY, keeping the first that passes the
   * obstacle-aware findTarget; if none passes it stays at home. For example a move down and to the
   * right tries home plus -64, +32.
   */
  public static void pushPlayerOut() {
    if (hitsObstacle(Actor.player.posX, Actor.player.posY)) {
      Actor.player.posX = Actor.player.homeX;
      Actor.player.posY = Actor.player.homeY;

      if ((stepX != 0) && (stepY != 0)) {
        if ((stepX > 0) && (stepY > 0)) {
          Actor.player.posX -= 64; Actor.player.posY += 32;
        } else if ((stepX < 0) && (stepY > 0)) {
          Actor.player.posX += 64; Actor.player.posY += 32;
        } else if ((stepX > 0) && (stepY < 0)) {
          Actor.player.posX -= 64; Actor.player.posY -= 32;
        } else if ((stepX < 0) && (stepY < 0)) {
          Actor.player.posX += 64; Actor.player.posY -= 32;

        }

        if (findTarget(Actor.player.posX, Actor.player.posY, true))
        {
          return;
        }

      } else if (stepY > 0) {
        // Vertical moves keep their y direction and try 64 units right, then left; horizontal
        // moves keep their x direction and try 32 units down, then up. A zero step falls to the
        // last branch.
        Actor.player.posY = (Actor.player.homeY + 32); Actor.player.posX = (Actor.player.homeX + 64);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return;
        Actor.player.posX = (Actor.player.homeX - 64);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return; 
      }
      else if (stepY < 0) {
        Actor.player.posY = (Actor.player.homeY - 32); Actor.player.posX = (Actor.player.homeX + 64);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return;
        Actor.player.posX = (Actor.player.homeX - 64);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return; 
      }
      else if (stepX > 0) {
        Actor.player.posX = (Actor.player.homeX + 64); Actor.player.posY = (Actor.player.homeY + 32);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return;
        Actor.player.posY = (Actor.player.homeY - 32);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return; 
      }
      else {
        Actor.player.posX = (Actor.player.homeX - 64); Actor.player.posY = (Actor.player.homeY + 32);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return;
        Actor.player.posY = (Actor.player.homeY - 32);
        if (findTarget(Actor.player.posX, Actor.player.posY, true)) return;
      }

      Actor.player.posX = Actor.player.homeX;
      Actor.player.posY = Actor.player.homeY;
    }
  }
  /**
   * Fires a trigger once per stay: the 0x4000 latch blocks repeats until the player leaves, and
   * 0x2000 makes the trigger disable itself. stats[0] chooses the effect: 0 is a solid area that
   * puts the player back at home, 1 runs its command at once, 2 waits for the interaction key in
   * update.
   */
  private void stepMovement() {
    if ((this.flags & 0x4000) != 0)
      return;
    this.flags |= 0x4000;
    if ((this.flags & 0x2000) != 0) {
      this.flags &= -4097;
    }
    switch (this.stats[0]) {
    case 0:
      // A solid area clears its latch so it pushes back on every tick.
      this.flags &= -16385;

      int skip = 0;
      Actor.player.posX = Actor.player.homeX;
      Actor.player.posY = Actor.player.homeY;
      // A solid kind 8 area slides the player along its rectangle as update does around
      // characters, reverting when the slide also fails.
      if (this.kind == 8) {
        if ((stepX != 0) && (stepY != 0)) {
          if (findTarget(Actor.player.posX + stepX, Actor.player.posY, true)) {
            Actor.player.posX += stepX;
          } else if (findTarget(Actor.player.posX, Actor.player.posY + stepY, true)) {
            Actor.player.posY += stepY;
          }
        } else if (stepY != 0) {
          if (Math.abs(this.bounds[0] - Actor.player.posX) < Math.abs(this.bounds[2] - Actor.player.posX))
            Actor.player.posX -= 64;
          else
            Actor.player.posX += 64;
        } else if (stepX != 0) {
          if (Math.abs(this.bounds[1] - Actor.player.posY) < Math.abs(this.bounds[3] - Actor.player.posY))
            Actor.player.posY -= 32;
          else {
            Actor.player.posY += 32;
          }
        }
        if (!findTarget(Actor.player.posX, Actor.player.posY, true)) {
          Actor.player.posX = Actor.player.homeX;
          Actor.player.posY = Actor.player.homeY;
          return;
        }
      }
      return;
    case 1:
    case 2:
      int proceed = 1;
      // Key-activated areas only release the latch and count ticksIdle here.
      if (this.stats[0] == 2) {
        proceed = 0;

        this.flags &= -16385;
        ticksIdle += 1;
      }

      if (proceed == 1) {
        // Same field layout as the interaction key: kind 8 from stats[4], kind 5 one place later.
        if (this.kind == 8) {
          if (this.stats[4] <= 0) {
            GameCanvas.runCommand(this.stats[5], this.stats[6], this.stats[7], this.stats[8], -1);
          }
          else {
            GameCanvas.updateEntry(this.stats[4], this.stats[5], this.stats[6], this.stats[7]); }
        }
        else {
          if (this.stats[5] <= 0) {
            GameCanvas.runCommand(this.stats[6], this.stats[7], this.stats[8], this.stats[9], -1);
          }
          else
            GameCanvas.updateEntry(this.stats[5], this.stats[6], this.stats[7], this.stats[8]);
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Returns a pixel box from the sprite bank: a point box when frameTick is not negative,
   * animation bounds when an animation is set, else frame bounds; positions are shifted up by 4
   * more bits for the call and the box back down by 4. Actors without a bank get a fresh box of
   * zeros.
   */
  final int[] getBounds()
  {
    int[] box = new int[4];
    if (this.spriteIndex != -1) {
      if (this.frameTick >= 0)
        Sprite.pointBounds(box, this.posX << 4, this.posY << 4);
      else if (this.animIndex >= 0)
        sprites[this.spriteIndex].animBounds(box, this.animIndex, this.posX << 4, this.posY << 4);
      else if (this.frame >= 0) {
        sprites[this.spriteIndex].frameBounds(box, this.frame, this.posX << 4, this.posY << 4, this.flags, 0, 0);
      }

      box[0] >>= 4; box[1] >>= 4; box[2] >>= 4; box[3] >>= 4;
    }
    return box;
  }

  // point lies on the inner side of every edge of the polygon
  private static boolean isInsideConvex(int x, int y, int[] poly) {
    // Each edge to the next vertex (wrapping by modulo) gives a cross product, and a negative one
    // means the point is on the outer side. Points on an edge count as inside, and the vertex
    // order decides which side is inner.
    for (int i = 0; i < poly.length; i += 2) {
      int x1 = poly[i]; int y1 = poly[(i + 1)];
      if ((y - y1) * (poly[((i + 2) % poly.length)] - x1) - (poly[((i + 3) % poly.length)] - y1) * (x - x1) < 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * 16-bit values stored unsigned: 40000 becomes 40000 - 65536 = -25536; values below 32768 are
   * unchanged.
   */
  private static int toSignedShort(int shortIn) {
    if (shortIn >= 32768) shortIn -= 65536;
    return shortIn;
  }

  /**
   * facingX becomes 1 when the target has smaller x and 0 when larger; equal x keeps the facing.
   */
  final void faceX(int tx)
  {
    if (tx < this.posX)
      this.facingX = 1;
    else if (tx > this.posX)
      this.facingX = 0;
  }

  /**
   * Compares against a point 720 units (45 pixels) above the actor; kind 4 characters also switch
   * to the idle animation for the new facing.
   */
  final void faceY(int ty)
  {
    if (ty > this.posY - 720)
      this.facingY = 1;
    else if (ty < this.posY - 720)
      this.facingY = 0;
    if (this.kind == 4) {
      setAnimation(0 + this.facingY);
    }
  }

  /**
   * Moves at most 6 pixels per axis per call and snaps the position to whole pixels; for example
   * posX 1000 toward 2000 gives a pixel delta of 62, clamped to 6, so posX becomes (62 + 6) << 4 =
   * 1088. Facing follows the delta's signs, and the walking animation 2 + facingY is set.
   */
  private void moveToward(int tx, int ty) {
    int dx = tx - this.posX >> 4;
    int dy = ty - this.posY >> 4;

    if (Math.abs(dx) > 6) {
      dx /= Math.abs(dx);
      dx *= 6;
    }
    if (Math.abs(dy) > 6) {
      dy /= Math.abs(dy);
      dy *= 6;
    }

    if (dx > 0)
      this.facingX = 0;
    else if (dx < 0) {
      this.facingX = 1;
    }
    if (dy > 0)
      this.facingY = 1;
    else if (dy < 0) {
      this.facingY = 0;
    }

    int nx = (this.posX >> 4) + dx << 4;
    int ny = (this.posY >> 4) + dy << 4;

    this.posX = nx;
    this.posY = ny;
    setAnimation(2 + this.facingY);
  }

  /**
   * Overlap test with the second rectangle's left and top taken as 0: true unless the first starts
   * at or beyond otherRight or otherBottom, or ends left of or above 0.
   */
  static boolean isInsideViewport(int x, int y, int right, int bottom, int otherX, int otherY, int otherRight, int otherBottom)
  {
    if (x >= otherRight) return false;
    if (right < 0) return false;
    if (y >= otherBottom) return false;
    if (bottom < 0) return false;

    return true;
  }

  /**
   * Inclusive on all four edges; bounds is {left, top, right, bottom}.
   */
  static boolean isInsideBox(int x, int y, int[] bounds) {
    if (x < bounds[0]) return false;
    if (x > bounds[2]) return false;
    if (y < bounds[1]) return false;
    if (y > bounds[3]) return false;

    return true;
  }

  /**
   * True within 64 units (4 pixels) of the point on both axes.
   */
  private boolean isNear(int x, int y, int range) {
    if (Math.abs(this.posX - x) > 64) return false;
    if (Math.abs(this.posY - y) > 64) return false;

    return true;
  }

  /**
   * Applies a script command. For kinds 5 and 8, 10 clears the latch and fires now, 11 enables and
   * re-arms, 12 disables; other commands fall through to the shared ones. Command 24 turns the
   * actor into kind 0, which update and draw ignore.
   */
  final void handleCommand(int cmd, int arg1, int arg2)
  {
    switch (this.kind) {
    case 5:
    case 8:
      switch (cmd) {
      case 10:
        this.flags &= -16385;
        stepMovement();
        return;
      case 11:
        this.flags |= 4096;
        this.flags &= -16385;
        return;
      case 12:
        this.flags &= -4097;
        return;
      }
    }

    switch (cmd) {
    case 131:
      this.facingX = arg1;
      this.facingY = arg2;
      return;
    case 24:
      this.kind = 0;
      return;
    case 22:
      this.paused = true;
      return;
    case 23:
      this.paused = false;
      return;
    case 20:
      this.inactive = false;
      return;
    case 21:
      this.inactive = true;
      return;
    case 25:
      this.alignment = (byte)arg1;
    }
  }
}
