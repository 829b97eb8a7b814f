/*
 * Draws a city-map track picker and turns key bits into a track choice, an exit, or a "locked"
 * notice. paint runs each frame with the current input: drawMain renders the map for
 * saveData.currentTrack, and handleKeys moves the selection or raises a confirm or back flag.
 * Those flags take effect only later in drawMain, once the matching soft-key animation reaches its
 * last frame; then sceneDone and MainCanvas.nextState are set. Confirming a locked track switches
 * to state 1, which draws an overlay until the key is pressed again. The scene is also passed to
 * ResourceLoader.loadAnimation, and its two loader methods map animation ids to image paths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 城市地图选关画面
 */
public final class CityMapScene implements Screen {

    /**
     * Each row belongs to one track index: a horizontal line (x0, y, x1, y) and a vertical line
     * (x, y0, x, y1). The city icon and focus sprite sit where they cross, at (row[4], row[1]).
     * The track 0 city is at (145, 60) in this default table, which the constructor replaces for
     * 240- and 208-wide screens.
     */
    private int[][] lineCoords = new int[][]{
    		{0, 60, 176, 60, 145, 25, 145, 119},
    		{0, 100, 176, 100, 150, 25, 150, 119},
    		{0, 62, 176, 62, 131, 25, 131, 119}, 
    		{0, 90, 176, 90, 25, 25, 25, 119},
    		{0, 95, 176, 95, 74, 25, 74, 119}
    };
    private CarConfig saveData;
    private Image screenBg;
    private Image cityImage;
    private Image cityLockedImage;
    private PlacedSprite focusSprite;
    private Image cityNameImage;
    private int cityNameWidth;
    private int cityNameFrameHeight;
    private Image exclamationImage;
    private int blinkTimer;
    /**
     * Kept separate from saveData.currentTrack. handleKeys maps this position to a track number
     * rather than using it directly.
     */
    public int selectedIndex;//地图上当前选中的位置

    /**
     * 0 means browsing the map and 1 means the locked-track notice is shown. Change it only
     * through setState, which also loads or drops the overlay image.
     */
    private int state;

    public boolean sceneDone;//为true时退出此画面

    private PlacedSprite leftSoftKey;  // 确定键
    private PlacedSprite rightSoftKey;  // 返回键
    private Image okKeyImage;
    private Image backKeyImage;
    private boolean confirmPending;//标识确认按钮被点击
    private boolean backPending;//标识返回按钮被点击
    private Image mapBg;
    private Image alphaBlockImage;
    private Image sceneTitleImage;
    
    /**
     * Indexed by track number, with a race-type label and a one-line description per track. Only
     * the five rows 0..4 exist.
     */
    private static String[][] raceTexts = {
        {"追逐赛", "不要留情，追上对手并且撞飞他们吧"},
        {"矿洞赛", "根据提示迅速反应，你才能逃出生天"},
        {"竞速赛", "轰死油门，把你的对手统统甩掉"},
        {"追逐赛", "全力冲刺，让他们知道我们的厉害"},
        {"竞速赛", "唯有抓住一线希望才能冲破鬼门关"}
    };

    public CityMapScene(CarConfig saveData) {
        this.saveData = saveData;

        // 生成确定按钮图片
        Image softKeyBg = ImageCache.loadImage("softkeybg");

        // Builds each soft-key label once. The background is anchored by its bottom-right corner
        // at the image's bottom-right, so a wider background is cropped on its left.
        okKeyImage = Image.createImage(55, 16);
        Graphics gImg = okKeyImage.getGraphics();
        gImg.drawImage(softKeyBg, okKeyImage.getWidth(), okKeyImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        MainCanvas.fontManager.drawWrappedShadow(gImg, "确定", 20, 2, okKeyImage.getWidth() - 20, okKeyImage.getHeight() - 2, false, 0xffffff);

        //生成返回按钮图片
        backKeyImage = Image.createImage(55, 16);
        Graphics g2Img = backKeyImage.getGraphics();
        g2Img.drawImage(softKeyBg, backKeyImage.getWidth(), backKeyImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        // Right-aligns the back label. Its x is 55 - 20 - the text width, so the text ends 20
        // pixels before the image's right edge.
        MainCanvas.fontManager.drawWrappedShadow(g2Img, "返回", backKeyImage.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 40, backKeyImage.getHeight() - 2, false, 0xffffff);
        // 左软键:确定
        MeshData leftSoftKeyMesh = ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        leftSoftKey = new PlacedSprite(leftSoftKeyMesh, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        leftSoftKey.setAnimation(0);
        // A loopFrame of -1 is set on both soft keys, while the focus sprite uses 0. The soft key
        // animations are read for their last frame in drawMain, and the focus sprite keeps
        // cycling.
        leftSoftKey.loopFrame = -1;
        // 右软键:返回
        MeshData rightSoftKeyMesh = ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        rightSoftKey = new PlacedSprite(rightSoftKeyMesh, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        rightSoftKey.setAnimation(0);
        rightSoftKey.loopFrame = -1;
                        
        screenBg = ImageCache.loadImage("ui_screenbg");
        cityImage = ImageCache.loadImage("city");
        cityLockedImage = ImageCache.loadImage("city_locked");
        
        MeshData focusSpriteMesh = ResourceLoader.loadAnimation("/focus_city.anu", true, this);
        focusSprite = new PlacedSprite(focusSpriteMesh, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        focusSprite.setAnimation(0);
        focusSprite.loopFrame = 0;
        cityNameImage = ImageCache.loadImage("city_name");
        cityNameWidth = cityNameImage.getWidth();
        cityNameFrameHeight = cityNameImage.getHeight() / 5;
        exclamationImage = ImageCache.loadImage("exclamation_mark");
        mapBg = ImageCache.loadImage("map_bg");
        sceneTitleImage = ImageCache.loadImage("scene_title");
        
        // Any width other than 240 or 208 keeps the default table from the field, which is laid
        // out for 176-wide screens.
        if (MainCanvas.screenWidth2 == 240) {
        	lineCoords = new int[][]{
            	{0, 93, 240, 93, 198, 39, 198, 166},
        		{0, 142, 240, 142, 202, 39, 202, 166},
        		{0, 95, 240, 95, 181, 39, 181, 166}, 
        		{0, 128, 240, 128, 30, 39, 30, 166},
        		{0, 134, 240, 134, 102, 39, 102, 166}
        	};
        } else if (MainCanvas.screenWidth2 == 208) {
        	lineCoords = new int[][]{
            	{0, 60, 208, 60, 170, 25, 170, 119},
        		{0, 100, 208, 100, 176, 25, 176, 119},
        		{0, 62, 208, 62, 153, 25, 153, 119}, 
        		{0, 90, 208, 90, 25, 25, 25, 119},
        		{0, 95, 208, 95, 88, 25, 88, 119}
        	};
        }
    }

    /**
     * Each branch both draws and reads keys in the same frame. State 1 redraws the full map
     * beneath its mask, so the scene stays visible behind the notice.
     */
    public final void paint(Graphics g, int input) {
        switch (state) {
            case 0: // 选赛道
                drawMain(g);
                handleKeys(input);
                break;
            case 1:  // 未解锁提示
            	// The tip bar is 30 pixels high and starts at y=100. On a 240-wide screen it
            	// starts at y=130.
            	int tipBarY = 100;
            	if (MainCanvas.screenWidth2 == 240) {
            		tipBarY = 130;
            	}
            	drawMain(g);
                // 遮罩
                DrawUtil.fillWithImage(g, 0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2, alphaBlockImage);
                // 提示条背景
                g.setColor(0x2c5276);
                g.fillRect(0, tipBarY, MainCanvas.screenWidth2, 30);
                // 提示语
                g.setColor(0xffffff);
                g.drawString("本关卡尚未解锁", MainCanvas.screenWidth2 / 2, tipBarY + 5, Graphics.TOP | Graphics.HCENTER);
                handleKeys(input);
                break;
            default:
                break;
        }
    }
    
    /**
     * Does more than draw: it also advances the soft-key and focus animations, acts on pending
     * confirm or back, and advances blinkTimer. It must therefore run exactly once per frame.
     */
    private void drawMain(Graphics g) {
    	g.drawImage(screenBg, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
                
        int yOffsetTitle = 12;
        if (MainCanvas.screenWidth2 == 240) {
        	yOffsetTitle = 20;
        }
        g.drawImage(sceneTitleImage, MainCanvas.screenWidth2 / 2, yOffsetTitle, Graphics.HCENTER | Graphics.VCENTER);
        
        int yOffsetMap = 25;
        if (MainCanvas.screenWidth2 == 240) {
        	yOffsetMap = 39;
        }
        g.drawImage(mapBg, 0, yOffsetMap, Graphics.TOP | Graphics.LEFT);
                
        // Pinned one pixel above the bottom edge, with the soft-key sprites centered 8 pixels in
        // from each side over them.
        g.drawImage(okKeyImage, 0, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(backKeyImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
        // 绘制软按钮
        leftSoftKey.drawAt(g, 8, MainCanvas.screenHeight2 - 9);
        rightSoftKey.drawAt(g, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
        
        // The action waits until the last animation frame, so the press animation plays fully
        // before the scene exits or shows the notice.
        if (confirmPending) {
            if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
                // A nonzero trackUnlocked entry means the selected track can be entered. The description
                // below shows text only when the value is exactly 1, and the city loop further
                // down picks cityLockedImage for zero values.
                if (saveData.trackUnlocked[saveData.currentTrack] != 0) {
                    // 已解锁，正常跳转
                    sceneDone = true;
                    // 将敌方车辆保存到MainCanvas，供下个画面使用
                    for (int i = 0; i < CarConfig.aiCarIds[saveData.currentTrack].length; i++) {
                        // Copies the track's AI car ids into MainCanvas.levelSlots starting at
                        // slot 1, leaving slot 0 untouched. A track with three ids fills slots 1
                        // to 3.
                        MainCanvas.levelSlots[i + 1] = CarConfig.aiCarIds[saveData.currentTrack][i];
                    }
                    MainCanvas.nextState = 15;
                    CarSelectScreen.showDescription = true;
                    // Marks the track as visited so its exclamation mark stops drawing, then saves
                    // the whole trackVisited array at once.
                    saveData.trackVisited[saveData.currentTrack] = 1;
                    ImageCache.setRecord("ff7_data", 10, saveData.trackVisited);
                } else {
                    // 未解锁，弹提示框
                    this.setState(1);
                    // Resetting the flag and rewinding to frame 0 lets a later confirm replay the
                    // animation from the start.
                    confirmPending = false;
                    leftSoftKey.setFrame(0);
                }
                
            }
            leftSoftKey.updateAnimation();
        }
        
        if (backPending) {
        	if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
        		MainCanvas.nextState = 6;
        		sceneDone = true;
            }
        	rightSoftKey.updateAnimation();
        }
        
        // Each pair is an x and a y for the two description lines. On 176- and 208-wide screens
        // the y values are 127 and 152; on 240-wide screens they are 197 and 222.
        int[][] descTexts = {        	
            	{10, 205 - 78},
            	{10, 230 - 78}
        };
        int descWidth = 106;
        int descHeight = 20;
        if (MainCanvas.screenWidth2 == 240) {
        	descTexts[0][1] = 275 - 78;
        	descTexts[1][1] = 300 - 78;
        }
        
        // Only a value of exactly 1 shows the race text. Any other value, including nonzero ones
        // that still allow entry, shows the locked label in the second row's slot.
        if (saveData.trackUnlocked[saveData.currentTrack] == 1) {
        	for (int i = 0; i < descTexts.length; i++) {
        		descHeight = 20;
        		if (i == 1) {
        			descHeight = 30;
        		}
        		MainCanvas.fontManager.drawWrapped(g, raceTexts[saveData.currentTrack][i], descTexts[i][0], descTexts[i][1], descWidth, descHeight, true, 0xffffff, 20);
        	}
    	} else {
    		MainCanvas.fontManager.drawWrapped(g, "尚未解锁", descTexts[1][0], descTexts[1][1], 60, descHeight, true, 0xffffff, 20);
        }
        
        // These are the x and y of the record heading: x is 115 by default and 140 on 208- and
        // 240-wide screens.
        int trackXTemp = 115;
    	int trackYTemp = 205 - 78;
    	if (MainCanvas.screenWidth2 == 208) {
    		trackXTemp = 140;
    	} else if (MainCanvas.screenWidth2 == 240) {
    		trackXTemp = 140;
    		trackYTemp = 275 - 78;
    	}
    	MainCanvas.fontManager.drawWrapped(g, "赛道记录", trackXTemp, trackYTemp, 60, 20, false, 0xffbf40, 20);
    	
    	trackXTemp = 115;
    	trackYTemp = 228 - 78;
    	if (MainCanvas.screenWidth2 == 208) {
    		trackXTemp = 140;
    	} else if (MainCanvas.screenWidth2 == 240) {
    		trackXTemp = 140;
    		trackYTemp = 298 - 78;
    	}
    	// A record equal to 180000 is shown as dashes rather than formatted.
    	if (saveData.trackRecords[saveData.currentTrack] == 180000) {
            MainCanvas.fontManager.drawWrapped(g, "--:--:--", trackXTemp, trackYTemp, 90, 20, false, 0xffbf40, 20);
        } else {
            int record = saveData.trackRecords[saveData.currentTrack];
            String recordText;
            if (record <= 0) {
                recordText = "00:00:00";
            } else {
                // Reads the record as milliseconds and splits it into minutes, seconds and
                // hundredths. For 83450: 83450/1000/60 = 1, (83450/1000)%60 = 23 and
                // (83450/10)%100 = 45, giving "01:23:45".
                recordText = CityMapScene.formatTime(record / 1000 / 60) + ":" +
                    CityMapScene.formatTime((record / 1000) % 60) + ":" +
                    CityMapScene.formatTime((record / 10) % 100);
            }
        	MainCanvas.fontManager.drawWrapped(g, "" + recordText, trackXTemp, trackYTemp, 90, 20, false, 0xffbf40, 20);
        }
    	
    	int yOffsetCityName = 105;
    	int xOffsetCityName = 5;
    	if (MainCanvas.screenWidth2 == 240) {
    		yOffsetCityName = 150;
    		xOffsetCityName = 10;
    	}
        // cityNameImage is a vertical strip of 5 equal frames, so currentTrack selects the row. A
        // value of 5 or more would read outside the image.
        DrawUtil.drawRegion(g, xOffsetCityName, yOffsetCityName, cityNameImage, 0, cityNameFrameHeight * saveData.currentTrack, cityNameWidth, cityNameFrameHeight, Graphics.TOP | Graphics.LEFT);
                
        // 城市连接线
        g.setColor(0xaa00ff);
        // Only the selected track's crosshair lines are drawn, in purple, before the city icons so
        // the icons cover the crossing point.
        g.drawLine(lineCoords[saveData.currentTrack][0], lineCoords[saveData.currentTrack][1], lineCoords[saveData.currentTrack][2], lineCoords[saveData.currentTrack][3]);
        g.drawLine(lineCoords[saveData.currentTrack][4], lineCoords[saveData.currentTrack][5], lineCoords[saveData.currentTrack][6], lineCoords[saveData.currentTrack][7]);
        
        // 绘制城市
        for (int i = 0; i < saveData.trackCount; i++) {
            if (saveData.trackUnlocked[i] == 0) {
                g.drawImage(cityLockedImage, lineCoords[i][4], lineCoords[i][1], Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(cityImage, lineCoords[i][4], lineCoords[i][1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        
        // The focus sprite is drawn after every city so it stays on top of the selected icon. Its
        // animation advances once per frame.
        focusSprite.drawAt(g, lineCoords[saveData.currentTrack][4], lineCoords[saveData.currentTrack][1]);
        focusSprite.updateAnimation();
        
        
        // These are the screen positions of the exclamation marks, indexed by track number, with
        // separate tables for 240- and 208-wide screens. The default table is for 176-wide
        // screens.
        int[][] exclamationOffsets = new int[][]{
        	{154, 60},
        	{157, 100},
        	{122, 61},
        	{33, 91},
        	{84, 94}
        };
        
        if (MainCanvas.screenWidth2 == 240) {
        	exclamationOffsets = new int[][]{
	        	{213, 92},
	        	{215, 141},
	        	{168, 94},
	        	{43, 127},
	        	{113, 133}
	        };
        } else if (MainCanvas.screenWidth2 == 208) {
        	exclamationOffsets = new int[][]{
		        	{182, 56},
		        	{187, 97},
		        	{143, 55},
		        	{35, 84},
		        	{100, 94}
		        };
        }
        
        for (int i = 0; i < saveData.trackCount; i++) {
            // A mark is drawn only for a track that is unvisited and whose unlocked value is
            // exactly 1.
            if (saveData.trackVisited[i] == 0) {
                if (saveData.trackUnlocked[i] == 1) {
                    // 绘制感叹号
                    int xOffset = 0;
                    // exclamationImage holds two side-by-side frames. A blinkTimer of 1..5 picks
                    // the left half and 6..11 the right half. A timer of 0 or 12 and above shows
                    // the left half and resets to 0.
                    if (blinkTimer > 0 && blinkTimer <= 5) {
                        xOffset = 0;
                    } else if (blinkTimer > 5 && blinkTimer <= 11) {
                        xOffset = 1;
                    } else {
                        xOffset = 0;
                        blinkTimer = 0;
                    }
                    DrawUtil.drawRegion(g, exclamationOffsets[i][0], exclamationOffsets[i][1], 
                        exclamationImage, xOffset * (exclamationImage.getWidth() / 2), 0, 
                        exclamationImage.getWidth() / 2, exclamationImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                    // The timer advances once for each mark drawn, not once per frame. With two
                    // marks showing, it advances twice per frame and the blink cycle runs twice as
                    // fast.
                    blinkTimer++;
                }
            }
        }
    }

    /**
     * 处理按键
     */
    private void handleKeys(int input) {
    	switch (state) {
        
        case 0:
        	// 上一个位置
        	if ((input & 0x4000) != 0) {
                // Clearing the keys after a move means one press moves the selection by a single
                // step.
                GameCanvasBase.resetKeys();
                // Restarting the blink keeps the marks in step with the new selection.
                blinkTimer = 0;
                // Wraps from the first position to the last. With trackCount 5, moving back from 0
                // gives 4, and track 1.
                if (selectedIndex <= 0) {
                    selectedIndex = saveData.trackCount - 1;
                } else {
                    selectedIndex--;
                }
                switch (selectedIndex) {
                case 0:
                	// Up/down move selectedIndex through map positions, and each position maps to
                	// a track index in saveData.currentTrack. That index drives every table lookup in
                	// drawMain: positions 0..4 map to tracks 3, 4, 2, 0, 1. Any selectedIndex
                	// outside 0..4 leaves currentTrack unchanged.
                	saveData.currentTrack = 3;
                	break;
                case 1:
                	saveData.currentTrack = 4;
                	break;
                case 2:
                	saveData.currentTrack = 2;
                	break;
                case 3:
                	saveData.currentTrack = 0;
                	break;
                case 4:
                	saveData.currentTrack = 1;
                	break;
                }
            }
            // 下一个位置
            if ((input & 0x8000) != 0) {
                GameCanvasBase.resetKeys();
                blinkTimer = 0;
                // Wraps forward from the last position back to 0, which maps to track 3.
                if (selectedIndex >= saveData.trackCount - 1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex++;
                }
                switch (selectedIndex) {
                case 0:
                	saveData.currentTrack = 3;
                	break;
                case 1:
                	saveData.currentTrack = 4;
                	break;
                case 2:
                	saveData.currentTrack = 2;
                	break;
                case 3:
                	saveData.currentTrack = 0;
                	break;
                case 4:
                	saveData.currentTrack = 1;
                	break;
                }
            }
            // 确定
            if ((input & 0x410000) != 0) {
                GameCanvasBase.resetKeys();
                confirmPending = true;
            }
            // 返回
            if ((input & 0xa00000) != 0) {
                GameCanvasBase.resetKeys();
                backPending = true;
            }
            break;
        case 1:
            // In the notice state only this bit is checked, so the navigation, confirm and back
            // bits are ignored until the notice is dismissed.
            if ((input & 0x10000) != 0) {
                GameCanvasBase.resetKeys();
                setState(0);
            }
            break;

        }
    }
    
    /**
     * Holds the overlay image only while state 1 is active. Setting 0 drops the reference, and any
     * other value leaves the image as it is.
     */
    private void setState(int newState) {
        state = newState;
        if (newState == 1) {
            alphaBlockImage = ImageCache.loadImage("alpha_block");
        } else if (newState == 0) {
            alphaBlockImage = null;
        }
    }
        
    /**
     * Pads to two digits, so 7 becomes "07" and 45 stays "45". Negative input is mirrored, so -3
     * becomes "03". Values of 100 and above are not trimmed.
     */
    private static String formatTime(int value) {
        if (value < 0) value = -value; // 确保时间是非负数
        
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    // 将动画文件路径映射到对应的图片路径
    private static String getImagePath(String meshId) {
        String path = null;
        if (meshId.equals("/focus_city.anu")) {
            path = "/focus_city.png";
        } else if (meshId.equals("/UI_RightSoft.anu") || meshId.equals("/UI_LeftSoft.anu")) {
            path = "/softkey.png";
        }
        return path;
    }

    /**
     * The set arguments are ignored here. The image path comes only from the mesh id.
     */
    public final Image[] loadImages(String id, int set, int setCount) {
        return ResourceLoader.loadImages(getImagePath(id));
    }

    /**
     * Loads only the given rectangle of the mapped image. The set and module arguments do not
     * affect the result.
     */
    public final Image[] loadAnimation(String id, int set, int x, int y,
                                        int width, int height, int module) {
        return ResourceLoader.loadImageRegion(getImagePath(id), x, y, width, height);
    }
}
