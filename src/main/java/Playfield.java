/*
 * Holds the state of one game screen: per-actor position, velocity, hit-box and animation byte
 * tables, layout and animation short tables, view size, counters and input flags. The constructor
 * and configure both set the view-related values, and configure can replace the default 128 by 160
 * view later. resetFlags and resetCounters return input flags and the state counters to their
 * starting values without touching the tables. handleStep is a small dispatcher in which step 0
 * moves the cursor and step 1 plays a sound. nextNonNegativeRandom turns the shared Random's
 * output into a non-negative value.
 */
import java.util.Random;

public final class Playfield {
	private short[] shortTableA;
	private short[] bandXs;
	private short[] bandYs;
	private byte[] bandFlags;
	private short[] layoutA;
	private short[] layoutB;
	private short[] layoutC;
	private short[] shortTableG;
	private short[] hitBoxes;
	private short[] auxShorts;
	private short[] cloudXs;
	private short[] animOffsets;
	private byte[] actorX;
	private byte[] actorY;
	private byte[] actorVelX;
	private byte[] actorVelY;
	private byte[] byteTableF;
	private byte[] byteTableG;
	private byte[] actorHeight;
	private byte[] byteTableI;
	private byte[] altFramesA;
	private byte[] altFramesB;
	private byte[] actorHitLeft;
	private byte[] actorHitTop;
	private byte[] actorHitRight;
	private byte[] actorHitBottom;
	private byte[] actorAnimTick;
	private byte[] actorFrame;
	private byte[] byteBufferR;
	private byte[] actorState;
	private byte[] actorTimer;
	private byte[] byteBufD;
	private byte[] byteBufferV;
	private byte[] byteBufferW;
	private short[] bounceOffsets;
	private short[] dropOffsets;
	private short[] jumpOffsets;
	private byte[] byteBufferX;
	private byte[] byteBufferY;
	private byte[][] byteRowsA;
	private byte[][] byteRowsB;
	private byte[][] byteRowsC;
	private short[][] animTablesA;
	private short[][] animTablesB;
	private short[][] animTablesC;
	private short[][] animTablesD;
	private short[][] animTablesE;
	private short[][] animTablesF;
	private short[][] animTablesG;
	private short[][] animTablesH;
	private short[][] animTablesI;
	private short[][] animTablesJ;
	private short[][] animTablesK;
	private short[][] animTablesL;
	private short[][] shortRowsB;
	private short[][] shortRowsC;
	private int[][] intRows;
	/**
	 * Created once with room for 15 characters; being final, the same buffer is reused rather than
	 * replaced.
	 */
	private final StringBuffer textBuffer = new StringBuffer(15);
	Glyph background;
	
	private Glyph camera; 
	private Glyph cameraTarget; 

	private byte[] scratchA;
	private byte[] scratchB;
	/**
	 * Starts null and is read by nextNonNegativeRandom, so it must be assigned before that method
	 * runs.
	 */
	private Random random;
	private boolean flagPending;

	/**
	 * Width and height default to 128 by 160 until configure replaces them.
	 */
	private int viewWidth = 128;
	private int viewHeight = 160;

	/**
	 * Starts at 1, the same value resetCounters puts back.
	 */
	int gameState = 1;

	private int baseX2;
	private int baseY3;
	private int countG;
	private int countH;
	private int countI;
	private int countJ;
	private int countK;
	private int countL;

	private int colonX;
	private int colonY;


	private int anchorX;
	private int anchorY;
	private int cursorIndex;
	boolean facingLeft;
	private int cameraOffset2;
	private int cameraLift;


	private int anchorA;
	private int anchorB;
	private int anchorC;
	private int elapsedTime;

	private int indexX;

	private boolean busy = false;

	/**
	 * Starts null, so handleStep(1) needs it assigned first or the play call throws a
	 * NullPointerException.
	 */
	Glyph soundPlayer = null;

	private int indexY;
	private boolean finished;



	private boolean flagA=false;
	private boolean flagB=false;
	private int lastZ=-1;
	private int lastA=-1;
	public int pauseDisplay=0;
	private boolean flagC;
	private boolean flagD;
	private boolean flagE;
	private boolean downPressed;

	private Glyph actorA;

	private Glyph bossActor;
	private Glyph actor;
	private Glyph cameraSprite;

	private int currentSegment;
	private int levelKind = 1;
	private boolean active;
	private int segmentTimer;

	private byte[] activeFrames = null;
	private int fireIndex;
	private int bossSpawnY = -1;
	private int offsetG = 0;
	private int nextState;
	private int returnState;
	private boolean changeLevel = false;
	private int nextTimer;
	private int lastSpawnX;
	private int lastSpawnY;
	private int lastTickC;
	private int leftBound;
	private int rightBound;
	private boolean bossSpawned;
	private byte[][] activeMaps;
	private int lastTickD = -1;

	private int attackTimer;
	private boolean flagN;
	private int spawnDelay;

	private int lowerBound;
	private int lastTickE;
	private int nextSpawnTime;
	private boolean alternate;
	private int activeCount = 0;

	private int deathTimer = -1;
	private Glyph[] sprites = null;
	private int outX;
	private int outY;
	private int scrollPos;
	private int limitZ;
	private int minBound;
	private int maxBound;
	private int patternIndex;
	private long elapsedMs;
	private boolean bounceFlag;


	private int bonusVisible;
	private int bonusIndex;
	private boolean coinsDone;
	private int lastAg = -1;

	private Glyph channelI;
	private Glyph channelJ;

	private int sizeAh;
	private int countdown;
	private int pendingDrop;
	private boolean finished2;
	private boolean flagS;


	private int dropStep;

	private Glyph bgActor;

	private Glyph bottomSprite;
	private Glyph centerSprite;

	private int cameraOffset = 0;
	private int countAm = 0;
	private int countAn = 0;
	private long lastTickMs;
	private int endTick;
	private int shiftAp = 4;
	private short[] currentValues = null;

	private short[] coinTable = null;
	private int[] frameIndex = null;
	private int[] cacheArray = null;
	private int[] delays = null;
	private int[] intArrayD = null;
	private int[] intArrayE = null;
	private int[] intArrayF = null;



	private int itemCount;
	private int offsetBaseY;
	private int baseY2;
	private int baseYLimit;
	private int colWidth;
	private int rangeA;
	private int scaleX;
	private int scaleY;
	private int blockHeight;
	private int blockWidth;
	private int blockGap;
	private int baseX;
	private int baseY;
	public GameScreen canvas = null;



	/**
	 * Besides storing both glyphs, sets GameView.menuLevel and cameraLift to 14, the same pair
	 * configure sets, so either entry path leaves them equal.
	 */
	public Playfield(Glyph camera, Glyph cameraTarget) {
		this.cameraTarget = cameraTarget;
		this.camera = camera;
		GameView.menuLevel = 14;
		this.cameraLift = 14;

	}

	/**
	 * Step 0 puts the cursor on the last item; step 1 plays through soundPlayer with arguments 3
	 * and 10; any other value does nothing.
	 */
	final void handleStep(int n) {
		switch (n) {
		case 0x0:
			// With itemCount 5 the cursor becomes 4; with itemCount 0 it becomes -1.
			this.cursorIndex = this.itemCount - 1;
			return;
		case 0x1:
			this.soundPlayer.play(3, 10);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the four input flags together, so no press carries over into the next round of input
	 * handling.
	 */
	final void resetFlags() {
		this.flagC = false;
		this.flagD = false;
		this.flagE = false;
		this.downPressed = false;
	}

	/**
	 * Resets only gameState (to 1) and indexY (to 0); every other counter and table keeps its
	 * value.
	 */
	final void resetCounters() {
		this.gameState = 1;
		this.indexY = 0;
	}


	/**
	 * Replaces the view size and re-applies the menu level and camera lift of 14, so reconfiguring
	 * never leaves them at another value.
	 */
	final void configure(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		GameView.menuLevel = 14;
		this.cameraLift = 14;

	}


	/**
	 * Acts only while flagPending is set, so calling it when nothing is pending has no effect.
	 */
	public final void finish() {
		if (this.flagPending) {
			takeFlag();
		}
	}

	/**
	 * A negative draw is negated, so -7 gives 7 and 5 is returned as is.
	 */
	private int nextNonNegativeRandom() {
		int v = random.nextInt();
		if (v < 0) {
			return -v;
		}
		return v;
	}


}
