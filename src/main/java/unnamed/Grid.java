/*
 * Draws the road scene each frame from the player car's viewpoint. paint() builds a view matrix
 * from the car's heading and eye, and queues road nodes and roadside models that fall within
 * trackSpan ahead. It then merges the cars into the model list by track position, projects the
 * track outline and calls drawRoad, which paints background layers and ground from the far end
 * toward the camera, drawing models and cars as it passes them. init() and start() must run first:
 * start reads camera.cfg and the stage config, builds the ground gradient, takes the roadside
 * entries from LevelLoader2 and loads road tiles. Much of the state is static (node queue, draw
 * list, spawnPos, roadIndex, sprite pool), so it persists between frames, and destroy() and
 * resetRoad() replace parts of it.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Grid {
    private int sampleCount = 45;
    public Track track;
    /**
     * Set by init() to the Grid that was initialised last.
     */
    public static Grid instance;
    /**
     * Lowest screen row the road strips reach. drawRoad clamps nearY to it and skips strips whose
     * far row lies below it, and start() resets it to 208, the full screen height.
     */
    private static int screenHeight = 208;
    /**
     * Rows added below the screen centre row 104 by screenY. start() replaces the default with the
     * cenOff value from camera.cfg, and fillSkyBand adds one and a half times it to its top row.
     */
    private static int cameraYOffset = 7;
    private static long angle = 45L;
    /**
     * Vertical projection scale used by screenY. 3294198 is half of fullTurn (6588396) in
     * drawRoad, so 3294198 * angle / 360 is half of angle (22.5 degrees) in that angle unit, and
     * the constant is divided by its tangent: a larger angle gives a smaller scale.
     */
    private static long focalY = 114349209288704L / FixedMath.tan(3294198L * Grid.angle / 360L);
    /**
     * Horizontal scale: focalY times 88/104, the ratio of the centre column 88 to the centre row
     * 104 used in screenX and screenY. The division runs first, so any remainder of focalY / 104
     * is dropped.
     */
    private static long focalX = focalY / 104L * 88L;
    private static int zoomLevel = 15;
    /**
     * The view distance ahead of the camera, as a 20-bit fixed value. With zoomLevel 15 it is 1500 *
     * 1048576, about ten road nodes (140.0 apart).
     */
    public static final long trackSpan = zoomLevel * 100L * 1024L * 1024L;
    /**
     * A sixteenth of trackSpan: 93.75 units in 20-bit fixed point at zoomLevel 15.
     */
    public static long bandWidth = trackSpan >> 4;
    /**
     * Twice trackSpan split into 42 steps, about 71.4 units each at zoomLevel 15.
     */
    public static long stepSize = (trackSpan << 1) / 42L;
    private Car playerCar;
    private Car[] cars;
    private int bottomColor;
    /**
     * Model table indexed by the model id in roadData entries and by Track.modelSlots; 255 slots,
     * so ids run from 0 to 254.
     */
    public static Model[] models = new Model[0xff];
    /**
     * Road nodes ahead of the camera, oldest first, each a long[5] of x, y, z, tile set (0 or 1)
     * and track position. paint() appends at the far end and drops passed nodes from the front.
     */
    private static ObjectList renderQueue = new ObjectList();
    /**
     * Row of segments that drawRoad is currently inside. paint() sets it to the farthest node, and
     * drawRoad counts it down as scan lines pass node rows.
     */
    private int nodeIndex = 0;
    /**
     * Track position, in 20-bit fixed point, of the next road node to queue. It steps by 140.0 and
     * wraps modulo track.length, and start() also uses it to choose the first roadData entry.
     */
    public static long spawnPos;
    /**
     * Model id that paint() skips when placing roadData entries. updateEffect sets it to
     * effectCode or to -1; entries with id -1 are never placed anyway, so -1 skips nothing extra.
     */
    private static int effectType;
    private static int effectCode;
    /**
     * Lap limit from Labels: the effect holds while the player's lapsDone is at least 1 and below
     * this value.
     */
    private static int effectThreshold;
    /**
     * Scratch list with one slot per car, for cars still waiting after the road pass of drawRoad.
     * paint() removes every car from drawList and updateDrawOrder inserts each at most once, so it
     * cannot overflow.
     */
    private Car[] nearCars;
    private int colorIndex;
    /**
     * Ground shades, one per node band, blended in start() from Color0 at index 0 to Color1 at the
     * last index.
     */
    private int[] skyGradient;
    /**
     * False when both tile sets share one ground image. Then no node queue is kept, and drawRoad
     * draws one tile set without shade bands.
     */
    private static boolean hasRoad;
    /**
     * Camera track position (player roadPos wrapped into [0, track.length)); camPosFar is that
     * plus trackSpan, wrapped. Node queueing, model placement and the outline all run between the
     * two.
     */
    private long camPos;
    private long camPosFar;
    /**
     * World-to-view matrix rebuilt from the player's heading and eye at the top of each paint().
     * Node projection and fillSegment use it.
     */
    public Matrix camera = new Matrix();
    /**
     * Copy of track.targetPoint from the latest directionAt call; pointBeside offsets it sideways.
     */
    private FixedVec3 camTarget = new FixedVec3();
    /**
     * One shade per road node in view: trackSpan / 140 units, then down to whole units. With
     * trackSpan at 1500.0 the result is 10.
     */
    private static int gradientSteps = (int) (Grid.trackSpan / 140L / 1024L / 1024L);
    /**
     * Defaults that start() replaces with camH and camBack from camera.cfg, multiplied by 1048576
     * into 20-bit fixed point.
     */
    public static long camHeight = 45L * 1024L * 1024L;
    public static long camBack = 239674514L;
    /**
     * Counter whose low bit gives each queued node its tile set, so consecutive nodes alternate
     * between roadTiles[0] and roadTiles[1].
     */
    private int toggle;
    private static int loadedTexCount = 0;
    /**
     * Background layers for drawRoad: layerSpeeds holds each layer's scroll speed as a percentage
     * of the heading, and layerY holds its centre row. drawRoad walks layerY.length entries, so
     * layerSpeeds and bgImages need at least that many.
     */
    public static int[] layerSpeeds = null;
    public static int[] layerY = null;
    public static int[] unusedLayer = null;
    public static int texScale = 1;
    /**
     * loadBgImage fills slots only after this array has been allocated, and destroy() sets it back
     * to null.
     */
    public static Image[] bgImages = null;
    /**
     * With value 49 on stage 0, drawRoad paints a flat skyColor instead of the scrolling layers.
     */
    public static int roadVariant = 1;
    private int skyColor;
    private FixedVec3 tmpPos;
    private FixedVec3 tmpView;
    private static Vec2 tmpVec = new Vec2();
    /**
     * Car indices in the order updateDrawOrder merges them into drawList; paint() re-sorts it each
     * frame.
     */
    private int[] drawOrder;
    /**
     * Index of the next roadData entry to place. Once it reaches roadData.length, placement halts
     * until resetRoad sets a new index.
     */
    public static int roadIndex;
    /**
     * Roadside entries copied from LevelLoader2: [0] track position and [1] lateral offset in
     * whole units (multiplied by 1048576 when used), [2] model id or -1, [3] side code.
     */
    private static int[][] roadData = new int[][] { new int[0] };
    /**
     * Models and cars in track order. Models are appended as their entries fall due, cars are
     * removed and re-merged each frame, and drawRoad walks the list from its last index down.
     */
    private static ObjectList drawList;
    private static Random rng = new Random();
    private boolean firstFrame;
    private static Vec2 camDir = new Vec2();
    private static FixedVec3 camDirPos = new FixedVec3();
    /**
     * Copied at the top of paint(). The lane also sets the line along which nodes are queued and
     * the node where the outline starts.
     */
    private static int playerLane;
    private static long playerSpeed;
    public int horizonLimit;
    /**
     * Pool of 16 ModelInstances reused round-robin through spriteIndex. A seventeenth placement
     * re-prepares the instance used sixteen placements earlier.
     */
    private static ModelInstance[] sprites = new ModelInstance[16];
    private static int spriteIndex;
    /**
     * Screen row and tile set per queued node. It has 48 rows, so renderQueue must not exceed 48
     * nodes; at 140.0 spacing over a 1500.0 span it holds about eleven.
     */
    private int[][] segments;
    private int segmentCount;
    private static FixedVec3 tmpPos2 = new FixedVec3();
    /**
     * Node where the projected outline starts (the player's lane, used as an index) and the node
     * found for its far end.
     */
    private int baseSeg;
    private int curSeg;
    /**
     * Scratch point that fillSegment transforms in place.
     */
    private FixedVec3 segPos;
    /**
     * Projected outline points for drawRoad, each [left x, y, right x, centre x]. Its 96 rows
     * limit how many track nodes can lie between camPos and camPosFar.
     */
    private int[][] segScreen;
    private int segCount;
    /**
     * Road tiles per tile set and width in pixels, built by loadRoadTiles.
     */
    private Image[][] roadTiles;
    /**
     * One pixel row of a ground strip followed by the same row drawn with transform 2. stretchLine
     * samples it when the road is wider than any tile.
     */
    private int[] roadLine;
    /**
     * Number of valid pixels that stretchLine last wrote into lineBuffer. The buffer is shared and
     * sized to the 176-pixel screen width.
     */
    private static int lineWidth;
    private static int[] lineBuffer = new int[176];
    /**
     * True only on stage 0; fillSkyBand does nothing otherwise.
     */
    private static boolean useSimple;
    private static int unusedCounter = 0;
    /**
     * Edges and top row from the previous fillSkyBand call. Being static, they carry over between
     * strips and between frames.
     */
    private static int lastLeft;
    private static int lastRight;
    private static int lastTop;

    public Grid() {
        this.skyColor = 16777215;
        this.tmpPos = new FixedVec3();
        this.tmpView = new FixedVec3();
        this.horizonLimit = 999;
        this.segments = new int[48][2];
        this.baseSeg = 0;
        this.curSeg = -1;
        this.segPos = new FixedVec3();
        this.segScreen = new int[96][4];
        this.roadTiles = new Image[2][208];
    }

    /**
     * Must run before start(): it registers this Grid as instance, empties the model table and the
     * Model and SpriteSheet caches, and starts a new node queue.
     */
    public final void init() {
        instance = this;
        models = new Model[255];
        Model.clearCache();
        SpriteSheet.clearCache();
        renderQueue = new ObjectList();
        System.gc();
    }

    public final void start(Track track, Car[] cars, Config config, Labels labels) {
        // fillSkyBand draws only while useSimple is set, and useSimple is set only on stage 0.
        if (MainCanvas.stageId == 0) {
            useSimple = true;
        } else {
            useSimple = false;
        }
        // camera.cfg values are whole units; camBack and camHeight become 20-bit fixed point.
        Config cameraConfig = new Config("/camera.cfg");
        cameraYOffset = cameraConfig.getInt("cenOff");
        camBack = 1048576L * cameraConfig.getInt("camBack");
        camHeight = 1048576L * cameraConfig.getInt("camH");
        effectCode = config.getInt("es");
        effectType = -1;
        effectThreshold = labels.threshold;
        ModelInstance.resetPools();
        screenHeight = 208;
        // New instances for the 16-slot pool. destroy() leaves the pool empty, so start() must run
        // again before paint().
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new ModelInstance();
        }
        // drawOrder starts as the identity permutation over the cars. paint() re-sorts it every
        // frame.
        this.drawOrder = new int[cars.length];
        // cars needs an entry with kind 0: otherwise playerCar keeps its previous value, which is
        // null on a new Grid, and paint() dereferences it.
        for (int i = 0; i < cars.length; i++) {
            // The car with kind 0 becomes the player car. If there are several, the last one wins.
            if (cars[i].kind == 0) {
                this.playerCar = cars[i];
            }
            this.drawOrder[i] = i;
        }
        this.nearCars = new Car[cars.length];
        int color1 = config.getInt("Color1");
        int color0 = config.getInt("Color0");
        this.skyGradient = new int[gradientSteps];
        System.out.println(String.valueOf(
                new StringBuffer("  SHADOWFOOLOR     ").append(gradientSteps)));
        // blend from Color0 to Color1 over the gradient steps, per channel
        for (int i = 0; i < this.skyGradient.length; i++) {
            int step = i;
            int last = gradientSteps - 1;
            int to = color1;
            int from = color0;
            // Each channel is to * step / last + from * (last - step) / last. With gradientSteps
            // 10 (last 9) and step 3, a channel going from 0 to 255 gives 255 * 3 / 9 = 85. Step 0
            // returns from and step 9 returns to unchanged.
            this.skyGradient[i] = step >= last ? to
                    : (step <= 0 ? from
                            : (to & 0xFF) * step / last + (from & 0xFF)
                                    * (last - step) / last
                                    + ((to >> 8 & 0xFF) * step / last
                                            + (from >> 8 & 0xFF)
                                                    * (last - step) / last << 8)
                                    + ((to >> 16 & 0xFF) * step / last
                                            + (from >> 16 & 0xFF)
                                                    * (last - step) / last << 16));
        }
        this.bottomColor = config.getInt("BColor");
        this.skyColor = config.getInt("skyColor");
        // Exceptions in this block are dropped, so a failure leaves the later steps of the block
        // undone.
        try {
            this.cars = cars;
            this.track = track;
            Grid.drawList = new ObjectList();
            roadData = new int[LevelLoader2.entries.size()][];
            roadIndex = 0;
            // Walks entries from last to first, so roadIndex ends at the lowest index whose
            // position passes isBefore(position, spawnPos), or at 0 if none does.
            for (int i = Grid.roadData.length - 1; i >= 0; i--) {
                Grid.roadData[i] = (int[]) LevelLoader2.entries
                        .elementAt(i);
                if (track.isBefore((long) Grid.roadData[i][0] * 1024L * 1024L, spawnPos)) {
                    roadIndex = i;
                }
            }
            // The loader's list is emptied here, so a later start() without reloading gets an
            // empty roadData and places nothing.
            LevelLoader2.entries
                    .removeAllElements();
            System.gc();
            this.loadRoadTiles(config.getInt("roadIDA"), config.getInt("roadIDB"));
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Builds two sets of road tiles, roadTiles[set][width], where width is 0..207 pixels and each
     * tile is 4 rows high. Only stage 0 uses firstId; any other stage uses secondId for both sets.
     * With equal ids, set 1 aliases set 0 and hasRoad turns false, which disables node striping
     * and the sky bands.
     */
    private void loadRoadTiles(int firstId, int secondId) {
        // Outside stage 0 both sets come from secondId, so the equal-id branch below always
        // applies there.
        if (MainCanvas.stageId != 0) {
            firstId = secondId;
        }
        hasRoad = true;
        this.roadTiles = new Image[2][208];
        Image strip = null;
        try {
            int groundId = firstId;
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    if (firstId == secondId) {
                        hasRoad = false;
                        this.roadTiles[1] = this.roadTiles[0];
                        break;
                    }
                    groundId = secondId;
                }
                Image ground = ImageCache
                        .loadImage(new StringBuffer().append("ground").append(groundId)
                                .toString());
                int width = ground.getWidth();
                int height = ground.getHeight();
                Graphics g = (strip = Image.createImage(width, 4)).getGraphics();
                // Row step in 8.8 fixed point. The 25 tiles (widths 8, 16 … 200) each take a 4-row
                // band starting at height * row / 26. For a 104-pixel ground image rowStep is
                // 1024, giving offsets 0, 4, 8 … 96.
                int rowStep = (height << 8) / 26;
                int row = 0;
                // every 8 tile sizes share one 4-pixel row cut from the ground image
                for (int j = 1; j < 201; j++) {
                    if ((j + 8) % 8 == 0) {
                        int offsetY = row * rowStep >> 8;
                        g.setClip(0, 0, width, 4);
                        // Drawing the ground shifted up by offsetY into the 4-row strip copies
                        // that band. The same strip is redrawn for every width.
                        g.drawImage(ground, 0, -offsetY, 0);
                        this.roadTiles[i][j] = ImageUtil
                                .scaleImage(strip, j, 4, 0);
                        // Widths j+1 to j+7 reuse the tile of width j, so tiles[w] is w rounded
                        // down to a multiple of 8, and indices 201 to 207 reuse the 200 tile.
                        for (int k = 1; k < 8; k++) {
                            this.roadTiles[i][j + k] = this.roadTiles[i][j];
                        }
                        row++;
                    }
                }
                // Widths 0 to 7 get their own scaled copies of the width-8 tile, with width 0
                // taking one pixel.
                for (int k = 0; k < 8; k++) {
                    this.roadTiles[i][k] = ImageUtil.scaleImage(this.roadTiles[i][8], Math.max(k, 1), 4, 0);
                }
            }
            // The 1-row image keeps only the top row of the last strip drawn, which belongs to set
            // 1, or to set 0 when set 1 aliases it. The second copy is drawn with transform 2
            // starting at x = strip width.
            Image doubled;
            Graphics g;
            (g = (doubled = Image.createImage(
                    strip.getWidth() << 1, 1)).getGraphics()).drawImage(
                    strip, 0, 0, 0);
            DrawUtil.drawRegion(g, strip, 0, 0, strip.getWidth(),
                    strip.getHeight(), 2, strip.getWidth(), 0, 0);
            this.roadLine = ImageUtil.getRgb(doubled);
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * Does nothing until bgImages has been allocated. A failed load is ignored and leaves the slot
     * unchanged.
     */
    public static void loadBgImage(String name, int index) {
        if (bgImages != null) {
            try {
                Image image = ImageCache
                        .loadImage(new StringBuffer().append(name).append(".png")
                                .toString());
                bgImages[index] = image;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the shared tmpPos, which the next call overwrites.
     */
    public final FixedVec3 directionAt(long position) {
        // The second argument, 104857600, is 100.0 in fixed point. The track's targetPoint is read
        // right after directionAt because directionAt updates it.
        this.tmpPos.copyFrom(this.track.directionAt(position, 104857600L));
        this.camTarget.copyFrom(this.track.targetPoint);
        return this.tmpPos;
    }

    /**
     * Scales the perpendicular (z, -x) of the track direction by lateral, then offsets the target
     * point by it.
     */
    public final FixedVec3 pointBeside(long position, long lateral) {
        FixedVec3 direction = this.directionAt(position);
        tmpVec.set(direction.z,
                -direction.x);
        tmpVec.scale(lateral);
        // The result is the shared tmpView, which the next pointBeside call overwrites, so callers
        // that need two points must copy the first.
        this.tmpView
                .set(this.camTarget.x - tmpVec.x,
                        this.camTarget.y, this.camTarget.z - tmpVec.z);
        return this.tmpView;
    }

    /**
     * Same sideways offset, but direction and target are taken ahead of position by ahead, and
     * height is added to y.
     */
    public final FixedVec3 pointBeside(long position, long lateral, long height,
                                            long ahead) {
        FixedVec3 direction = this.directionAt(position + ahead);
        tmpVec.set(direction.z,
                -direction.x);
        tmpVec.scale(lateral);
        this.tmpView
                .set(this.camTarget.x - tmpVec.x,
                        this.camTarget.y + height, this.camTarget.z - tmpVec.z);
        return this.tmpView;
    }

    /**
     * Returns a value from i to i2 inclusive. randRange(0, 180) takes the absolute draw modulo 181
     * and adds 0.
     */
    private static int randRange(int i, int i2) {
        int nextInt;
        if ((nextInt = rng.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (i2 + 1 - i) + i;
    }

    /**
     * Perspective projection of a view-space point onto a screen centred at column 88. Both
     * factors drop 10 bits so the product stays within a long. A point with x = 0 lands on column
     * 88, and larger x moves left.
     */
    public static int screenX(FixedVec3 point) {
        return (int) ((-point.x >> 10) * (focalX >> 10) / point.z + 88L);
    }

    /**
     * Same for rows: the centre is 104 plus cameraYOffset, and larger y moves up the screen.
     */
    public static int screenY(FixedVec3 point) {
        return (int) ((-point.y >> 10) * (Grid.focalY >> 10) / point.z + 104L + cameraYOffset);
    }

    /**
     * Drops road tiles, roadData, caches, background images and the sprite pool, then destroys
     * every car. init() and start() have to run again before the next paint().
     */
    public final void destroy() {
        this.roadTiles = null;
        Grid.roadData = null;
        System.out.println("clean  Res!!!");
        models = new Model[255];
        SpriteSheet.clearCache();
        Model.clearCache();
        Grid.drawList = new ObjectList();
        renderQueue = new ObjectList();
        bgImages = null;
        loadedTexCount = 0;
        Grid.sprites = new ModelInstance[16];
        for (int n = 0; n < models.length; n++) {
            models[n] = null;
        }
        for (int n2 = 0; n2 < this.cars.length; n2++) {
            this.cars[n2].destroy();
        }
        System.gc();
    }

    /**
     * Object-to-world counterpart of the view matrix built in paint(). Its rotation is the
     * transpose of that one (m02 is +x here), the translation is the position itself, and m11 is
     * 1.0 in fixed point.
     */
    public static void setupCamera(Matrix matrix, Vec2 direction,
                                   FixedVec3 position) {
        matrix.m00 = direction.z;
        matrix.m01 = 0L;
        matrix.m02 = direction.x;
        matrix.m03 = position.x;
        matrix.m10 = 0L;
        matrix.m11 = 1048576L;
        matrix.m12 = 0L;
        matrix.m13 = position.y;
        matrix.m20 = -direction.x;
        matrix.m21 = 0L;
        matrix.m22 = direction.z;
        matrix.m23 = position.z;
    }

    public final void paint(Graphics graphics) {
        // The heading and eye are copied once, so every step of this frame uses the same camera.
        Grid.camDir.set(
                this.playerCar.heading.x, this.playerCar.heading.z);
        Grid.camDirPos.copyFrom(this.playerCar.eye);
        playerLane = this.playerCar.lane;
        playerSpeed = this.playerCar.speed;
        this.camPos = wrapPos(playerCar.roadPos);
        this.camPosFar = wrapPos(this.camPos + trackSpan);
        // Cleared before this frame's model draws.
        ModelInstance.maxDepth = 0L;
        Matrix matrix = this.camera;
        Vec2 dir = Grid.camDir;
        FixedVec3 eye = Grid.camDirPos;
        // View rotation about the vertical axis from the heading (x, z). The translation moves the
        // eye to the origin, and >> 20 drops the extra fixed-point scale of the products.
        matrix.m00 = dir.z;
        matrix.m01 = 0L;
        matrix.m02 = -dir.x;
        matrix.m03 = -(eye.x
                * matrix.m00 + eye.z * matrix.m02) >> 20;
        matrix.m10 = 0L;
        matrix.m11 = 1048576L;
        matrix.m12 = 0L;
        matrix.m13 = -eye.y;
        matrix.m20 = dir.x;
        matrix.m21 = 0L;
        matrix.m22 = dir.z;
        matrix.m23 = -(eye.x
                * matrix.m20 + eye.z * matrix.m22) >> 20;
        long nearPos = this.camPos;
        long farPos = this.camPosFar;
        if (Grid.hasRoad) {
            // Queues a node every 140.0 along the player's lane for as long as isBefore(farPos,
            // spawnPos) holds, so the queue reaches just past the far end of the view. spawnPos
            // wraps at track.length.
            for (boolean ahead = this.track.isBefore(
                    farPos, Grid.spawnPos); ahead; ahead = this.track.isBefore(farPos,
                    Grid.spawnPos)) {
                FixedVec3 point = this.track.pointOn(
                        Grid.spawnPos, Grid.playerLane);
                long[] node = {point.x,
                        point.y, point.z,
                        (this.toggle++) & 0x1, Grid.spawnPos};
                Grid.renderQueue.add(node);
                Grid.spawnPos = (Grid.spawnPos + 140L * 1024L * 1024L)
                        % this.track.length;
            }
            int passed;
            // passed counts leading nodes up to the first one for which isBefore(node position,
            // nearPos) holds.
            for (passed = 0; passed < Grid.renderQueue.size(); passed++) {
                long[] node = (long[]) Grid.renderQueue.get(passed);
                if (this.track.isBefore(node[4], nearPos)) {
                    break;
                }
            }
            // drop the nodes the camera has already passed
            if (passed != 0) {
                ObjectList list = Grid.renderQueue;
                int first = 0;
                int last = passed - 1;
                if (0 > last) {
                    first = last;
                    last = 0;
                }
                // count equals passed here: later items shift down by passed, and size shrinks by
                // the same amount.
                int count = last - first + 1;
                for (int j = last + 1; j < list.size; j++) {
                    list.items[j - count] = list.items[j];
                }
                for (int j = list.size - (count - 1); j < list.size; j++) {
                    list.items[j] = null;
                }
                list.size -= count;
            }
            // Projects every node. segmentCount is the last row, the most recently queued node,
            // where drawRoad starts.
            this.segmentCount = Grid.renderQueue.size() - 1;
            for (int i = Grid.renderQueue.size() - 1; i >= 0; i--) {
                long[] node = (long[]) Grid.renderQueue.get(i);
                Grid.tmpPos2.set(node[0], node[1],
                        node[2]);
                this.camera.transformPoint(Grid.tmpPos2);
                this.segments[i][0] = screenY(Grid.tmpPos2);
                this.segments[i][1] = (int) node[3];
            }
            this.nodeIndex = this.segmentCount;
        }
        // Cars are removed from the whole list because updateDrawOrder re-merges them. Models are
        // released from the front only until the first one that fails isBefore(nearPos, trackPos);
        // after that, checking stops.
        int checking = 1;
        for (int j = 0; j < Grid.drawList.size(); j++) {
            Object obj;
            if ((obj = drawList.get(j)) instanceof Car) {
                Grid.drawList.remove(obj);
                --j;
            } else if (checking != 0) {
                ModelInstance modelInstance;
                if (this.track.isBefore(nearPos,
                        (modelInstance = (ModelInstance) obj).trackPos)) {
                    Grid.drawList.remove(modelInstance);
                    modelInstance
                            .release();
                    --j;
                } else {
                    checking = 0;
                }
            }
        }
        // Places roadData entries while isBefore(farPos, entry position) holds. An entry whose id
        // equals effectType is skipped with the index wrapping; any other entry advances the
        // index, and the loop stops at the end of the array.
        if (roadIndex != Grid.roadData.length) {
            boolean due = this.track.isBefore(
                    farPos,
                    (long) Grid.roadData[roadIndex][0] * 1024L * 1024L);
            while (due) {
                int modelId;
                if ((modelId = Grid.roadData[roadIndex][2]) == effectType) {
                    roadIndex = (roadIndex + 1)
                            % Grid.roadData.length;
                } else {
                    // marked is true when the model id is listed in Track.markedModels; outer is
                    // true for side codes beyond ±10.
                    if (modelId != -1) {
                        boolean marked = false;
                        if (Track.markedModels != null) {
                            for (int m = 0; m < Track.markedModels.length; m++) {
                                if (modelId == Track.markedModels[m]) {
                                    marked = true;
                                    break;
                                }
                            }
                        }
                        int side;
                        boolean outer = Math.abs(side = roadData[roadIndex][3]) > 10;
                        // Side codes: -1 and -11 place the model at the negated lateral offset; 0,
                        // 1 and 11 place it at the stored offset; 2 and 12 place it at both, using
                        // two pool instances. Any other code places nothing but still advances
                        // roadIndex.
                        switch (side) {
                            case -11:
                            case -1:
                                Grid.drawList
                                        .add(Grid.sprites[spriteIndex].prepare(Grid.models[modelId],
                                                1048576L * Grid.roadData[roadIndex][0], -Grid.roadData[roadIndex][1] * 1024L * 1024L, this, outer,
                                                marked));
                                Grid.spriteIndex = (spriteIndex + 1) % 16;
                                break;
                            case 0:
                                Grid.drawList
                                        .add(Grid.sprites[spriteIndex].prepare(Grid.models[modelId],
                                                1048576L * Grid.roadData[roadIndex][0], 1048576L * Grid.roadData[roadIndex][1], this, outer,
                                                marked));
                                Grid.spriteIndex = (spriteIndex + 1) % 16;
                                break;
                            case 1:
                            case 11:
                                Grid.drawList
                                        .add(Grid.sprites[spriteIndex].prepare(Grid.models[modelId],
                                                1048576L * Grid.roadData[roadIndex][0], 1048576L * Grid.roadData[roadIndex][1], this, outer,
                                                marked));
                                Grid.spriteIndex = (spriteIndex + 1) % 16;
                                break;
                            case 2:
                            case 12:
                                Grid.drawList
                                        .add(Grid.sprites[spriteIndex].prepare(Grid.models[modelId],
                                                1048576L * Grid.roadData[roadIndex][0], 1048576L * Grid.roadData[roadIndex][1], this, outer,
                                                marked));
                                Grid.spriteIndex = (spriteIndex + 1) % 16;
                                Grid.drawList
                                        .add(Grid.sprites[spriteIndex].prepare(Grid.models[modelId],
                                                1048576L * Grid.roadData[roadIndex][0], -Grid.roadData[roadIndex][1] * 1024L * 1024L, this, outer,
                                                marked));
                                Grid.spriteIndex = (spriteIndex + 1) % 16;
                                break;
                            default:
                                break;
                        }
                    }
                    // At the end of roadData the loop stops without wrapping, and the outer check
                    // blocks placement until resetRoad.
                    if (++roadIndex == Grid.roadData.length) {
                        due = false;
                        continue;
                    }
                }
                due = this.track.isBefore(
                        farPos,
                        (long) Grid.roadData[roadIndex][0] * 1024L * 1024L);
            }
        }
        // order cars by their position ahead of the camera
        for (int k = 0; k < this.drawOrder.length; k++) {
            for (int l = k + 1; l < this.drawOrder.length; l++) {
                int first = this.drawOrder[k];
                int second = this.drawOrder[l];
                long firstPos = this.cars[first].trackPos;
                long secondPos = this.cars[second].trackPos;
                // A pair is swapped when both pass isBefore(camPosFar, pos) and
                // isBefore(secondPos, firstPos) holds, or when only the second passes, so passing
                // cars move toward the front.
                boolean firstIn = this.track.isBefore(this.camPosFar, firstPos);
                boolean secondIn = this.track.isBefore(this.camPosFar, secondPos);
                boolean swap = false;
                if (firstIn && secondIn) {
                    if (this.track.isBefore(secondPos, firstPos)) {
                        swap = true;
                    }
                } else if (secondIn && !firstIn) {
                    swap = true;
                }
                if (swap) {
                    this.drawOrder[k] = second;
                    this.drawOrder[l] = first;
                }
            }
        }
        this.updateDrawOrder(nearPos, farPos);
        // Half the road width: half of the track's spanLength times 20, which fillSegment adds on
        // each side of the centre.
        long halfWidth = this.track.spanLength / 2L * 20L;
        long segStart = this.camPos;
        long segEnd = this.camPosFar;
        this.segCount = 0;
        int length = this.track.nodePositions.length;
        // The outline starts at the player's lane used as a node index and ends at the node that
        // indexOf finds for segEnd.
        this.baseSeg =
                Grid.playerLane;
        this.curSeg =
                this.track.indexOf(segEnd, this.baseSeg);
        this.segPos
                .copyFrom(this.track.segmentPoint(segStart,
                        this.baseSeg));
        this.fillSegment(this.segPos,
                this.segScreen[this.segCount++], halfWidth);
        // Counts the nodes after baseSeg through curSeg, modulo length - 1. With length 21,
        // baseSeg 18 and curSeg 2: (2 - 18 + 20) % 20 = 4, so nodes 19, 0, 1 and 2 are added.
        int between = (this.curSeg - this.baseSeg + (length - 1))
                % (length - 1);
        for (int j = 0; j < between; j++) {
            int node = (this.baseSeg + 1 + j) % (length - 1);
            this.segPos
                    .copyFrom(this.track.nodePoint(node));
            this.fillSegment(this.segPos,
                    this.segScreen[this.segCount++], halfWidth);
        }
        // The far end is projected last, so segCount ends at between + 2 rows.
        this.segPos.copyFrom(this.track.segmentPoint(segEnd,
                this.curSeg));
        this.fillSegment(this.segPos, this.segScreen[this.segCount], halfWidth);
        ++this.segCount;
        graphics.setClip(0, 0, 176, 208);
        // Order matters: drawRoad paints background, ground, models and cars. The effectType set
        // by updateEffect only affects the next frame's placement, and speed lines go over
        // everything.
        this.drawRoad(graphics);
        this.updateEffect();
        // Two ray pairs per frame while nitroLevel is non-zero and the car is not done.
        if (playerCar.nitroLevel != 0 && !playerCar.done) {
            drawSpeedLines(graphics);
            drawSpeedLines(graphics);
        }
    }

    /**
     * The effect is active only while lapsDone is at least 1 and below the threshold from Labels.
     */
    private void updateEffect() {
        if (playerCar.lapsDone < effectThreshold
                && playerCar.lapsDone >= 1) {
            effectType = effectCode;
        } else {
            effectType = -1;
        }
    }

    /**
     * Draws one random pair of opposite rays around the clip centre. On a 176 by 208 clip, inner
     * is 58 to 88 and outer 88 to 138 pixels from the centre.
     */
    public static void drawSpeedLines(Graphics graphics) {
        if (Labels.noSpeedLines) {
            return;
        }
        graphics.setColor(15461355);
        int inner = randRange(graphics.getClipWidth() / 3, graphics.getClipWidth() / 2);
        int outer = randRange(graphics.getClipWidth() / 2, graphics.getClipHeight() / 3 << 1);
        int centerX = graphics.getClipWidth() >> 1;
        int centerY = graphics.getClipHeight() >> 1;
        int degrees;
        // Below 90 the rays point up-left and down-right; above 90 the angle is mirrored as 180 -
        // degrees, giving up-right and down-left; exactly 90 draws nothing. degrees * 3294198 /
        // 180 converts to the angle unit in which fullTurn (6588396) is a full circle.
        if ((degrees = randRange(0, 180)) < 90) {
            long sine = FixedMath.sin(degrees * 3294198L / 180L);
            long cosine = FixedMath.cos(degrees * 3294198L / 180L);
            graphics.drawLine(centerX - (int) (inner * cosine >> 20), centerY - (int) (inner * sine >> 20),
                    centerX - (int) (outer * cosine >> 20), centerY - (int) (outer * sine >> 20));
            graphics.drawLine(centerX + (int) (inner * cosine >> 20), centerY + (int) (inner * sine >> 20),
                    centerX + (int) (outer * cosine >> 20), centerY + (int) (outer * sine >> 20));
            return;
        }
        if (degrees > 90) {
            long sine = FixedMath.sin((180 - degrees) * 3294198L / 180L);
            long cosine = FixedMath.cos((180 - degrees) * 3294198L / 180L);
            graphics.drawLine(centerX + (int) (inner * cosine >> 20), centerY - (int) (inner * sine >> 20),
                    centerX + (int) (outer * cosine >> 20), centerY - (int) (outer * sine >> 20));
            graphics.drawLine(centerX - (int) (inner * cosine >> 20), centerY + (int) (inner * sine >> 20),
                    centerX - (int) (outer * cosine >> 20), centerY + (int) (outer * sine >> 20));
        }
    }

    /**
     * Paints from the far end of the outline toward the camera. After each strip, the last undrawn
     * drawList object is compared with the node at that strip. If it lies beyond the node it is
     * drawn, and seg is restored so the same boundary is tested against the next object. Whatever
     * remains is drawn after the last strip.
     */
    private void drawRoad(Graphics g) {
        firstFrame = true;
        // Strip seg spans segScreen[seg] (near) to segScreen[seg + 1] (far), so the last row has
        // no strip of its own.
        int seg = segCount - 2;
        int drawnSeg = -1;
        int objIndex = Grid.drawList.size - 1;
        colorIndex = 0;
        while (seg >= 0) {
            // drawnSeg stops a revisited seg, restored after an object draw, from being painted
            // twice.
            if (seg != drawnSeg) {
                int[] near = segScreen[seg];
                int[] far = segScreen[seg + 1];
                int nearLeft = near[0];
                int nearRight = near[2];
                int nearY = near[1];
                int farLeft = far[0];
                int farRight = far[2];
                int farY = far[1];
                int nearCenter = near[3];
                int farCenter = far[3];
                // On the first strip only: bottomColor and the background go above the farthest
                // row, and the first ground shade below it, so later strips paint over that base.
                if (firstFrame) {
                    firstFrame = false;
                    g.setClip(0, 0, 176, 208);
                    g.setColor(bottomColor);
                    g.setClip(0, 0, 176, farY);
                    g.fillRect(0, 0, 176, farY);
                    g.setClip(0, 0, 176, 208);
                    if (roadVariant != 49 || MainCanvas.stageId != 0) {
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipHeight = g.getClipHeight();
                        long fullTurn = 6588396L;
                        int[] layerYArr = layerY;
                        int[] speeds = layerSpeeds;
                        Image image = bgImages[0];
                        long heading = FixedMath.atan2(playerCar.heading.z, playerCar.heading.x);
                        // scroll each background layer with the heading
                        for (int i = 0; i < layerY.length; i++) {
                            Image layer = bgImages[i];
                            int iw = layer.getWidth();
                            // speeds are percentages of the heading. The shift is wrapped into
                            // [0, 2*pi) before mapping to the image width.
                            long shift = -heading * speeds[i] / 100;
                            long wrapped = (shift % fullTurn + fullTurn) % fullTurn;
                            // Example: speed 50 and heading 1048576 give shift -524288 and wrapped
                            // 6064108. For a 176-wide layer the offset is 6064108 * 176 / 6588396
                            // = 161, so copies start at x = -161 and repeat every 176 pixels.
                            int offset = (clipX + (int) (wrapped * iw / fullTurn)) % iw;
                            for (int x = -offset; x < 176; x += iw) {
                                // Anchor 6 is LEFT | VCENTER, so layerY gives each layer's centre
                                // row.
                                g.drawImage(layer, x, layerYArr[i], 6);
                            }
                        }
                        // A 10-row band of bottomColor starting at the top edge of the first
                        // layer.
                        g.setColor(bottomColor);
                        g.fillRect(
                                0,
                                layerYArr[0] - image.getHeight() / 2,
                                176, 10);
                        g.setClip(clipX, clipY, 176, clipHeight);
                    } else {
                        g.setColor(skyColor);
                        g.fillRect(0, 0, 176, farY);
                    }
                    horizonLimit = 999;
                    g.setColor(skyGradient[0]);
                    g.fillRect(0, farY, 176, 208);
                    g.setClip(0, 0, 176, 208);
                }
                int height;
                // Strips of zero or negative height, or strips starting below screenHeight, are
                // skipped. A strip running past the bottom is cut at screenHeight.
                if ((height = nearY - farY) > 0 && farY <= screenHeight) {
                    if (nearY > screenHeight) {
                        nearY = screenHeight;
                    }
                    // 262144 is 4 << 16, and the scan moves 4 rows per step, so each edge advances
                    // by delta * 4 / height in 16.16 fixed point. For height 40 and a 20-pixel
                    // edge change, scale is 6553 and the step 131060, about 2 pixels per band.
                    int scale = 262144 / height;
                    int leftStep = (nearLeft - farLeft) * scale;
                    int rightStep = (nearRight - farRight) * scale;
                    int centerStep = (nearCenter - farCenter) * scale;
                    int left = farLeft << 16;
                    int right = farRight << 16;
                    int center = farCenter << 16;
                    int nodeY = 0;
                    int tileSet = 0;
                    g.setColor(skyGradient[colorIndex]);
                    // Bands start with the tile set of the current node, whose screen row marks
                    // where the next shade change happens.
                    if (hasRoad) {
                        int[] node = segments[nodeIndex];
                        nodeY = node[0];
                        tileSet = node[1];
                        fillSkyBand(g, left, right, farY, nearY);
                    }
                    Image[] tiles = roadTiles[tileSet];
                    int tileCount = tiles.length;
                    for (int y = farY; y < nearY; y += 4) {
                        // Passing a node row switches to that node's tile set and the next
                        // gradient shade, held at the last shade. colorIndex carries over between
                        // strips and is reset once per frame.
                        if (hasRoad && y > nodeY && nodeIndex > 0) {
                            nodeIndex--;
                            int[] node = segments[nodeIndex];
                            nodeY = node[0];
                            tiles = roadTiles[node[1]];
                            int shade = ++colorIndex;
                            if (shade >= gradientSteps) {
                                colorIndex--;
                                shade = gradientSteps - 1;
                            }
                            g.setColor(skyGradient[shade]);
                            fillSkyBand(g, left, right, y, nearY);
                        }
                        if (y == farY) {
                            g.setClip(0, farY, 176, height);
                        }
                        int leftWidth = center - left >> 16;
                        int rightWidth = right - center >> 16;
                        // Four full-width lines in the current shade lay down the ground under
                        // this band's road tiles.
                        for (int i = 0; i < 4; i++) {
                            g.drawLine(0, y + i, 176, y + i);
                        }
                        int remaining;
                        int nextX;
                        // The left half uses the tile for its width. Tiles come in steps of 8, so
                        // the leftover (0 to 7 pixels) is carried into the right half's index to
                        // keep the total width. Example: leftWidth 45 takes the 40 tile, remaining
                        // is 5, and rightWidth 45 looks up tile 50, which is 48 wide.
                        if (leftWidth < tileCount) {
                            int x = left >> 16;
                            Image tile = tiles[leftWidth];
                            int tileWidth = tile.getWidth();
                            remaining = leftWidth - tileWidth;
                            nextX = x + tileWidth;
                            g.drawImage(tile, x, y, 0);
                        } else {
                            // The left half is wider than the table, so no left tile is drawn.
                            // remaining becomes 208 - 200 - 1 = 7 and nextX is the centre column,
                            // so the right half looks up rightWidth + 7.
                            int x = center >> 16;
                            Image tile = tiles[tileCount - 1];
                            int tileWidth = tile.getWidth();
                            int tileHeight = tile.getHeight();
                            remaining = tileCount - tileWidth - 1;
                            nextX = (x - tileWidth) + tileWidth;
                            g.setClip(0, y, 176, tileHeight);
                        }
                        int rightIndex;
                        // The right half's tile is drawn with transform 2, starting at nextX.
                        if ((rightIndex = rightWidth + remaining) < tileCount) {
                            Image tile = tiles[rightIndex];
                            int tileWidth = tile.getWidth();
                            DrawUtil.drawRegion(g, tile, 0, 0, tileWidth,
                                    tile.getHeight(), 2, nextX,
                                    y, 0);
                        } else {
                            // too wide for a tile: stretch the road line instead
                            int x = left >> 16;
                            // span is the full road width in pixels. The stretched roadLine is cut
                            // to the columns visible on the 176-pixel screen.
                            int span = leftWidth + rightIndex;
                            if (x < 0) {
                                int cut = Math.abs(x);
                                // Left edge off screen: start and end are fractions of the road in
                                // 16.16. Example: x = -50 and span 300 give start 10922 and
                                // visible 250, so end = 226 * 65536 / 300 = 49373, and 176 pixels
                                // are drawn from column 0.
                                int start = (cut << 16) / span;
                                int visible = span + x;
                                int endPixel;
                                int end;
                                if (visible > 176) {
                                    endPixel = Math.abs(x) + 176;
                                    end = (endPixel << 16) / span;
                                } else {
                                    endPixel = span;
                                    end = 65536;
                                }
                                int count = Math.abs(endPixel - cut);
                                int[] lineData;
                                if ((lineData = stretchLine(roadLine, start, end, count)) != null) {
                                    for (int i = 0; i < 4; i++) {
                                        g.drawRGB(lineData, 0, lineWidth,
                                                0, y + i, lineWidth,
                                                1, true);
                                    }
                                }
                            } else {
                                int endPixel;
                                int end;
                                // Left edge on screen: the line is cut at the right edge. Example:
                                // x = 20 and span 200 give endPixel 156, end 51118 and 156 pixels
                                // from column 20. Each row first gets a full-width line in the
                                // current shade.
                                if (span + x > 176) {
                                    endPixel = 176 - x;
                                    end = (endPixel << 16) / span;
                                } else {
                                    endPixel = span;
                                    end = 65536;
                                }
                                int count = Math.abs(endPixel);
                                int[] lineData;
                                if ((lineData = stretchLine(roadLine, 0, end, count)) != null) {
                                    for (int i = 0; i < 4; i++) {
                                        g.drawLine(0, y + i, 176, y + i);
                                        g.drawRGB(lineData, 0, lineWidth,
                                                x, y + i, lineWidth,
                                                1, true);
                                    }
                                }
                            }
                        }
                        // Moves the edges on to the next 4-row band.
                        left += leftStep;
                        right += rightStep;
                        center += centerStep;
                    }
                    g.setClip(0, 0, 176, 208);
                }
            }
            drawnSeg = seg;
            // Node at the near end of this strip: seg counts from baseSeg, wrapped modulo length -
            // 1.
            int pointIdx = (baseSeg + seg)
                    % (track.nodePositions.length - 1);
            long pointZ = track.nodePositions[pointIdx];
            seg--;
            // Objects are taken from the far end of drawList. A car other than the player's is
            // drawn once isBefore(car.trackPos, pointZ) holds; the player's car and cars that fail
            // the test wait for later strips.
            if (objIndex >= 0) {
                Object obj = Grid.drawList.items[objIndex];
                if (obj instanceof Car) {
                    Car car = (Car) obj;
                    if (car != playerCar
                            && track.isBefore(car.trackPos, pointZ)) {
                        car.draw(g, camPos, playerSpeed, this);
                        objIndex--;
                        seg++;
                    }
                    continue;
                }
                ModelInstance mi = (ModelInstance) obj;
                if (track.isBefore(mi.trackPos, pointZ)) {
                    long rd;
                    // Distance from the player, brought forward a lap when it is more than half a
                    // track behind. Example: length 1000, model at 10 and player at 990 give -980,
                    // which becomes 20.
                    if ((rd = mi.trackPos - playerCar.trackPos) < -track.length / 2L) {
                        rd = (rd + track.length)
                                % track.length;
                    }
                    mi.draw(g, camPos, rd, null);
                    objIndex--;
                    seg++;
                }
            }
        }
        // Objects left after the last strip: models are drawn at once, while cars are gathered and
        // drawn after them, the player's car through drawNear.
        int nearCount = 0;
        for (int j = objIndex; j >= 0; j--) {
            Object obj = Grid.drawList.items[j];
            if (obj instanceof Car) {
                nearCars[nearCount] = (Car) obj;
                nearCount++;
            } else {
                ModelInstance mi = (ModelInstance) obj;
                long rd;
                if ((rd = mi.trackPos - playerCar.trackPos) < -track.length / 2L) {
                    rd = (rd + track.length) % track.length;
                }
                mi.draw(g, camPos, rd, null);
            }
        }
        if (nearCount != 0) {
            for (int fi = 0; fi < nearCount; fi++) {
                if (nearCars[fi] == playerCar) {
                    nearCars[fi].drawNear(g, this);
                } else {
                    nearCars[fi].draw(g, camPos, playerSpeed, this);
                }
            }
            return;
        }
    }

    /**
     * Points placement at targetIdx, restarts the pool at slot 0 and empties drawList without
     * releasing its instances.
     */
    public static void resetRoad(int targetIdx) {
        Grid.roadIndex = targetIdx;
        Grid.spriteIndex = 0;
        Grid.drawList = new ObjectList();
    }

    /**
     * Hides or shows the model in the table slot that Track.modelSlots gives for index mi.
     */
    public static void setModelVisible(int mi, boolean flag) {
        models[Track.modelSlots[mi]].hidden = !flag;
    }

    /**
     * Merges the sorted cars into drawList in track order. drawList is scanned from its far end. A
     * car goes in just past the first model it isBefore, and ci++ retests the same model against
     * the next car. Each car's sprites are placed as it is inserted. The pass stops at the first
     * car that isBefore nearPos.
     */
    private void updateDrawOrder(long nearPos, long farPos) {
        if (drawOrder.length == 0) {
            return;
        }
        int next = 0;
        for (int ci = Grid.drawList.size - 1; ci >= 0; ci--) {
            if (next >= drawOrder.length) {
                return;
            }
            ModelInstance mi = (ModelInstance) Grid.drawList.items[ci];
            Car car = cars[drawOrder[next]];
            long carPos = car.trackPos;
            if (track.isBefore(nearPos, carPos)) {
                return;
            }
            // A car failing isBefore(farPos, carPos) is skipped, and ci++ keeps the same model for
            // the next car.
            if (track.isBefore(farPos, carPos)) {
                if (track.isBefore(carPos, mi.trackPos)) {
                    if (car.sprites != null) {
                        for (int e = 0; e < car.sprites.length; e++) {
                            car.sprites[e].setPosition(car.spritePos, car.trackPos);
                        }
                    }
                    if (ci + 1 >= Grid.drawList.size) {
                        Grid.drawList.add(car);
                    } else {
                        Grid.drawList.insert(ci + 1, car);
                    }
                    next++;
                    ci++;
                }
            } else {
                next++;
                ci++;
            }
        }
        // Cars left after every model has been passed go to index 0, each ahead of the one
        // inserted before it, until one meets isBefore(nearPos, carPos).
        while (next < drawOrder.length) {
            Car car = cars[drawOrder[next]];
            long carPos = car.trackPos;
            if (track.isBefore(nearPos, carPos)) {
                return;
            }
            if (car.sprites != null) {
                for (int e = 0; e < car.sprites.length; e++) {
                    car.sprites[e].setPosition(car.spritePos, car.trackPos);
                }
            }
            Grid.drawList.insert(0, car);
            next++;
        }
    }

    /**
     * Maps n into [0, track.length) for n from -track.length upward. With length 1000, -30 gives
     * 970 and 1250 gives 250.
     */
    private long wrapPos(long n) {
        return (n + track.length)
                % track.length;
    }

    // stores screen x of the left edge, screen y, right edge and center
    private void fillSegment(FixedVec3 point, int[] screen, long halfWidth) {
        // transformPoint rewrites point in place, so the caller's segPos holds view coordinates
        // afterwards. Depth is raised to at least 80.0 (83886080 in 20-bit fixed point), so
        // screenX and screenY never divide by zero or by a point behind the eye.
        this.camera.transformPoint(point);
        if (point.z < 83886080L) {
            point.z = 83886080L;
        }
        screen[3] = screenX(point);
        // Adding halfWidth moves left on screen because screenX negates x. The row is the same for
        // all three points.
        point.x += halfWidth;
        screen[0] = screenX(point);
        screen[1] = screenY(point);
        point.x -= halfWidth << 1;
        screen[2] = screenX(point);
    }

    /**
     * Samples array from fraction start to fraction end (16.16 of its length) into count pixels
     * using a 16.16 step. Example: a 400-entry array with start 0, end 65536 and count 200 gives
     * step 131072, taking every second entry. The result is the shared lineBuffer, so count must
     * not exceed 176; the callers cap it at the screen width.
     */
    private static int[] stretchLine(int[] array, int start, int end,
                                     int count) {
        // Nothing is drawn when the start is at or past the end of the line, the end is negative,
        // or count is zero or less.
        if (start >= 65536 || end < 0 || count <= 0) {
            return null;
        }
        int length = array.length;
        int from = length * start;
        int step = (length * end - from) / count;
        int pos = from;
        int i = 0;
        // Unrolled by eight up to the largest multiple of 8 not above count; the loop below
        // finishes the rest.
        while (i < count / 8 << 3) {
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
        }
        while (i < count) {
            lineBuffer[i++] = array[pos >> 16];
            pos += step;
        }
        lineWidth = count;
        return lineBuffer;
    }

    /**
     * Only on stage 0: fills the current colour around the previous call's band, using its edges
     * and top row. top falls as y rises: with offset 7, y = 120 gives 10 + 208 - 120 = 98.
     */
    private static void fillSkyBand(Graphics graphics, int left, int right,
                                    int y, int bottom) {
        if (!useSimple)
            return;
        int top = cameraYOffset * 3 / 2 + 208 - y;
        int leftX = left >> 16;
        int rightX = right >> 16;
        // Nothing is filled while lastRight is 0, as before the first call.
        if (lastRight != 0) {
            // Near the bottom of the screen, the fill covers the full width above lastTop and the
            // sides outside the last edges down to y. Otherwise it covers the area between the
            // current edges from top to lastTop, plus the gaps between current and last edges.
            if (bottom >= screenHeight - 4) {
                graphics.setClip(0, 0, 176, lastTop);
                graphics.fillRect(0, 0, 176, lastTop);
                graphics.setClip(0, lastTop, lastLeft, y - lastTop);
                graphics.fillRect(0, lastTop, lastLeft, y - lastTop);
                graphics.setClip(lastRight, lastTop, 176 - lastRight, y
                        - lastTop);
                graphics.fillRect(lastRight, lastTop, 176 - lastRight, y
                        - lastTop);
            } else {
                graphics.setClip(leftX, top, rightX - leftX, lastTop - top);
                graphics.fillRect(leftX, top, rightX - leftX, lastTop - top);
                graphics.setClip(leftX, lastTop, lastLeft - leftX, y - lastTop);
                graphics.fillRect(leftX, lastTop, lastLeft - leftX, y - lastTop);
                graphics.setClip(lastRight, lastTop, rightX - lastRight, y
                        - lastTop);
                graphics.fillRect(lastRight, lastTop, rightX - lastRight, y
                        - lastTop);
            }
            graphics.setClip(0, 0, 176, screenHeight);
        }
        // Kept for the next call, whether in this strip, the next strip or the next frame.
        lastLeft = leftX;
        lastRight = rightX;
        lastTop = top;
    }
}
