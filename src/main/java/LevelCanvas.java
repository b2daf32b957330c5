/*
 * Runs the levels of a side-scrolling platform game on a 128x128 canvas. It loads sprites, tone
 * sounds, scrolling messages and a level file into a collision grid plus a Vector of int[] sprite
 * records, then steps physics and animation once per frame in run(). Each frame runs
 * findCollisions, then updateSprites, then updatePlayer, and then copies levelSprites into
 * drawList under a lock, so gPaint always draws a stable list. Positions and speeds are fixed
 * point with 8 fractional bits, and tiles are 16 pixels, so shifting a position right by 12 gives
 * a tile index. The key handlers only record codes, which updatePlayer or the run() menus consume
 * and clear.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game loop lives in run(), while keyPressed, keyReleased and gPaint are entered from outside
 * it, which is why drawList is only read or filled inside synchronized blocks.
 */
class LevelCanvas extends SpriteCanvas implements Runnable
  {
  /**
   * Receives showMainMenu when play ends or is exited, and unlockLevels when the key sequence in
   * keyPressed completes.
   */
  private SpyGirl owner;

  static final int VIEW_WIDTH=128;
  static final int VIEW_HEIGHT=128;

  /**
   * Latest pressed key code, cleared to 0 once per frame by updatePlayer or by the pause and
   * message handling in run(). A second press within one frame overwrites the first.
   */
  private int pendingKey;
  private int releasedKey;
  /**
   * View centre in fixed point (64 pixels become 16384), used as the centre of the transition
   * disc.
   */
  private int centerX;
  private int centerY;
  private int viewWidth;
  private int viewHeight;
  /**
   * Player horizontal speed in 1/256 pixel per frame, so 1024 is 4 pixels per frame.
   */
  private int velX;
  /**
   * Acceleration added to velX each frame while a direction key is held: +runAccel, -runAccel, or
   * 0 once that direction's key is released.
   */
  private int runSpeed;
  private int velY;
  /**
   * Set by hideNotify or by key codes -6/-7, after which run() shows the CONTINUE/EXIT menu until
   * one of those keys is pressed again.
   */
  boolean paused;
  private boolean blink=false;
  /**
   * 0 selects CONTINUE and 1 selects EXIT in the pause menu.
   */
  private byte menuIndex=0;
  /**
   * When true, gameplay stops, the camera drifts across the map and any key returns to the menu.
   * It is set when the last life is lost, after the ending message scrolls away, and on a fresh
   * load whenever GameData.loading is set.
   */
  private boolean finished;
  private int lives;
  /**
   * Collectibles still on the level. When it reaches 0, the exit door switches to STATE_STAND, the
   * only state in which touching it loads the next level.
   */
  private int itemsLeft;
  private int score;
  /**
   * Index into levelFiles. A respawn (level -1) leaves it unchanged, so the same file is read
   * again.
   */
  private int levelIndex;

  private static final int MAX_RUN_SPEED=1024;
  private static final int MAX_FALL_SPEED=1024;
  /**
   * Speed removed from velX each frame when no direction is held and the player is standing or
   * falling: 1024 drops to 384, then to 0.
   */
  static int friction=640;
  /**
   * From rest with a direction held, velX goes 384, 768, then is capped at 1024, so top speed is
   * reached on the third frame.
   */
  static int runAccel=384;
  /**
   * With gravity applied before each move, a short jump moves the player up by 2432, 2048 … 128
   * units, about 35 pixels in 7 frames; the long spring jump rises about 212 pixels when nothing
   * above stops it.
   */
  private static final int JUMP_SPEED_SHORT=2816;
  private static final int JUMP_SPEED_LONG=6656;
  private static final int GRAVITY=384;
  private static final byte STATE_STAND=1;
  private static final byte STATE_WALK_LEFT=2;
  private static final byte STATE_WALK_RIGHT=3;
  private static final byte STATE_DEAD=4;
  /**
   * Top-left corner of the view in world fixed point; screen pixels are (world - camera) >> 8.
   */
  private int cameraX;
  private int cameraY;
  private static final int CAMERA_MARGIN_X=10*1024;
  private static final int CAMERA_MARGIN_Y=10*1024;
  private static final int CAMERA_MARGIN_SMALL=10*256;
  /**
   * Collision grid with one byte per map cell, indexed x + y*mapWidth: 0 empty, 1 floor, 4 floor
   * with a higher surface, 2 wall, 3 deadly. It is built from the level file's object list, not
   * from the drawn map.
   */
  private byte[] tiles;
  /**
   * Each element is an int[15]: [0] TYPE_*, [1],[2] position, [3] frame, [4] animation state, [5]
   * step in its sequence, [6] signed path speed, [7],[8] path start, [9],[10] path end, [11]
   * platform surface offset, [12] crumble counter or -1, [13] path progress (also written by the
   * platform crumble steps), [14] x moved this frame.
   */
  Vector levelSprites=new Vector();
  /**
   * Non-platform sprites overlapping the player this frame, rebuilt by findCollisions and consumed
   * by updatePlayer.
   */
  Vector hits=new Vector();
  /**
   * Moving platforms under the player's feet this frame; updatePlayer rides them and updateSprites
   * uses membership to start a crumble.
   */
  Vector wallHits=new Vector();
  /**
   * Snapshot of levelSprites for gPaint. copyInto needs at least as many slots as there are
   * sprites, so a level can hold no more than 100 sprite records.
   */
  Object[] drawList=new Object[100];
  int drawCount=0;
  private Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
  private Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  private int boldFontHeight;
  private int smallFontHeight;
  /**
   * Uses the same layout as a levelSprites record. [0] stays 0, which selects the player rows of
   * animTable, and [1] to [5] are used.
   */
  int[] player=new int[10];
  /**
   * The exit door record, set while a level loads. findCollisions reads it on every frame, so each
   * level file needs a type 12 object.
   */
  int[] goal;
  /**
   * Frame drawn in the status bar: 9 or 8 when the target lies mostly right or left, 11 or 10 when
   * it lies mostly below or above.
   */
  int hintDir;
  /**
   * Respawn point. It is set from the start object on a fresh load and moved by checkpoints;
   * respawns skip the start object, so a checkpoint position survives.
   */
  int spawnX;
  int spawnY;
  /**
   * 0 means enemies are deadly. A shield sets it to 31, where it stays until the first enemy touch
   * drops it to 30; then updatePlayer counts down one per frame, and touches while it is 1 to 30
   * are ignored.
   */
  int invulnTimer;
  /**
   * Set only for the ending message. When that message has finished scrolling, run() sets
   * finished.
   */
  private boolean levelEnding;
  /**
   * Frames left on the scrolling text screen. While it is above 0, gameplay is frozen and gPaint
   * draws only the text.
   */
  private int messageHeight=0;
  private int messageY=0;
  private String[][] messages;
  private String[] levelFiles;
  /**
   * Radius in pixels of the black disc drawn over the view centre during the respawn and
   * level-start transitions.
   */
  private int transitionRadius;
  /**
   * Frames left for the flashing "DOOR OPENED" box.
   */
  private int messageTimer;
  private int blinkCounter;
  Image background;
  private Sound sndScore;
  private Sound sndBonus;
  private Sound sndCheckpoint;
  private Sound sndEndLevel;
  private Sound sndExtraLife;
  private Sound sndFinish;
  private Sound sndDeath;
  private Sound sndStart;
  private Sound sndHit;
  private Sound sndJump;
  static final int SPRITE_KIND_0=0;
  static final int SPRITE_KIND_1=1;
  static final int SPRITE_KIND_2=2;
  static final int SPRITE_KIND_3=3;
  static final int SPRITE_KIND_4=4;
  static final int SPRITE_KIND_5=5;
  static final int SPRITE_KIND_6=6;
  static final int SPRITE_KIND_7=7;
  static final int SPRITE_KIND_8=8;
  static final int SPRITE_KIND_9=9;
  static final int SPRITE_KIND_10=10;
  static final int SPRITE_KIND_11=11;
  static final int SPRITE_KIND_12=12;
  static final int SPRITE_KIND_13=13;
  static final int SPRITE_KIND_14=14;
  static final int TYPE_PLATFORM=1; // moving platform
  static final int TYPE_STUNNABLE_ENEMY=2; // enemy
  static final int TYPE_SQUISHABLE_ENEMY=3; // enemy worth 20
  static final int TYPE_CHECKPOINT=4; // checkpoint
  static final int TYPE_EXTRA_LIFE=5; // extra life
  static final int TYPE_SPRING=6; // trampoline
  static final int TYPE_SHIELD=7; // invulnerability
  static final int TYPE_COLLECTIBLE=8; // collectible
  static final int TYPE_EXIT_DOOR=9; // exit door
  static final int TYPE_IMMORTAL_ENEMY=10; // bouncing enemy
  static final int DIR_0=0;
  static final int DIR_1=1;
  static final int DIR_2=2;
  static final int DIR_3=3;
  static final int DIR_4=4;
  static final int DIR_5=5;
  // frame sequences per sprite type and animation state;
  // the last entry of a sequence is the state that follows it
  int[][][] animTable=new int[][][]{
  // player
  new int[][]{
  new int[]{ -1, 0 }, // facing left
  new int[]{ 1, 1 }, // facing right
  new int[]{ -1, -2, 2 }, // walk left
  new int[]{ 1, 2, 3 } // walk right
  },
  // moving platform
  new int[][]{
  new int[]{ 3, 0 }
  },
  // enemy
  new int[][]{
  new int[]{ 4, 0 },
  new int[]{ -4, 1 },
  new int[]{ 4, 5, 2 },
  new int[]{-4, -5,3 },
  new int[]{ 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 6,6, -6,-6, 0 }, // stunned, then walks again
  new int[]{ }
  },
  // enemy worth 20
  new int[][]{
  new int[]{ 17, 0 },
  new int[]{ -17, 1 },
  new int[]{ 17, 18, 2 },
  new int[]{ -17, -18, 3 },
  new int[]{ 6, 6, 0,0, 6,6,0,0, 6,6,0,0, 5 }, // vanish
  new int[]{ 0, 5 }
  },
  // checkpoint
  new int[][]{
  new int[]{ 21, 0 },
  },
  // extra life
  new int[][]{
  new int[]{ 13, 0 }
  },
  // trampoline
  new int[][]{
  new int[]{ 14, 0 }
  },
  // invulnerability
  new int[][]{
  new int[]{ 15, 0 }
  },
  // collectible
  new int[][]{
  new int[]{ 16, 0 }
  },
  // exit door
  new int[][]{
  new int[]{ 7,0 },
  new int[]{ 7,0, 1 }
  },
  // bouncing enemy
  new int[][]{
  new int[]{ 19, 0 },
  new int[]{ -19, 1 },
  new int[]{ 19, 20, 2 },
  new int[]{ -19, -20, 3 }
  }};
  /**
   * Position in the unlock key sequence. 0 restarts matching, and -1 means the sequence is
   * complete, which run() treats like a key press on the finished and attract screens.
   */
  int cheatIndex;
  byte[] scratch;
  /**
   * Guards loadResources so the sprites, sounds and messages are read only once per canvas.
   */
  private boolean loaded=false;
  int messageIndex;

  /**
   * Width and height pairs for the shield bubble, read two at a time and wrapped after the 22nd
   * value.
   */
  int[] pulseSizes=new int[]{ 25,30, 26,29, 27,28, 28,27, 29,26, 30,25, 29,26, 28,27, 27,28, 26,29, 25,30 };
  int pulseIndex=0;
  /**
   * Whether the player stood on a floor tile or platform after the last updatePlayer; the old
   * value is kept there to detect the frame of landing.
   */
  boolean onGround;
  /**
   * Holds the previous frame's falling result, so a stomp still counts on the frame after the
   * descent ends.
   */
  boolean falling;
  int hitX1;
  int hitY1;
  int hitX2;
  int hitY2;

  /**
   * On the finished or attract screens, each key is first matched against a fixed five-code
   * sequence. A match advances the index and is swallowed. A mismatch resets the index and passes
   * the key on as an ordinary press. Completing the sequence unlocks levels and leaves cheatIndex
   * at -1.
   */
  public final void keyPressed(int keyCode)
    {
    if((finished || background!=null) && cheatIndex>=0)
      {
      int[] unlockKeys=new int[]{ 49,53,52,55,54 };
      if(unlockKeys[cheatIndex++]==keyCode)
        {
        if(cheatIndex==unlockKeys.length)
          {
          owner.unlockLevels();
          cheatIndex=-1;
          }
        return;
        }
      cheatIndex=0;
      }
    pendingKey=keyCode;
    }

  public final void keyReleased(int keyCode)
    {
    releasedKey=keyCode;
    }

  /**
   * Pausing here makes run() open the pause menu once the canvas is hidden and the loop continues.
   */
  public final void hideNotify()
    {
    paused=true;
    }

  public LevelCanvas(SpyGirl owner)
    {
    this.owner=owner;
    }

  /**
   * loaded is set before anything is read, so an exception part-way silently leaves the rest of
   * the sprites, sounds or messages unloaded, and the load is not tried again.
   */
  void loadResources()
    {
    if(loaded)return;
    loaded=true;

    // Clearing background also ends the attract-screen paths in gPaint and run(), which test it
    // for null.
    background=null;
    System.gc();
    boldFontHeight=boldFont.getHeight();
    smallFontHeight=smallFont.getHeight();
    levelFiles=new String[10];
    levelFiles[0]="platform.bin";
    int level;
    // Slots 0 to 7 are filled. loadLevel(8) returns after showing the ending message, before it
    // reaches the file lookup.
    for(level=1;level<8;level++)levelFiles[level]="l"+(level+1)+".bin";

    try
      {
      // View size in fixed point: 128 pixels become 32768.
      viewWidth=VIEW_WIDTH<<8;
      viewHeight=VIEW_HEIGHT<<8;
      centerX=viewWidth>>1;
      centerY=viewHeight>>1;
      data.createBuffer(144,144);
      data.loadTileSheet("/tiles.png");
      loadSprite("a0");
      loadSprite("a1");
      loadSprite("c0");
      loadSprite("b0");
      loadSprite("b1");
      loadSprite("b2");
      loadSprite("arrow");
      loadSprite("l");
      loadSprite("r");
      loadSprite("u");
      loadSprite("d");
      loadSprite("a2");
      loadSprite("c1");
      loadSprite("c2");
      loadSprite("c3");
      loadSprite("c4");
      loadSprite("micro0");
      loadSprite("micro1");
      loadSprite("mongo0");
      loadSprite("mongo1");
      loadSprite("c5");

      sndScore=new Sound(data.readResource("bonu-sco.ota"),Sound.FORMAT_TONE);
      sndBonus=new Sound(data.readResource("bonuscud.ota"),Sound.FORMAT_TONE);
      sndCheckpoint=new Sound(data.readResource("checkp.ota"),Sound.FORMAT_TONE);
      sndExtraLife=new Sound(data.readResource("extra-l.ota"),Sound.FORMAT_TONE);
      sndFinish=new Sound(data.readResource("fine-epi.ota"),Sound.FORMAT_TONE);
      sndDeath=new Sound(data.readResource("morte.ota"),Sound.FORMAT_TONE);
      sndStart=new Sound(data.readResource("startlev.ota"),Sound.FORMAT_TONE);
      sndEndLevel=new Sound(data.readResource("endlevel.ota"),Sound.FORMAT_TONE);
      sndHit=new Sound(data.readResource("colpisci.ota"),Sound.FORMAT_TONE);
      sndJump=new Sound(data.readResource("jump.ota"),Sound.FORMAT_TONE);
      // The message file holds a count line, then, for each message, a line count followed by that
      // many text lines. readLine stops at the first CR or LF, and the extra read() after each
      // line skips the second byte of a two-byte line ending.
      InputStream messageStream=getClass().getResourceAsStream("msg.txt");
      int i;
      int messageCount=Integer.parseInt(readLine(messageStream));
      messageStream.read();
      messages=new String[messageCount][];
      for(i=0;i<messageCount;i++)
        {
        int k=Integer.parseInt(readLine(messageStream));
        messageStream.read();
        messages[i]=new String[k];
        int l;
        for(l=0;l<k;l++)
          {
          messages[i][l]=readLine(messageStream);
          messageStream.read();
          }
        }
      messageStream.close();
      }
    catch(Exception e)
      {
      return;
      }
    }

  /**
   * Returns the bytes before the first CR, LF or end of stream, without the terminator. Each byte
   * becomes one char, so only single-byte text is read correctly.
   */
  private String readLine(InputStream stream) throws Exception
    {
    StringBuffer stringbuffer=new StringBuffer();
    while(true)
      {
      int i=stream.read();
      if(i==13 || i==10 || i==-1)return stringbuffer.toString();
      stringbuffer.append((char)i);
      }
    }

  /**
   * Starts a game with three lives; each respawn through loadLevel(-1) takes one.
   */
  void resetProgress()
    {
    lives=3;
    score=0;
    }

  /**
   * level >= 0 loads that file fresh. -1 plays the death bounce, costs a life, and reloads the
   * current file while keeping the surviving sprites. 8 only shows the ending message. Every call
   * first saves the best score and the highest level reached.
   */
  void loadLevel(int level)
    {
    loadResources();
    drawCount=0;

    if(GameData.score<score)GameData.score=score;
    // Only playable levels 0 to 7 count toward the unlocked maximum.
    if(level<8 && level>GameData.maxLevel)GameData.maxLevel=(byte)(level);
    GameData.persistSettings(true);

    // updatePlayer can call this from inside its loop over hits; emptying hits here makes that
    // loop's size check end it.
    hits.removeAllElements();
    wallHits.removeAllElements();
    levelEnding=false;
    cheatIndex=0;
    invulnTimer=0;
    messageTimer=0;
    hintDir=9;
    blinkCounter=120;
    // Death animation: the player is thrown up at 2304 units per frame and slowed by gravity,
    // flickering between frames 1 and -1, until 30 pixels below the view's bottom. The y position
    // is then restored for the respawn code below.
    if(level==-1)
      {
      playSound(sndDeath);
      velY=-2304;
      boolean flash=false;
      int originalY=player[2];
      while(player[2]-cameraY<viewHeight+30*256)
        {
        player[2]+=velY;
        player[3]=flash?1:-1;
        flash=!flash;
        velY+=GRAVITY;
        data.throttleFrame(0L);
        repaint();
        serviceRepaints();
        data.throttleFrame(100L);
        }
      player[2]=originalY;
      player[3]=0;
      }else if(level==8)
      {
      playSound(sndFinish);
      showMessage(8); // shown only at the end
      levelEnding=true;
      return;
      }
    velY=0;
    runSpeed=0;
    velX=0;
    onGround=false;
    paused=false;
    // When the last life is lost, finished is set and the method returns before reloading, so the
    // level stays on screen under the finished display.
    if(level<0)
      {
      lives--;
      if(lives==0)
        {
        finished=true;
        return;
        }
      // Platforms are dropped because the reload below re-adds them from the file at their path
      // start. Every other object type is skipped on a respawn, so enemies, items and the door
      // keep their current state.
      Vector vector=new Vector();
      Enumeration enumeration=levelSprites.elements();
      while(enumeration.hasMoreElements()) 
        {
        int[] sprite=(int[])enumeration.nextElement();
        if(sprite[0]!=TYPE_PLATFORM)vector.addElement(sprite);
        }

      levelSprites=vector;
      }else
      {
      finished=GameData.loading;
      levelSprites.removeAllElements();
      itemsLeft=0;
      levelIndex=level;
      }
    if(level==-1)
      {
      // Closes the disc in 12 steps of 5 pixels, up to radius 60.
      for(transitionRadius=0;transitionRadius<60;)
        {
        transitionRadius+=5;
        data.throttleFrame(0L);
        repaint();
        serviceRepaints();
        data.throttleFrame(100L);
        }
      }
    runSpeed=0;
    velX=0;
    cameraX=0;
    cameraY=0;
    // Any Throwable while reading, including a missing file or too few typeSettings entries, ends
    // parsing silently with whatever was already added; the player is still placed below.
    try
      {
      // Level file layout: map data read by data.readMap; a type count; then per type a 16-bit
      // little-endian value and a signed extra byte; then an object count and five unsigned bytes
      // per object: type, x1, y1, x2, y2 in tiles.
      DataInputStream stream=new DataInputStream(getClass().getResourceAsStream(levelFiles[levelIndex]));
      data.readMap(stream);
      int typeCount=stream.readUnsignedByte();
      int[][] typeSettings=new int[typeCount][2];
      for(int n=0;n<typeCount;n++)
        {
        // Low byte comes first. Casting to short makes values above 32767 negative, so a stored
        // path speed can run backwards; bytes 0x00 then 0xFF give -256.
        short s=(short)(stream.readUnsignedByte()|stream.readUnsignedByte()<<8);
        byte extra=stream.readByte();
        typeSettings[n][0]=s;
        typeSettings[n][1]=extra;
        }

      int size=data.mapWidth*data.mapHeight;
      // The grid array is reused when large enough and zeroed over its whole length, so cells left
      // from a larger earlier map are cleared too.
      if(tiles==null || tiles.length<size)tiles=new byte[size];
      for(int n=0;n<tiles.length;n++)tiles[n]=0;
      int objectCount=stream.readUnsignedByte();
      // One scratch record is filled per object and copied at the end of the loop, so each stored
      // sprite gets its own array.
      int[] action=new int[15];
      for(int n=0;n<objectCount;n++)
        {
        int type=stream.readUnsignedByte();
        int tileX1=stream.readUnsignedByte();
        int tileY1=stream.readUnsignedByte();
        int tileX2=stream.readUnsignedByte();
        int tileY2=stream.readUnsignedByte();
        // Tile coordinate to fixed-point tile centre: tile 3 gives (48+8)<<8 = 14336, pixel 56.
        int x1=(tileX1<<4)+8<<8;
        int y1=(tileY1<<4)+8<<8;
        int x2=(tileX2<<4)+8<<8;
        int y2=(tileY2<<4)+8<<8;
        action[4]=0;
        action[1]=x1;
        action[2]=y1;
        switch(type)
          {
          case 11: // player start
            if(level<0){
            continue;
            }
            spawnX=x1;
            spawnY=y1;
            break;
          case 12: // exit door
            if(level<0){
            continue;
            }
            action[0]=TYPE_EXIT_DOOR;
            break;
          case 1: // moving platforms
          case 2:
            action[0]=TYPE_PLATFORM;
            action[7]=x1;
            action[8]=y1;
            // Map types 1 to 5 index typeSettings by type-1, so the file must list at least five
            // entries or this throws and the rest of the level is skipped.
            action[6]=typeSettings[type-1][0];
            action[9]=x2;
            action[10]=y2;
            // Platform surface sits 768 units (3 pixels) above its centre; riders are placed
            // there.
            action[11]=768;
            // Type 1 platforms never crumble (-1); type 2 take their countdown from the type's
            // extra byte.
            action[12]=(type==1?-1:typeSettings[type-1][1]);
            break;
          case 3: // enemies
          case 4:
          case 5:
            if(level<0){
            continue;
            }
            action[7]=x1;
            action[8]=y1;
            action[6]=typeSettings[type-1][0];
            action[9]=x2;
            action[10]=y2;
            if(type==3)action[0]=TYPE_SQUISHABLE_ENEMY;
            else if(type==4)action[0]=TYPE_STUNNABLE_ENEMY;
            else action[0]=TYPE_IMMORTAL_ENEMY;
            break;
          case 6:
            if(level<0){
            continue;
            }
            action[0]=TYPE_SPRING;
            break;
          case 7:
            if(level<0){
            continue;
            }
            action[0]=TYPE_CHECKPOINT;
            break;
          case 8:
            if(level<0){
            continue;
            }
            action[0]=TYPE_COLLECTIBLE;
            itemsLeft++;
            break;
          case 9:
            if(level<0){
            continue;
            }
            action[0]=TYPE_EXTRA_LIFE;
            break;
          case 10:
            if(level<0)
              {
              continue;
              }
            action[0]=TYPE_SHIELD;
            break;
          // Horizontal floor run on row tileY1 between the two x values; type 13 writes ordinary
          // floor (1), type 14 the higher-surface floor (4).
          case 14: // floor rows
          case 13:
            int minX=Math.min(tileX1,tileX2);
            int maxX=Math.max(tileX1,tileX2);
            int n1;
            for(n1=minX;n1<=maxX;n1++)
              tiles[n1+tileY1*data.mapWidth]=(byte)(type==13?1:4);
            break;

          case 15: // wall column
            int minY=Math.min(tileY1,tileY2);
            int maxY=Math.max(tileY1,tileY2);
            int n2;
            for(n2=minY;n2<=maxY;n2++)
              tiles[tileX1+n2*data.mapWidth]=2; // wall
            break;

          case 16: // deadly row or column
            int minX2=Math.min(tileX1,tileX2);
            int maxX2=Math.max(tileX1,tileX2);
            int minY2=Math.min(tileY1,tileY2);
            int maxY2=Math.max(tileY1,tileY2);
            // A run wider than it is tall is written along row tileY1; otherwise, including a
            // single cell, it becomes a column at tileX1.
            if(maxX2-minX2>maxY2-minY2)
              {
              int n4;
              for(n4=minX2;n4<=maxX2;n4++)
                tiles[n4+tileY1*data.mapWidth]=3; // deadly
              break;
              }

            int n5;
            for(n5=minY2;n5<=maxY2;n5++)
              tiles[tileX1+n5*data.mapWidth]=3; // deadly
            break;

          default:
            break;
          }
        // Start points and grid runs (types 11, 13 to 16) produce no sprite; the exit door does
        // and is also kept as goal.
        if(type>=11 && type!=12)
          continue;
        int[] entry=new int[15];
        System.arraycopy(action,0,entry,0,15);
        levelSprites.addElement(entry);
        if(type==12)goal=entry;
        }
      stream.close();
      }
    catch(Throwable e)
      {
      }

    // One update of the player and of the sprites sets frames and positions before the first
    // paint.
    player[1]=spawnX;
    player[2]=spawnY;
    setAnimState(player,STATE_STAND);
    updatePlayer();
    updateSprites();
    // Opens the disc back from radius 60 for every level except level 0.
    if(level!=0)
      {
      for(transitionRadius=60;transitionRadius>0;)
        {
        transitionRadius-=5;
        data.throttleFrame(0L);
        repaint();
        serviceRepaints();
        data.throttleFrame(100L);
        }
      }
    if(level>=0)
      {
      playSound(sndStart);
      // Each level shows its own message with the same index, unless GameData.loading is set.
      if(!GameData.loading)showMessage(level);
      }
    System.gc();
    }

  /**
   * Frames to show = lines*fontHeight + 68, with messageY starting at 60; both drop by 1 per
   * frame. With 5 lines of 12 pixels that is 128 frames, leaving the last baseline at -20, off the
   * top.
   */
  private void showMessage(int index)
    {
    messageHeight=0;
    messageY=60;
    messageIndex=index;
    messageHeight=messages[index].length*smallFont.getHeight()+128-60;
    }

  /**
   * Draws a white, black-bordered box as wide as the widest line plus 8 and as tall as the lines
   * plus 3, centred on the given point. A null flashArray draws every line; otherwise unflagged
   * lines are left blank while the box keeps its size.
   */
  private void drawBox(String[] textArray,boolean[] flashArray,Graphics graphics,int centerX,int centerY,Font font)
    {
    int maxWidth=0;
    for(int n=0;n<textArray.length;n++)
      {
      int width=font.stringWidth(textArray[n]);
      if(width>maxWidth)
        maxWidth=width;
      }

    maxWidth+=8;
    int fontHeight=font.getHeight();
    int totalHeight=fontHeight*textArray.length;
    graphics.setColor(16777215);
    graphics.fillRect(centerX-(maxWidth>>1),centerY-(totalHeight>>1),maxWidth,totalHeight+3);
    graphics.setColor(0);
    graphics.drawRect(centerX-(maxWidth>>1),centerY-(totalHeight>>1),maxWidth,totalHeight+3);
    graphics.setFont(font);
    for(int n=0;n<textArray.length;n++)
      if(flashArray==null || flashArray[n])
        graphics.drawString(textArray[n],centerX,(centerY-(totalHeight>>1)+fontHeight*n)+fontHeight,Graphics.BASELINE|Graphics.HCENTER);
    }

  /**
   * Paints one of three screens in priority order: the scrolling message, the attract screen with
   * a background image, or the game view with status bar and overlays.
   */
  public void gPaint(Graphics g)
    {
    g.setClip(0,0,128,128);
    if(messageHeight>0)
      {
      g.setColor(16777215);
      g.fillRect(0,0,128,128);
      g.setFont(smallFont);
      g.setColor(0);
      int n=messageY;
      int height=smallFont.getHeight();
      for(int i=0;i<messages[messageIndex].length;i++)
        {
        // Only lines whose baseline is near the 128-pixel view are drawn.
        if(n>-4 && n<128+height)
          g.drawString(messages[messageIndex][i],64,n,Graphics.BASELINE|Graphics.HCENTER);
        n+=height;
        }

      return;
      }

    if(GameData.loading && background!=null)
      {
      g.drawImage(background,0,0,0);
      blinkCounter++;
      if(blinkCounter>5)
        {
        String[] textArray={ "PRESS KEY" , "RECORD:" };
        textArray[1]+=GameData.score;
        drawBox(textArray,null,g,64,64,boldFont);
        }
      if(blinkCounter==10)blinkCounter=0;
      return;
      }

    try
      {
      drawScrolled(cameraX>>8,cameraY>>8);
      if(!finished)
        {
        synchronized(drawList) 
          {
          for(int n=0;n<drawCount;n++)
            {
            int[] sprite=(int[])drawList[n];
            // Subtraction binds tighter than >>, so this converts world fixed point to screen
            // pixels.
            drawSprite(sprite[3],sprite[1]-cameraX>>8,sprite[2]-cameraY>>8,0);
            }
          }
        }
      // Drawn only on odd timer values: every frame while the shield waits at 31, every other
      // frame during the countdown.
      if(invulnTimer>0 && (invulnTimer&1)!=0)
        {
        int pulseWidth=pulseSizes[pulseIndex++];
        int pulseHeight=pulseSizes[pulseIndex++];
        if(pulseIndex==pulseSizes.length)pulseIndex=0;
        g.setColor(16777215);
        g.fillArc((player[1]-cameraX>>8)-(pulseWidth>>1),(player[2]-cameraY>>8)-pulseHeight+5,pulseWidth,pulseHeight,0,360);
        g.setColor(0);
        g.drawArc((player[1]-cameraX>>8)-(pulseWidth>>1),(player[2]-cameraY>>8)-pulseHeight+5,pulseWidth,pulseHeight,0,360);
        }
      if(!finished)drawSprite(player[3],player[1]-cameraX>>8,player[2]-cameraY>>8,0);
      if(messageTimer>0)
        {
        // Bit 2 of a timer counting down from 20 shows the box for two paints and hides it for
        // two.
        if((messageTimer&2)!=0)
          {
          String[] strings={ "DOOR OPENED" };
          drawBox(strings,null,g,64,64,boldFont);
          }
        messageTimer--;
        }
      g.setClip(0,0,128,11);
      int xOffset=10;    // status bar offset
      int yOffset=0;
      g.setFont(boldFont);
      g.setColor(16777215);
      g.fillRect(0,0,128,11);
      g.setColor(255);
      // At most five life squares are drawn, although lives can rise higher.
      int livesToDisplay=Math.min(lives,5);
      for(int n=0;n<livesToDisplay;n++)
        {
        g.fillRect((n<<3)+xOffset,1+yOffset,6,6);
        }
      g.setColor(0);
      g.drawString(String.valueOf(itemsLeft),48+xOffset,8+yOffset,Graphics.BASELINE|Graphics.HCENTER);
      g.drawString(String.valueOf(score),96+xOffset,8+yOffset,Graphics.BASELINE|Graphics.RIGHT);
      drawSprite(hintDir,55+xOffset,0+yOffset,0);
      g.setClip(0,0,128,128);
      if(transitionRadius>0)
        {
        g.setColor(0);
        g.fillArc((centerX>>8)-transitionRadius,(centerY>>8)-transitionRadius,transitionRadius<<1,transitionRadius<<1,0,360);
        }
      if(finished)
        {
        blinkCounter--;
        if(blinkCounter<=0)blinkCounter=120;
        }
      if(finished&&blink)
        {
        String[] strings={ "PRESS KEY" , "RECORD:" };
        strings[1]+=GameData.score;
        drawBox(strings,null,g,64,64,boldFont);
        }
      if(paused)
        {
        String[] strings={ "CONTINUE" , "EXIT" };
        boolean[] shown={ true , true };
        // The selected entry flashes with blink while the other stays drawn.
        shown[0]=(menuIndex==0 && blink || menuIndex==1);
        shown[1]=(menuIndex==1 && blink || menuIndex==0);
        drawBox(strings,shown,g,64,64,boldFont);
        }
      }
    catch(Exception e)
      {
      return;
      }
    }

  /**
   * With GameData.loading and a background image, it waits on the attract screen for any key;
   * otherwise it runs the game loop until the menu is shown.
   */
  public void run()
    {
    if(GameData.loading&&background!=null)
      {
      do
        {
        if(pendingKey!=0 || cheatIndex==-1)
          {
          owner.showMainMenu();
          break;
          }
        data.throttleFrame(0L);
        repaint();
        serviceRepaints();
        data.throttleFrame(100L);
        }
      while(true);
      return;
      }

    // Drift speeds for the finished screen, 3 and 6 pixels per frame, reversed at the map edges.
    int blinkCountDown=0;
    int scrollX=768;
    int scrollY=1536;
    while(true)
      {
      // An exception anywhere in a frame abandons it, and the outer loop starts the next one with
      // the state as it was left.
      try
        {
        while(true) 
          {
          if(finished)
            {
            if(++blinkCountDown==5)
              {
              blinkCountDown=0;
              blink=!blink;
              }
            if(pendingKey!=0 || cheatIndex==-1)
              {
              owner.showMainMenu();
              return;
              }
            }
          if(pendingKey==-6||pendingKey==-7||paused)
            {
            pendingKey=0;
            paused=true;
            blink=false;
            do
              {
              if(pendingKey==-6||pendingKey==-7)
                {
                if(menuIndex==1) // exit
                  {
                  owner.showMainMenu();
                  return;
                  }
                paused=false;
                pendingKey=0;
                break;
                }
              blink=!blink;
              // Key codes -2 and -1 flip menuIndex between 0 and 1 by masking with 1.
              if(pendingKey==-2||pendingKey==-1)
                {
                pendingKey=0;
                menuIndex++;
                menuIndex=(byte)(menuIndex&1);
                }
              repaint();
              serviceRepaints();
              try
                {
                // The pause menu refreshes twice a second; an interrupted sleep just starts the
                // next pass.
                Thread.sleep(500L);
                }
              catch(Exception e)
                {
                continue;
                }
              }
            while(true);
            }
          data.throttleFrame(0L);
          if(messageHeight==0)
            {
            // Order matters: findCollisions fills hits and wallHits from current positions,
            // updateSprites moves sprites and records each platform's x movement in [14], and
            // updatePlayer consumes both.
            if(!finished)
              {
              findCollisions();
              updateSprites();
              updatePlayer();
              }else
              {
              cameraX+=scrollX;
              cameraY+=scrollY;
              // Subtraction happens before the shift, so the right limit is (pixelWidth-128)<<8,
              // the last camera x that still fills the view.
              if((cameraX<=0 && scrollX<0) || (cameraX>=data.pixelWidth-128<<8 && scrollX>0))
                {
                scrollX=-scrollX;
                }
              if((cameraY<=0 && scrollY<0) || (cameraY>=data.pixelHeight-128<<8 && scrollY>0))
                {
                scrollY=-scrollY;
                }
              }
            }else if(messageHeight>0) // message scrolling
            {
            // The message scrolls one pixel per frame; any key ends it at once.
            messageHeight--;
            messageY--;
            if(pendingKey!=0)
              {
              messageHeight=0;
              pendingKey=0;
              }
            if(messageHeight==0 && levelEnding) // when the message is scrolled off we end game
              {
              finished=true;
              }
            }
          synchronized(drawList) 
            {
            // Copied under the same lock gPaint holds, so a paint never sees a half-filled list.
            levelSprites.copyInto(drawList);
            drawCount=levelSprites.size();
            }
          repaint();
          serviceRepaints();
          data.throttleFrame(100L);
          }
        }
      catch(Exception e)
        {
        continue;
        }
      }
    }

  /**
   * Even states (0 facing left, 2 walking left) count as facing left.
   */
  private boolean isFacingLeft(int[] action)
    {
    return(action[4]&1)==0;
    }

  /**
   * Restarts the sequence and shows its first frame at once.
   */
  private void setAnimState(int[] action,int animState)
    {
    action[4]=animState;
    action[5]=0;
    action[3]=animTable[action[0]][action[4]][0];
    }

  /**
   * At the last index, the state named there restarts. Walk right {1,2,3} shows 1, then 2, then
   * restarts state 3 and shows 1 again, looping.
   */
  private void stepAnimation(int[] action)
    {
    if(action[5]==animTable[action[0]][action[4]].length-1)
      setAnimState(action,animTable[action[0]][action[4]][action[5]]);
    action[3]=animTable[action[0]][action[4]][action[5]];
    action[5]++;
    }

  /**
   * Advances the player one frame: bounds, gravity, landing and platform riding, contact with
   * sprites, movement and camera, then the keys pressed this frame.
   */
  void updatePlayer()
    {
    // Counts down only in 1 to 30; at 31 the shield waits for an enemy touch.
    if(invulnTimer>0&&invulnTimer<31)invulnTimer--;
    stepAnimation(player);
    boolean onGroundOld=onGround;
    // With no motion and no run key, a walking state reverts to the facing state for the same
    // direction: 2 to 0, 3 to 1.
    if(velX==0 && runSpeed==0 &&
      player[4]!=0&&player[4]!=1)
      {
      setAnimState(player,isFacingLeft(player)?0:1);
      }
    // Falling past the map's bottom edge counts as a death.
    if((player[2]>>8)>=data.pixelHeight)
      loadLevel(-1);                         // fell out of the bottom of the map
    if(player[2]+velY<0)
      {
      player[2]=0;                      // keep in top of map
      velY=0;
      }
    if(velX<0 && player[1]+velX>>8<0) 
      {
      player[1]=0;                      // keep in left of map
      velX=0;
      }
    if(velX>0 && player[1]+velX>>8>data.pixelWidth-1)
      {
      player[1]=data.pixelWidth-1<<8;             // keep in right of map
      velX=0;
      }
    velY+=GRAVITY;
    boolean supercharge=false;
    onGround=false;
    // 2 = wall
    if(velX>0 && tiles[(player[1]+velX>>12)+(player[2]>>12)*data.mapWidth]==2)
      velX=0;
    // Both wall checks look only at the cell at the next x position on the player's current row.
    if(velX<0 && tiles[(player[1]+velX>>12)+(player[2]>>12)*data.mapWidth]==2)
      velX=0;
    if(velY>=0) // falling?
      {
      int tsx1=player[1]>>12; // start x
      int tsy1=player[2]>>12; // start y
      int tsw=data.mapWidth; // stride
      int tsx2=player[1]+velX>>12; // end x;
      // 3840 is 15 pixels. The end row is the one holding the point 15 pixels below the new
      // position: at pixel y 80 falling 2 pixels, 97 falls in row 6, so only row 5 is scanned.
      int tsy2=(player[2]+velY+3840&0xFFF000)>>12;
      hitX1=player[1]-cameraX>>8;
      hitY1=player[2]-cameraY>>8;
      hitX2=player[1]+velX-cameraX>>8;
      hitY2=player[2]+velY-cameraY>>8;
      // walk the tile rows along the fall path
      int x=tsx1<<8;
      // m is the horizontal tile change per row in 8.8 fixed point, so x follows a straight line
      // across the scanned rows; rows outside the map are skipped.
      int px=(tsx2<<8)-(tsx1<<8);
      int dy=tsy2-tsy1;
      if(dy==0)dy=1;
      int m=px/dy;
      for(int y=tsy1;y<tsy2;y++)
        {
        int x2=x>>8;
        x+=m;
        if(y<0 || y>=data.mapHeight)continue;
        byte blockID=tiles[x2+tsw*y];
        // Only the first non-empty row is examined; the loop breaks there whether or not a landing
        // happened.
        if(blockID==0)continue;
        if(blockID==3)
          {
          // deadly tile
          loadLevel(-1);
          return;
          }
        // Landing heights: row*16+13 pixels, or row*16+6 for type 4. Row 5 gives pixel 93 or 86,
        // and the player lands only when this frame's move crosses that height.
        int yTile=blockID==4?1536+(y<<12):3328+(y<<12); // type 4 floors sit higher in the tile
        if(player[2]<=yTile && player[2]+velY>=yTile)
          {
          player[2]=yTile;
          onGround=true;
          }
        break;
        }
      // Riding a platform moves the player by the platform's x movement this frame and sets y to
      // its surface, 3 pixels above its centre.
      int platformIndex=wallHits.size();
      while(--platformIndex>=0)
        {
        int platform[]=(int[])wallHits.elementAt(platformIndex);
        // ride along with a moving platform
        if(platform[0]==TYPE_PLATFORM)
          {
          player[1]+=platform[14];
          player[2]=platform[2]-platform[11];
          velY=0;
          onGround=true;
          continue;
          }
        }
      }
    // & and | bind tighter than &&, so this is (airborne, or landed this frame) and still moving
    // down.
    boolean falling = 
      !onGround | onGround & !onGroundOld && velY>0;
    boolean landed=false;
    int hitIndex=hits.size();
    // loadLevel empties hits, so the size check stops the loop after a death or level change.
    while(--hitIndex>=0 && hitIndex<hits.size())
      {
      int hit[]=(int[])hits.elementAt(hitIndex);
      switch(hit[0] /* type */)
        {
        case TYPE_SPRING:
          supercharge=true;
          break;
        case TYPE_STUNNABLE_ENEMY:
          // Stunned enemies are harmless until their animation returns them to state 0.
          if(hit[4]==STATE_DEAD)
            continue;
          // A stomp on the way down bounces the player up at 3 pixels per frame.
          if(falling || this.falling)
            {
            velY=-768;
            onGround=false;
            setAnimState(hit,STATE_DEAD);
            playSound(sndHit);
            score++;
            landed=true;
            }else
            {
            // At 31, the touch uses up the shield and starts the 30-frame countdown.
            if(invulnTimer>30)
              {
              invulnTimer--;
              continue;
              }
            if(invulnTimer==0)
              loadLevel(-1);
            }
          break;

        case TYPE_CHECKPOINT:
          {
          playSound(sndCheckpoint);
          levelSprites.removeElement(hit);
          spawnX=hit[1];
          spawnY=hit[2]-10;
          score+=10;
          break;
          }
        case TYPE_IMMORTAL_ENEMY:
          if(falling || this.falling)
            {
            velY=-768;
            // This enemy is never defeated; a stomp only bounces the player and lifts them 10
            // pixels clear of it.
            player[2]-=10*256;
            onGround=false;
            landed=true;
            break;
            }
          if(invulnTimer>30)
            {
            invulnTimer--;
            continue;
            }
          if(invulnTimer==0)
            loadLevel(-1);
          break;
        case TYPE_SHIELD:
          playSound(sndBonus);
          levelSprites.removeElement(hit);
          // 31 holds until an enemy touch starts the countdown.
          invulnTimer=31;
          score+=10;
          break;
        case TYPE_SQUISHABLE_ENEMY:
          if(hit[4]==STATE_DEAD)
            continue;
          if(falling || this.falling)
            {
            velY=-768;
            onGround=false;
            setAnimState(hit,STATE_DEAD);
            playSound(sndHit);
            score+=20;
            landed=true;
            }else
            {
            if(invulnTimer>30)
              {
              invulnTimer--;
              continue;
              }
            if(invulnTimer==0)
              loadLevel(-1);
            }
          break;
        case TYPE_EXTRA_LIFE:
          playSound(sndExtraLife);
          levelSprites.removeElement(hit);
          lives++;
          score+=10;
          landed=true;
          break;
        case TYPE_COLLECTIBLE:
          levelSprites.removeElement(hit);
          itemsLeft--;
          // Taking the last item opens the door and flashes the message for 20 frames.
          if(itemsLeft==0)
            {
            setAnimState(goal,STATE_STAND);
            playSound(sndEndLevel);
            messageTimer=20;
            } else {
              playSound(sndScore);
            }
          score+=10;
          break;
        // The door does nothing until all items are collected.
        case TYPE_EXIT_DOOR:
          if(hit[4]!=STATE_STAND)
            continue;
          playSound(sndEndLevel);
          loadLevel(levelIndex+1);
        }
      }
    // Standing cancels the gravity added this frame, so stopped is true while grounded.
    if(onGround)velY=0;
    boolean stopped=((velY==0) && (onGround));
    player[1]+=velX;
    player[2]+=velY;
    // Camera scrolls once the player comes within 40 pixels of the left, right or top edge; the
    // bottom margin is smaller (10 pixels).
    if(player[1]-cameraX>=viewWidth-CAMERA_MARGIN_X)
      cameraX+=player[1]-cameraX-(viewWidth-CAMERA_MARGIN_X);
    else if(player[1]-cameraX<CAMERA_MARGIN_X)
      cameraX+=player[1]-cameraX-CAMERA_MARGIN_X;
    if(player[2]-cameraY>=viewHeight-CAMERA_MARGIN_SMALL)
      cameraY+=player[2]-cameraY-(viewHeight-CAMERA_MARGIN_SMALL);
    else if(player[2]-cameraY<CAMERA_MARGIN_Y)
      cameraY+=player[2]-cameraY-CAMERA_MARGIN_Y;
    // Camera is clamped to the map, ending 16 units short of the right and bottom edges.
    if(cameraX<0 )
      cameraX=0;
    else if(cameraX>(data.pixelWidth<<8)-viewWidth-16)
      cameraX=(data.pixelWidth<<8)-viewWidth-16;
    if(cameraY<0)
      cameraY=0;
    else if(cameraY>(data.pixelHeight<<8)-viewHeight-16)
      cameraY=(data.pixelHeight<<8)-viewHeight-16;
    // The run key accelerates up to MAX_RUN_SPEED.
    if(runSpeed!=0)
      {
      velX+=runSpeed;
      if(velX>MAX_RUN_SPEED)
        velX=MAX_RUN_SPEED;
      else if(velX<-MAX_RUN_SPEED)
        velX=-MAX_RUN_SPEED;
      }else if(stopped || falling)
      {
      // Friction applies only with no run key held.
      if(velX>0)
        {
        velX-=friction;
        if(velX<0)velX=0;
        }else if(velX<0)
        {
        velX+=friction;
        if(velX>0)velX=0;
        }
      }
    this.falling=falling;
    // Key codes -4, -3 and -1 act as KEY_NUM6, KEY_NUM4 and KEY_NUM2. A jump needs stopped, so
    // pressing in the air does nothing.
    switch(pendingKey)
      {
      default: break;
      case -4:
      case KEY_NUM6:
        runSpeed=runAccel;
        setAnimState(player,STATE_WALK_RIGHT);
        break;
      case -3:
      case KEY_NUM4:
        runSpeed=-runAccel;
        setAnimState(player,STATE_WALK_LEFT);
        break;
      case -1:
      case KEY_NUM2:
        if(stopped)
          {
          // Touching a spring this frame turns the jump into the long one.
          velY=supercharge?-JUMP_SPEED_LONG:-JUMP_SPEED_SHORT;
          playSound(sndJump);
          }
        break;
      case KEY_NUM1:
        if(stopped)
          {
          velX=-MAX_RUN_SPEED;
          velY=-JUMP_SPEED_SHORT;
          setAnimState(player,STATE_WALK_LEFT);
          playSound(sndJump);
          }
        break;
      case KEY_NUM3:
        if(stopped)
          {
          velX=MAX_RUN_SPEED;
          velY=-JUMP_SPEED_SHORT;
          setAnimState(player,STATE_WALK_RIGHT);
          playSound(sndJump);
          }
        break;
      // Keys 7 and 9 make a flat leap at 8 pixels per frame across with half the short jump speed;
      // keys 1 and 3 jump diagonally at 4 pixels per frame.
      case KEY_NUM7:
        if(stopped)
          {
          velX= -(MAX_RUN_SPEED<<1);
          velY=-(JUMP_SPEED_SHORT>>1);
          setAnimState(player,STATE_WALK_LEFT);
          playSound(sndJump);
          }
        break;
      case KEY_NUM9:
        if(stopped)
          {
          velX= (MAX_RUN_SPEED<<1);
          velY=-(JUMP_SPEED_SHORT>>1);
          setAnimState(player,STATE_WALK_RIGHT);
          playSound(sndJump);
          }
        break;
      }
    // A release clears runSpeed only when it matches the current direction, so releasing left
    // while running right changes nothing.
    switch(releasedKey)
      {
      case -3:
      case KEY_NUM4:
        if(runSpeed<0)
          runSpeed=0;
        break;
      case -4:
      case KEY_NUM6:
        if(runSpeed>0)
          runSpeed=0;
        break;
      default:
      }
    pendingKey=0;
    releasedKey=0;
    // Airborne, the player shows frame 12 or -12 according to facing.
    if(!stopped)
      player[3]=isFacingLeft(player)?-12:12;
    }

  /**
   * Rebuilds the contact lists from current positions and chooses the status-bar direction hint.
   */
  void findCollisions()
    {
    hits.removeAllElements();
    wallHits.removeAllElements();
    int dx=goal[1]-player[1];
    int dy=goal[2]-player[2];
    // The hint points at the exit door unless a collectible remains, in which case it points at
    // the nearest one.
    hintDir=Math.abs(dx)>Math.abs(dy)?(dx>0?9:8):(dy>0?11:10);
    int distSq=Integer.MAX_VALUE;
    int index=levelSprites.size();
    while(--index>=0)
      {
      int sprite[]=(int[])levelSprites.elementAt(index);
      if(sprite[0]==TYPE_PLATFORM)
        {
        // Platforms are tested with a 14-pixel horizontal line at the player's position, so only
        // standing over one counts.
        if(data.spriteHit((player[1]-cameraX>>8)-7,player[2]-cameraY>>8,(player[1]-cameraX>>8)+7,player[2]-cameraY>>8,sprite[3],sprite[1]-cameraX>>8,sprite[2]-cameraY>>8))
		  wallHits.addElement(sprite);
        }else
        {
        if(data.spritesOverlap(1,player[1]-cameraX>>8,player[2]-cameraY>>8,sprite[3],sprite[1]-cameraX>>8,sprite[2]-cameraY>>8))
		  hits.addElement(sprite);
        if(sprite[0]==TYPE_COLLECTIBLE)
          {
          // point the hint arrow at the nearest collectible
          int dxItem=sprite[1]-player[1];
          int dyItem=sprite[2]-player[2];
          // Distances are squared in pixels, because squaring fixed-point deltas overflows an int
          // past about 181 pixels.
          int pixDxItem=dxItem>>8;
          int pixDyItem=dyItem>>8;
          int distSqItem=pixDxItem*pixDxItem+pixDyItem*pixDyItem;
          if(distSqItem<distSq)
            {
            distSq=distSqItem;
            hintDir=Math.abs(pixDxItem)>Math.abs(pixDyItem)?(pixDxItem>0?9:8):(pixDyItem>0?11:10);
            }
          }
        }
      }
    }

  /**
   * Walks the list from the end, so removing the current record does not skip any that are still
   * unvisited.
   */
  void updateSprites()
    {
    int index=levelSprites.size();
    do
      {
      if(--index<0)return;
      int sprite[]=(int[])levelSprites.elementAt(index);
      stepAnimation(sprite);
      switch(sprite[0])
        {
        case TYPE_IMMORTAL_ENEMY:
        case TYPE_STUNNABLE_ENEMY:
        case TYPE_SQUISHABLE_ENEMY:
          {
          // skip when the whole path lies off screen on one side
          int startCode=0;
          // Outcode bits: 1 left of the view, 2 right, 4 above, 8 below, measured against the view
          // in fixed point with no margin.
          int endCode=0;
          int startX=sprite[7]-cameraX;
          if(startX<0)
            startCode|=1;
          else if(startX>viewWidth)
            startCode|=2;
          int startY=sprite[8]-cameraY;
          if(startY<0)
            startCode|=4;
          else if(startY>viewHeight)
            startCode|=8;
          int endX=sprite[9]-cameraX;
          if(endX<0)
            endCode|=1;
          else if(endX>viewWidth)
            endCode|=2;
          int endY=sprite[10]-cameraY;
          if(endY<0)
            endCode|=4;
          else if(endY>viewHeight)
            endCode|=8;
          if((startCode&endCode)!=0)continue;
          // State 5 is reached only after the squishable enemy's vanish sequence, and removes it.
          if(sprite[4]==5)
            {
            levelSprites.removeElement(sprite);
            break;
            }
          // A stunned or vanishing enemy stays in place until its animation moves it on.
          if(sprite[4]==STATE_DEAD)continue;
          // Path length in pixels along its longer axis.
          int steps=Math.max(Math.abs(sprite[9]-sprite[7]),Math.abs(sprite[10]-sprite[8]))>>8;
          if(steps>0)
            {
            // progress along the path, 0..0x10000
            int progress=sprite[13]+=(sprite[6]<<8)/steps;
            // Progress grows by (speed<<8)/steps per frame: speed 256 on a 64-pixel path adds
            // 1024, crossing in 64 frames at 1 pixel per frame. The long product keeps the
            // interpolation from overflowing.
            sprite[1]=(int)(((long)(sprite[9]-sprite[7])*progress>>16)+sprite[7]);
            sprite[2]=(int)(((long)(sprite[10]-sprite[8])*progress>>16)+sprite[8]);
            int speed=Math.abs(sprite[6]);
            // The initial walk direction is the path's x direction, reversed when the speed is
            // negative.
            if(sprite[4]!=STATE_WALK_LEFT && sprite[4]!=STATE_WALK_RIGHT) // not walking yet
              {
              int rightward=sprite[9]-sprite[7]>0 ? 1 : 0;
              setAnimState(sprite,(rightward^(sprite[6]<0?1:0))!=0?STATE_WALK_RIGHT:STATE_WALK_LEFT);
              }
            // At either end the speed sign flips and the facing turns, so enemies walk back and
            // forth.
            if(progress<=0)
              {
              sprite[6]=speed;
              setAnimState(sprite,sprite[9]-sprite[7]>0?STATE_WALK_RIGHT:STATE_WALK_LEFT);
              }else if(progress>=0x10000)
              {
              sprite[6]=-speed;
              setAnimState(sprite,sprite[9]-sprite[7]>0?STATE_WALK_LEFT:STATE_WALK_RIGHT);
              }
            }
          break;
          }

        case TYPE_PLATFORM:
          {
          int startCode = 0;
          int endCode = 0;
          int startX = sprite[7] - cameraX;
          if(startX < 0)
            startCode |= 1;
          else
          if(startX > viewWidth)
            startCode |= 2;
          int startY = sprite[8] - cameraY;
          if(startY < 0)
            startCode |= 4;
          else
          if(startY > viewHeight)
            startCode |= 8;
          int endX = sprite[9] - cameraX;
          if(endX < 0)
            endCode |= 1;
          else
          if(endX > viewWidth)
            endCode |= 2;
          int endY = sprite[10] - cameraY;
          if(endY < 0)
            endCode |= 4;
          else
          if(endY > viewHeight)
            endCode |= 8;
          if((startCode & endCode) != 0)
            continue;
          // Platforms move along their path the same way as enemies, without animation states.
          int steps = Math.max(Math.abs(sprite[9] - sprite[7]), Math.abs(sprite[10] - sprite[8])) >> 8;
          int oldX=sprite[1];
          if(steps > 0)
            {
            int progress = sprite[13] += (sprite[6] << 8) / steps;
            sprite[1] = (int)(((long)(sprite[9] - sprite[7]) * progress >> 16) + sprite[7]);
            sprite[2] = (int)(((long)(sprite[10] - sprite[8]) * progress >> 16) + sprite[8]);
            int speed = Math.abs(sprite[6]);
            if(progress <= 0)
              sprite[6] = speed;
            else
            if(progress >= 0x10000)
              sprite[6] = -speed;
            }
          // x movement this frame, which updatePlayer adds to a riding player.
          sprite[14] = sprite[1] - oldX;
          // a crumbling platform counts down once stepped on, then sinks and disappears
          if (sprite[12] != -1) {
            // Phases in [13]: 0 untouched, 1 counting [12] down each frame, 2 sinking. With an
            // extra byte of 20, stepping on starts 20 frames of countdown, then 10 frames of
            // sinking, then removal.
            if(wallHits.contains(sprite) && sprite[13] == 0) {
              sprite[13] = 1;
            } else if (sprite[13] == 1) {
              sprite[12]--;
            }
            if (sprite[12] == 0 && sprite[13]==1) {
              // Sinks for 10 frames at 2 pixels each, carrying a player who rides it down with it.
              sprite[12] = 10;
              sprite[13] = 2;
            } else if (sprite[13] == 2) {
              if (sprite[12] == 0) {
                levelSprites.removeElement(sprite);
              } else {
                sprite[12]--;
                sprite[2] += 512;
                if (wallHits.contains(sprite))
                  player[2] += 512;
              }
            }
          }
          }
        }
      }
    while(true);
    }
  }
