/*
 * Shows the post-race results panel, counts up the five category scores, the total and the money,
 * and then leaves to another game state once a softkey's press animation has played. The
 * constructors copy the race results and build every image up front through loadResources. render
 * is called each frame with the key bits, draws the current state, and ends by passing the keys to
 * handleKeys. handleKeys mostly sets press flags that render acts on after the key animation,
 * though a few paths leave directly. State 0 is the results panel with an optional new-record
 * banner and car-unlock overlay, and state 1 scrolls a story text after the ending race. Leaving
 * is signalled through the public finished flag and MainCanvas.nextState, usually along with
 * clearing MainCanvas.totalScore and scores.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Screen; loadImages and loadAnimation also act as frame-loading callbacks when this
 * object is passed to ResourceLoader.loadAnimation.
 */
public final class RaceResultScreen implements Screen {
    // Fields
    private boolean won;
    private boolean newRecord;                 // Whether record was broken
    private int playerTime;                    // Player's race time
    private int recordTime;                    // Track record time
    private Image resultImage;                 // WIN/LOSE image
    private Image recordBannerImage;           // "breakrecord" banner
    /**
     * Incremented once per state-0 frame; drives the every-third-frame score steps and the banner
     * timing.
     */
    private int frameCount;
    private int[] targetValues;                // Target values [超越, 摧毁, 液氮, 漂移, 破记录]
    /**
     * Per-row count-up values, capped at the matching targetValues entry, so targetValues must
     * hold at least five entries.
     */
    private int[] animValues = new int[5];     // Animated displayed values
    private int totalTarget;                   // Total score
    private int totalShown;                    // Animated total display
    /**
     * Starts at money minus totalTarget so the count-up ends at gameData.money, e.g. money 1200
     * and total 300 start it at 900, reaching 1200 after six frames of +50.
     */
    private int bonusShown;                    // Animated money display
    /**
     * A row is marked done once its value reaches its target, and each newly done row reveals one
     * more row.
     */
    private boolean[] valueDone = new boolean[5];
    /**
     * Grows by one per finished row and is clamped to 5; reaching 5 starts the total and money
     * count-ups.
     */
    private int visibleRows = 1;               // Top row visible initially

    // Resources
    private Image speedNumImage;               // speed_num
    private Image resultNumImage;              // result_num
    private Image dollarImage1;                // dollar_1
    private Image dollarImage2;                // dollar_2

    // Car unlock fields
    private int carId = -1;                    // Car to unlock, -1 for none
    /**
     * Static, so it outlives the screen; set in loadResources when a car is unlocked and reset on
     * the lost-race path of the left softkey.
     */
    public static int selectedCar = -1;        // Car unlocked on this screen, -1 for none
    private Image carViewImage;                // sv{id} car image
    private Image carsImage;                   // getcars image
    private int carX;                          // Current x of the overlay images (slides in from left up to screen center)
    private int carY;                          // getcars image y position
    private Image alphaBlockImage;             // alpha_block, tiled overlay background
    private boolean carAnimDone;               // True after car slide-in animation completes
    private boolean carAnimStarted;            // True after the left softkey started the car animation
    public boolean finished;                   // Set when the screen is done
    private CarConfig gameData;
    /**
     * Besides the skip key, also set when the money count-up reaches gameData.money; the left
     * softkey is ignored until it is true.
     */
    private boolean skipRequested;             // Count-up animation skipped or completed
    private Image retryImage;                  // Right softkey image ("返回")
    private Image softkeyImage;                // Left softkey image ("继续" / "重赛" / "返回")
    private Image confirmImage;                // "确定" softkey image (car unlock)
    private PlacedSprite leftSoftKey;          // Left softkey animation
    private PlacedSprite rightSoftKey;         // Right softkey animation
    private boolean leftPressed;
    private boolean rightPressed;
    private int state;                         // 0=result, 1=story text
    private Font font;
    private Image titleImage;                  // result_title
    private boolean shaking;
    /**
     * Holds the last keyframeOffset seen by drawRecordBanner; a change from it triggers the
     * one-frame shake.
     */
    private int lastShakeState;
    /**
     * Applied by g.translate at the start of the next state-0 frame, so a shake set while drawing
     * moves the following frame.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    private boolean textDone = false;
    /**
     * Decremented one pixel per frame; zero puts the first story line at the bottom edge of the
     * viewport.
     */
    private int scrollOffset;
    /**
     * Cache key for textLines: wrapping reruns only when a different string is passed.
     */
    private String lastText = "";
    /**
     * Fixed capacity of 100 wrapped lines.
     */
    private String[] textLines = new String[100];
    private int lineCount;
    private static String[] scoreLabels;       // initialized in static block

    // Constructor: (won, playerTime, recordTime, scores, totalScore, carIndex, gameData)
    public RaceResultScreen(boolean won, int playerTime, int recordTime,
                            int[] scores, int totalTarget, int carId, CarConfig gameData) {
        this.gameData = gameData;
        this.won = won;
        this.playerTime = playerTime;
        this.recordTime = recordTime;
        // newRecord: player's time beats track record (only when won)
        if (playerTime < recordTime && won) {
            newRecord = true;
        }
        this.targetValues = scores;
        this.totalTarget = totalTarget;
        // With no money at all the money count-up starts from zero; otherwise it starts
        // totalTarget below gameData.money.
        if (gameData.money == 0) {
            bonusShown = 0;
        } else {
            bonusShown = gameData.money - totalTarget;
        }
        this.carId = carId;
        // Must run after won, newRecord and carId are set, because the images it loads and the
        // softkey labels depend on them.
        loadResources();
    }

    // Constructor without times (newRecord always true)
    public RaceResultScreen(boolean win, int[] scores, int totalTarget, CarConfig gameData) {
        // playerTime and recordTime stay 0 and carId stays -1, so no car overlay is offered;
        // bonusShown starts at 0 and counts up to gameData.money.
        this.gameData = gameData;
        won = win;
        targetValues = scores;
        this.totalTarget = totalTarget;
        // Forced true, so in story mode the record banner is loaded and shown.
        newRecord = true;
        loadResources();
    }

    // Main render
    public final void render(Graphics g, int keys) {
        int centerX;
        // State 0 draws the results and state 1 the ending story text; keys are handled after
        // either.
        switch (state) {
            case 0:
                // Frame counter
                frameCount++;
                // Shaking offset (for new record stamp)
                g.translate(shakeX, shakeY);

                // Result panel (FillRoundRect background)
                g.setColor(0x2C5276);
                // Panel width is fixed at 176 whatever the screen width; the other layout values
                // switch per screen width (default, 208 or 240).
                int panelY = 25;
                g.fillRoundRect(0, panelY, 176, 160, 8, 8);

                // Top title image
                int titleImgY = 12;
                if (MainCanvas.screenWidth2 == 240) titleImgY = 32; 
                g.drawImage(titleImage, MainCanvas.screenWidth2 / 2, titleImgY, Graphics.HCENTER | Graphics.VCENTER);

                // WIN/LOSE image
                int resultImgY = 40;
                if (MainCanvas.screenWidth2 == 240) resultImgY = 70;
                g.drawImage(resultImage, MainCanvas.screenWidth2 / 2, resultImgY, Graphics.HCENTER | Graphics.VCENTER);

                // Completion time and record time (story mode only)
                if (MainCanvas.gameMode == 0) {
                    // The time row is placed per width: x 30 by default, 40 at width 208 and 50 at
                    // 240, where it also moves down by 40.
                    centerX = 30;
                    int completionY = 55;  // 完赛成绩:
                    if (MainCanvas.screenWidth2 == 208) { 
                        centerX = 40;
                    } else if (MainCanvas.screenWidth2 == 240) {
                        centerX = 50;
                        completionY = 95;
                    }
                    MainCanvas.fontManager.drawWrapped(g, "完赛成绩:", centerX, completionY, 65, 15, true, 0xFFFFFF, 20);
                    MainCanvas.fontManager.drawWrapped(g, MainCanvas.formatTime(playerTime), centerX + 70, completionY, 65, 15, true, 0xFC6604, 20);
                    
                    // The record row resets x to 30, so at width 208 it is not shifted like the
                    // time row above.
                    centerX = 30;
                    completionY = 75;
                    if (MainCanvas.screenWidth2 == 240) {
                        centerX = 50;
                        completionY = 115;
                    }
                    MainCanvas.fontManager.drawWrapped(g, "赛道记录:", centerX, completionY, 65, 15, true, 0xFFFFFF, 20);
                    MainCanvas.fontManager.drawWrapped(g, MainCanvas.formatTime(recordTime), centerX + 70, completionY, 65, 15, true, 0x04FDFC, 20);
                }

                // Score labels and values (0=超越,1=摧毁,2=液氮,3=漂移,4=破记录)
                int[][] scorePos = {
                    {48, 95},   // 超越
                    {133, 95},  // 摧毁
                    {48, 115},  // 液氮
                    {133, 115}, // 漂移
                    {48, 135}   // 破记录
                };
                // At width 208 only the two x columns shift; at 240 the five entries become a
                // single column at x 100, 20 pixels apart.
                if (MainCanvas.screenWidth2 == 208) {
                    int x1 = 53; 
                    scorePos[0][0] = x1;                     
                    scorePos[2][0] = x1; 
                    scorePos[4][0] = x1; 
                    int x2 = 143; 
                    scorePos[1][0] = x2;                       
                    scorePos[3][0] = x2;
                } 
                else if (MainCanvas.screenWidth2 == 240) { 
                    centerX = 100;
                    scorePos = new int[][]{
                        {centerX, 145}, // 超越
                        {centerX, 165},  // 摧毁
                        {centerX, 185},  // 液氮
                        {centerX, 205}, // 漂移
                        {centerX, 225}   // 破记录
                    };
                }
                // The fifth label gets a wider box than the other four.
                int labelWidth = 40;
                // The loop bound comes from scoreLabels, whose five entries match the five
                // scorePos rows.
                for (int i = 0; i < scoreLabels.length; i++) {
                    if (i == 4) labelWidth = 45;
                    MainCanvas.fontManager.drawWrapped(g, scoreLabels[i] + ":", scorePos[i][0], scorePos[i][1], labelWidth, 15, true, 0xFFFFFF, 24);
                }


                // At width 240 the numbers are drawn 20 pixels right of their labels' x.
                int offsetX = 0;
                if (MainCanvas.screenWidth2 == 240) offsetX = 20;
                // Score value animation
                for (int row = 0; row < visibleRows; row++) {
                    // visibleRows can grow inside this loop, so a newly revealed row starts
                    // counting in the same frame; a target of 0 finishes at once.
                    if (!skipRequested) {
                        if (!valueDone[row]) {
                            // +25 every third frame, e.g. a target of 100 needs four steps,
                            // reached at frameCount 12 when counting began at frame 1.
                            if (frameCount % 3 == 0) {
                                animValues[row] += 25;
                            }
                            // Overshoot is clamped before drawing, so a target of 110 shows 25,
                            // 50, 75, 100 and then 110, never 125.
                            if (animValues[row] >= targetValues[row]) {
                                animValues[row] = targetValues[row];
                                valueDone[row] = true;
                                // Clamped because the fifth row's completion would push it to 6,
                                // and the visibleRows == 5 check below gates the totals.
                                visibleRows++;
                                if (visibleRows >= 5) {
                                    visibleRows = 5;
                                }
                            }
                        }
                    } else {
                        // Skipping completes every row; visibleRows is raised to 5 in the first
                        // pass so the loop covers all five.
                        visibleRows = 5;
                        animValues[row] = targetValues[row];
                        valueDone[row] = true;
                    }
                    DrawUtil.drawNumber(g, speedNumImage, animValues[row] + "", scorePos[row][0] + offsetX, scorePos[row][1], 20, 11);
                }

                // All rows done -> show total and bonus
                if (visibleRows == 5) {
                    // Totals start once visibleRows hits 5, which happens when the fourth row
                    // finishes, so they may count while the fifth row is still animating.
                    int totalX = 133;
                    int totalY = 135;
                    if (MainCanvas.screenWidth2 == 240) {
                        totalX = 100; totalY = 245;
                    }
                    if (!skipRequested) {
                        // +50 per frame, e.g. a total of 300 is reached after six frames.
                        totalShown += 50;
                        if (totalShown >= totalTarget) totalShown = totalTarget;
                    } else {
                        totalShown = totalTarget;
                    }
                    MainCanvas.fontManager.drawWrapped(g, "总计:", totalX, totalY, 40, 15, true, 0xFF0000, 24);
                    // Anchor 24 is RIGHT|TOP, so the dollar image ends at the number's x and sits
                    // to its left.
                    g.drawImage(dollarImage2, totalX + offsetX, totalY - 2, 24);
                    DrawUtil.drawNumber(g, resultNumImage, totalShown + "", totalX + offsetX, totalY, 20, 10);
                    
                    int coinX = 95;
                    int coinY = 165;
                    if (MainCanvas.screenWidth2 == 240) {
                        coinX = 160;
                        coinY = 285;
                    }
                    if (!skipRequested) {
                        bonusShown += 50;
                        // Reaching the final money also sets skipRequested, which unlocks the left
                        // softkey and snaps any unfinished row to its target.
                        if (bonusShown >= gameData.money) { 
                            bonusShown = gameData.money; 
                            skipRequested = true; 
                        }
                    } else {
                        bonusShown = gameData.money;
                    }
                    g.drawImage(dollarImage1, coinX, coinY - 2, 24);
                    DrawUtil.drawNumber(g, speedNumImage, bonusShown + "", coinX, coinY, 20, 11);
                }

                // New record stamp (banner is only loaded in story mode)
                if (newRecord && frameCount > 8 && recordBannerImage != null) {
                    // Drawn only from frame 9; the banner is null outside story mode, so other
                    // modes never show it.
                    drawRecordBanner(g);
                }

                // Softkey images and animated softkeys
                g.drawImage(softkeyImage, 0, MainCanvas.screenHeight2 - 1, 36);
                leftSoftKey.drawAt(g, 8, MainCanvas.screenHeight2 - 9);
                // retryImage exists only after a lost story race.
                if (retryImage != null) {
                    g.drawImage(retryImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, 40);
                    rightSoftKey.drawAt(g, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
                    // A press only plays the key animation; its action runs once the last frame is
                    // reached.
                    if (rightPressed) {
                        if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
                            rightPressed = false;
                            rightSoftKey.setFrame(0);
                            finished = true;
                            MainCanvas.totalScore = 0;
                            for (int i = 0; i < MainCanvas.scores.length; i++) MainCanvas.scores[i] = 0;
                            // Outside story mode nextState is left unchanged here.
                            if (MainCanvas.gameMode == 0) {
                                MainCanvas.nextState = 7;
                            }
                        }
                        rightSoftKey.updateAnimation();
                    }
                }
                // The action runs on the frame the left key's animation reaches its last frame.
                if (leftPressed) {
                    if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
                        leftPressed = false;
                        leftSoftKey.setFrame(0);
                        // A won story race goes, in order of priority, to the car overlay, the
                        // one-time ending text after track 4, or nextState 7; a lost race takes
                        // the reload path below.
                        if (MainCanvas.gameMode == 0) {
                            if (won) {
                                // First press starts the car animation; further presses wait for it
                                if (carId != -1) {
                                    if (!carAnimStarted) {
                                        carAnimStarted = true;
                                        // Returning skips handleKeys for this frame and leaves
                                        // finished unset, so the screen stays up under the
                                        // overlay.
                                        return;
                                    }
                                    if (carAnimStarted && !carAnimDone) {
                                        return; // animation still playing
                                    }
                                } else if (gameData.currentTrack == 4 && gameData.endingSeen == 0) {
                                    // Switching to state 1 keeps the screen open for the story
                                    // text; the seen flag is saved at once so the text shows only
                                    // once.
                                    state = 1;
                                    scrollOffset = 0;
                                    gameData.endingSeen = 1;
                                    // Stored in slot 6 of the ff7_data record.
                                    ImageCache.saveInt("ff7_data", 6, gameData.endingSeen);
                                } else {
                                    MainCanvas.nextState = 7;
                                }
                            } else {
                                MainCanvas.phase = 2;
                                MainCanvas.loadProgress = 0;
                                MainCanvas.nextState = -1;
                                MainCanvas.soundManager.release();
                                // Clears selectedCar so no unlock from this screen carries over.
                                selectedCar = -1;
                                if (Config2.specialUnlocked) MainCanvas.levelSlots[0] = 3;
                            }
                        } else if (MainCanvas.gameMode == 1) {
                            MainCanvas.nextState = 6;
                        }
                        // Skipped when the ending text was chosen, since that state finishes the
                        // screen itself.
                        if (state == 0) {
                            finished = true;
                            MainCanvas.totalScore = 0;
                            for (int i = 0; i < MainCanvas.scores.length; i++) MainCanvas.scores[i] = 0;
                        }
                    }
                    leftSoftKey.updateAnimation();
                }

                // Car unlock overlay, drawn after the left softkey started it
                if (carAnimStarted && visibleRows >= 5) {
                    // Needs visibleRows 5, which holds whenever the left key could start the
                    // overlay, because that key waits for skipRequested.
                    int bgY = 60;
                    if (MainCanvas.screenWidth2 == 240) bgY = 120;
                    // Dims the whole screen by tiling the overlay image.
                    DrawUtil.fillWithImage(g, 0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2, alphaBlockImage);
                    g.setColor(0x2C5276);
                    g.fillRect(0, bgY, MainCanvas.screenWidth2, 80);
                    g.drawImage(carsImage, carX, carY, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(carViewImage, carX, MainCanvas.screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // Slides 10 pixels per frame, e.g. width 176 and a 100-pixel-wide image start
                    // at -50 and stop at 88 after 14 frames.
                    carX += 10;
                    if (carX >= MainCanvas.screenWidth2 / 2) {
                        carX = MainCanvas.screenWidth2 / 2;
                        carAnimDone = true;
                        // The confirm key appears only once sliding stops; from then on the right
                        // softkey leaves to nextState 7 through handleKeys.
                        g.drawImage(confirmImage, MainCanvas.screenWidth2, bgY + 80, 24);   // 确定
                        leftSoftKey.drawAt(g, MainCanvas.screenWidth2 - confirmImage.getWidth() + 8, bgY + 80 + 8);
                    }
                }
                break;

            case 1:
                // Resets the clip that drawScrollingText narrows.
                g.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
                // Story text
                int textAreaHeight = 250;
                // 140 on screens that are not 240 wide.
                if (MainCanvas.screenWidth2 != 240) textAreaHeight = 140;
                drawScrollingText(g, "\u65af\u9ea6\u5c14\u50cf\u4e00\u9053\u84dd\u8272\u7684\u95ea\u7535\u5954\u9a70\u5728\u6b7b\u4ea1\u7684\u5927\u6865\u4e0a\u3002\u8fd9\u9053\u95ea\u7535\u6700\u7ec8\u5212\u7834\u4e4c\u4e91\uff0c\u968f\u7740\u5927\u6865\u4e0b\u70b8\u5f39\u7684\u5f15\u7206\uff0c\u4ed6\u7ec8\u4e8e\u7c89\u788e\u4e86\u6700\u5927\u7684\u5730\u4e0b\u72c2\u98d9\u7ec4\u7ec7\uff01\u5f53\u5409\u5c14\u5728\u8def\u9014\u4e2d\u9010\u6e10\u9192\u6765\uff0c\u5f53\u5979\u518d\u6b21\u770b\u5230\u5fc3\u7231\u7684\u4eba\uff0c\u6cea\u6c34\u4e0d\u4f4f\u5730\u4ece\u5409\u5c14\u90a3\u5f20\u5584\u826f\u800c\u53c8\u7f8e\u4e3d\u7684\u8138\u4e0a\u6d41\u843d\u4e0b\u6765\u3002\u968f\u540e\u4e8c\u4eba\u56de\u5230\u4e45\u4e45\u7a7a\u5c45\u7684\u5bb6\u4e2d\uff0c\u53d1\u73b0\u6d88\u5931\u5df2\u591a\u65e5\u7684\u7236\u4eb2\u4e1c\u5c3c\u5728\u5bb6\u4e2d\uff0c\u6b63\u5f53\u4e00\u5bb6\u4eba\u4e3e\u676f\u6b22\u5e86\u56e2\u5706\u4e4b\u9645\uff0c\u4e00\u58f0\u67aa\u54cd\u6253\u7834\u4e86\u548c\u8c10\u7684\u5bb6\u5ead\u6d3e\u5bf9\uff0c\u4e1c\u5c3c\u6025\u5fd9\u51fa\u53bb\uff0c\u4e00\u4e2a\u4eba\u624b\u4e2d\u63e1\u7740\u4e00\u5c01\u5df2\u88ab\u4ed6\u7684\u8840\u6db2\u6d78\u6e7f\u7684\u4fe1\u4ef6\uff0c\u4e1c\u5c3c\u5728\u62c6\u5f00\u4fe1\u540e\u8138\u8272\u663e\u5f97\u5f02\u5e38\u82cd\u767d\uff0c\u56de\u5230\u5bb6\u4e2d\u4ed6\u548c\u5409\u5c14\u4e0e\u65af\u9ea6\u5c14\u7b80\u5355\u4ea4\u4ee3\u51e0\u53e5\u4e4b\u540e\u3002\u4fbf\u518d\u4e00\u6b21\u5306\u5306\u7684\u79bb\u5f00\u3002\u96be\u9053\u4e00\u8f6e\u65b0\u7684\u5371\u673a\u6b63\u5728\u6084\u7136\u5b55\u58e4\uff1f",
                    20, 20, textAreaHeight);
                g.setColor(0xFFFFFF);
                // Anchor 40 is RIGHT|BOTTOM, placing this label in the bottom-right corner, over
                // the right softkey that skips the text.
                g.drawString("\u8DF3\u8FC7", MainCanvas.screenWidth2, MainCanvas.screenHeight2, 40);
                break;
        }

        // Input handling
        handleKeys(keys);
    }




    // Draw the new-record banner dropping in along keyframed offsets
    private void drawRecordBanner(Graphics g) {
        // Recomputed on every call, so it is 0 before the landing keyframes and 1 from then on;
        // lastShakeState turns that single change into one shake.
        int keyframeOffset = 0;
        int[] yOffsets = { -1000, -140, -80, 5, 0 };
        int bannerY;
        // Frames up to 20 clamp to index 0, whose -1000 keeps the banner hidden; frames 21 to 24
        // give -140, -80, 5 and then 0.
        int idx = frameCount - 20;
        if (idx < 0) idx = 0;

        if (idx >= yOffsets.length) {
            // Clamp to last keyframe value
            bannerY = yOffsets[yOffsets.length - 1];
        } else {
            bannerY = yOffsets[idx];
        }

        // Shake once when the banner lands
        if (idx >= yOffsets.length - 2) {
            keyframeOffset++;

        }


        // The horizontal position follows the drop too, e.g. offset 5 centers the banner at (102,
        // 55) and offset 0 at (100, 50).
        int bx = 100 + bannerY / 2;
		int by = bannerY + 50;      
        if (MainCanvas.screenWidth2 == 240) {
            bx = 150 + bannerY / 2; by = bannerY + 75;
        }
        // Negative offsets are not drawn, so the banner first appears already near its landing
        // spot.
        if (bannerY >= 0) {
            g.drawImage(recordBannerImage, bx, by, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Reset the shake offset one frame after it started
        if (shaking) {
            // Clearing before the check below limits each shake to one frame.
            shaking = false;
            shakeX = 0;
            shakeY = 0;
        } 
        
        // Shaking after key frame
        if (keyframeOffset != lastShakeState) {
            shaking = true;
            lastShakeState = keyframeOffset;

            // Takes effect in the next render's translate.
            shakeY = 5;
            shakeX = 5;
        }
    }

    // Key handling
    private void handleKeys(int keys) {
        switch (state) {
            case 0:
                // Skip the count-up animation
                if ((keys & 0x10000) != 0 && !skipRequested) {
                    skipRequested = true;
                    GameCanvasBase.resetKeys();
                }

                // Left softkey
                if ((keys & 0x400000) != 0) {
                    // Keys are reset even when the press is ignored.
                    GameCanvasBase.resetKeys();
                    // Only allow left softkey after the count-up animation is done
                    if (!skipRequested) return;
                    // Left softkey is inactive once the car overlay is shown
                    if ((!carAnimStarted || !carAnimDone) && (!carAnimStarted || carAnimDone)) {
                        leftPressed = true;
                    }
                }
                // Right softkey
                if ((keys & 0x800000) != 0) {
                    // If car animation is done, right softkey = continue button
                    if (carAnimStarted && carAnimDone) {
                        // Leaves at once, without a key animation.
                        MainCanvas.nextState = 7;
                        finished = true;
                        MainCanvas.totalScore = 0;
                        for (int i = 0; i < MainCanvas.scores.length; i++) MainCanvas.scores[i] = 0;
                    } else {
                        // Otherwise the right key only starts its animation; render acts on it
                        // only when retryImage exists, that is after a lost story race.
                        rightPressed = true;
                    }
                    GameCanvasBase.resetKeys();
                }
                break;

            case 1:
                // Skip story text
                if ((keys & 0x800000) != 0) {
                    // The story text can be left at any point with the right key.
                    GameCanvasBase.resetKeys();
                    finished = true;
                    MainCanvas.totalScore = 0;
                    for (int i = 0; i < MainCanvas.scores.length; i++) MainCanvas.scores[i] = 0;
                    MainCanvas.nextState = 7;
                }
                break;
        }
    }

    // Resource loading
    private void loadResources() {
        // Shared background for each composed softkey image.
        Image softkeyBg = ImageCache.loadImage("softkeybg");
        titleImage = ImageCache.loadImage("result_title");
        // The softkey images are 55x16 off-screen images with the background drawn bottom-right
        // aligned and the label drawn over it. Only a lost story race also gets a right-side 返回
        // key.
        softkeyImage = Image.createImage(55, 16);
        Graphics g = softkeyImage.getGraphics();
        g.drawImage(softkeyBg, softkeyImage.getWidth(), softkeyImage.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        if (MainCanvas.gameMode == 1) {
            MainCanvas.fontManager.drawWrappedShadow(g, "返回", 20, 2, softkeyImage.getWidth() - 20, softkeyImage.getHeight() - 2, false, 0xFFFFFF);
        } else {
            if (won) {
                MainCanvas.fontManager.drawWrappedShadow(g, "继续", 20, 2, softkeyImage.getWidth() - 20, softkeyImage.getHeight() - 2, false, 0xFFFFFF);
            } else {
                MainCanvas.fontManager.drawWrappedShadow(g, "重赛", 20, 2, softkeyImage.getWidth() - 20, softkeyImage.getHeight() - 2, false, 0xFFFFFF);
                retryImage = Image.createImage(55, 16);
                Graphics rg = retryImage.getGraphics();
                rg.drawImage(softkeyBg, retryImage.getWidth(), retryImage.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                MainCanvas.fontManager.drawWrappedShadow(rg, "返回", retryImage.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 40, retryImage.getHeight() - 2, false, 0xFFFFFF);
            }
        }
        // Create softkey animations (frames come from the loadImages/loadAnimation overrides)
        MeshData leftKey = ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        leftSoftKey = new PlacedSprite(leftKey, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        leftSoftKey.setAnimation(0);
        leftSoftKey.loopFrame = -1;

        MeshData rightKey = ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        rightSoftKey = new PlacedSprite(rightKey, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        rightSoftKey.setAnimation(0);
        rightSoftKey.loopFrame = -1;

        // State 0 images
        if (won) resultImage = ImageCache.loadImage("win");
        else     resultImage = ImageCache.loadImage("lose");

        // newRecord must already be set, which both constructors do before calling here.
        if (MainCanvas.gameMode == 0 &&  newRecord) {
            recordBannerImage = ImageCache.loadImage("breakrecord");
        }

        // Score display images
        speedNumImage = ImageCache.loadImage("speed_num");
        resultNumImage = ImageCache.loadImage("result_num");
        dollarImage1 = ImageCache.loadImage("dollar_1");
        dollarImage2 = ImageCache.loadImage("dollar_2");

        // Car unlock images
        if (carId != -1) {
            // The car image name is sv followed by the car id.
            carViewImage = ImageCache.loadImage("sv" + carId); // car view image
            carsImage = ImageCache.loadImage("getcars");
            alphaBlockImage = ImageCache.loadImage("alpha_block");
            // Init car slide-in position: starts fully off-screen left
            carX = -carsImage.getWidth() / 2;
            // Centers the getcars image 15 pixels above the top edge of the car image, which
            // render centers vertically.
            carY = MainCanvas.screenHeight2 / 2 - carViewImage.getHeight() / 2 - 15;
            // Create 确定 softkey image
            confirmImage = Image.createImage(55, 16);
            Graphics cg = confirmImage.getGraphics();
            cg.drawImage(softkeyBg, confirmImage.getWidth(), confirmImage.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            MainCanvas.fontManager.drawWrappedShadow(cg, "确定", 20, 2, confirmImage.getWidth() - 20, confirmImage.getHeight() - 2, false, 0xFFFFFF);
            // Publishes the unlocked car statically. A lost story race resets it to -1.
            selectedCar = carId;
        }

        // System face, plain style, small size; used to measure and draw the story text.
        font = Font.getFont(0, 0, 8);
    }

    // Drawing helpers

    // Draw text scrolling upward through a fixed viewport; flags the screen finished when done.
    // The x and y arguments are not used, the viewport always starts at (20, 20).
    private void drawScrollingText(Graphics g, String text, int vx, int vy, int viewH) {
        // Runs on the frame after scrolling ended and leaves the screen to nextState 7.
        if (textDone) {
            finished = true;
            MainCanvas.totalScore = 0;
            for (int i = 0; i < MainCanvas.scores.length; i++) {
                MainCanvas.scores[i] = 0;
            }
            MainCanvas.nextState = 7;
            return;
        }

        int fontH = font.getHeight();
        int viewW = MainCanvas.screenWidth2 - 40;
        int viewX = 20;
        int viewY = 20;

        // Only text wider than the viewport is wrapped and scrolled.
        if (font.stringWidth(text) >= viewW) {
            g.setFont(font);

            // Word-wrap the text into lines (only when text changes)
            if (!lastText.equals(text)) {
                scrollOffset = 0;
                int lineWidth = 0;
                int pos = 0;
                int lineStart = 0;
                int lines = 0;
                boolean newline = false;
                // Scans character by character; pos runs one past the end so the final substring
                // is measured too.
                while (pos <= text.length()) {
                    // When the line gets too wide, pos steps back one so the line ends before the
                    // character that overflowed.
                    if ((lineWidth = font.stringWidth(text.substring(lineStart, pos))) > viewW) {
                        pos--;
                    }
                    if (pos < text.length()) {
                        newline = text.substring(pos, pos + 1).equals("\n");
                    }
                    // lineWidth still holds the overflowing width here, so the line is cut; a
                    // newline also cuts it and is skipped by lineStart++.
                    if (lineWidth >= viewW || newline) {
                        textLines[lines] = text.substring(lineStart, pos);
                        lineStart = pos;
                        lines++;
                    }
                    if (newline) {
                        lineStart++;
                    }
                    // After a cut this increment returns pos to the cut point, so the next line
                    // starts with that character.
                    pos++;
                }
                // Adds the remainder; pos is length + 1 after the loop, hence pos - 1.
                if (lineWidth < viewW && pos > lineStart + 1) {
                    textLines[lines] = text.substring(lineStart, pos - 1);
                    lines++;
                }
                lineCount = lines;
                lastText = text;
            }

            // Scroll the text upward at constant speed
            g.setClip(viewX, viewY, viewW, viewH);
            // textY starts at viewH, putting the first line at the bottom edge of the viewport.
            int textY = scrollOffset + viewH;

            for (int p = 0; p < lineCount; p++) {
                int lineY = viewY + p * (fontH + 1) + textY;
                // Lines entirely outside the viewport are not drawn.
                if (lineY < viewY - fontH || lineY > viewY + viewH) {
                    continue;
                }
                // Distance from vertical center → brightness attenuation
                int dist = Math.abs(viewY + p * (fontH + 1) + textY - (viewY + viewH / 2));
                int maxDist = viewH / 2;
                if (dist > maxDist) dist = maxDist;
                // Brightness is full up to half of maxDist from the center and falls to black at
                // the viewport edge, e.g. with viewH 140 a distance of 35 gives 255 and 56 gives
                // 103.
                int bright = 512 - dist * 512 / maxDist;
                if (bright >= 255) bright = 255;
                // The same value in all three channels gives a gray.
                int col = (bright << 16) + (bright << 8) + bright;
                g.setColor(col);
                g.drawString(textLines[p], viewX, viewY + p * (fontH + 1) + textY, Graphics.LEFT | Graphics.TOP);
            }

            // Move text one pixel per frame,
            // scrolling stops when all text has passed through the viewport
            scrollOffset--;
            // Ends once the bottom of the last line has risen above the viewport top, i.e. total
            // text height plus textY is below 0.
            if (lineCount * (fontH + 1) + textY < 0) {
                scrollOffset = 0;
                textDone = true;
                return;
            }
            g.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
        } else {
            // Text fits in viewport — draw centered, no scrolling
            g.drawString(text, viewX + viewW / 2, viewY + viewH / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Animation resource mapping
    private static String toResourcePath(String filename) {
        // Both softkey animations use the same image; any other name maps to null.
        if (filename.equals("/UI_RightSoft.anu") || filename.equals("/UI_LeftSoft.anu")) {
            return "/softkey.png";
        }
        return null;
    }

    /**
     * Callback used by ResourceLoader.loadAnimation when given this screen; id and mode are
     * ignored.
     */
    public final Image[] loadImages(String name, int id, int mode) {
        return ResourceLoader.loadImages(toResourcePath(name));
    }

    /**
     * Cuts a frame region out of the mapped image.
     */
    public final Image[] loadAnimation(String name, int id, int x, int y, int width, int height, int mode) {
        return ResourceLoader.loadImageRegion(toResourcePath(name), x, y, width, height);
    }

    static {
        // The order matches the five scorePos rows and the five targetValues entries.
        scoreLabels = new String[]{"\u8D85\u8D8A", "\u6467\u6BC1", "\u6db2\u6c2e", "\u6f02\u79fb", "\u7834\u8BB0\u5F55"};
    }
}
