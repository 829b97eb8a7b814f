/*
 * Runs the car tuning shop as a small state machine driven by paint, which is called with the
 * current key bits. The screen goes from an intro tip drawn over the car list (state 0), to car
 * selection (1), to the parts shop (2). From the shop it opens either a buy confirmation (3) or a
 * message overlay (4 or 5), and each of these returns to 2, while the back key returns to 1. Every
 * transition pairs releaseState for the state being left with initState for the new one, so images
 * are loaded and dropped per state. A purchase raises one stat of the chosen car, marks the part
 * level in CarConfig.carSkillTable, subtracts the price and saves both values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TuningShopScreen implements Screen {
    /**
     * Shared game data. drawShop reads money, carStats and carBaseStats from it, and a confirmed
     * purchase changes money and carStats.
     */
    private CarConfig gameData;
    private Image screenBg;
    private int state;                           // 当前状态 (0=开场,1=选车,2=改装主界面,3=确认购买,4=已购买,5=金钱不足)
    /**
     * Created in state 0 or 1 and drawn under the intro in state 0. It is set to null when state 1
     * is left.
     */
    private CarSelectScreen carSelectView;
    private TipScreen2 introView;      // 开场提示动画
    private Image fittingsStrip;           // 部件图标横条
    private Image fittingsCheckedStrip;    // 选中部件高亮横条
    private int fittingWidth;              // 每个部件图标宽度
    private int fittingHeight;             // 每个部件图标高度
    private int selectedPart;              // 当前选中部件索引 (0-6)
    private Image levelStrip;              // 套装等级横条
    private Image levelStripWide;          // 套装等级宽横条 (240宽屏用)
    private int levelFrameWidth;           // 等级横条单帧宽度
    private int levelFrameHeight;          // 等级横条单帧高度
    private int selectedSlot;              // 当前选中套装等级 (0-2)
    private PlacedSprite arrowLeft;
    private PlacedSprite arrowRight;
    private PlacedSprite arrowUp;
    private PlacedSprite arrowDown;
    private Image propertyNumImage;        // 属性数值图片
    private Image speedNumImage;           // 金钱数字图片
    private Image dollarImage;             // 金钱符号图片
    private int ticker;                    // 动画计时器 (0-49)
    private int confirmChoice;             // 确认界面选择 (0=否,1=是)
    /**
     * Row index into carStats, carBaseStats and carSkillTable. It is set only when state 1 is
     * released, from the car picked there, so it is valid from state 2 onward.
     */
    private int carIndex;

    /**
     * The constructor clears this flag, and no other code here sets it.
     */
    public static boolean ready;

    /**
     * Static, so it outlives each screen instance. It stays false until the first shop has been
     * constructed and decides whether the intro is shown.
     */
    private static boolean initialized = false;
    private PlacedSprite leftSoftKey;
    private PlacedSprite rightSoftKey;
    /**
     * Set by the buy key in state 2. The state change waits in drawShop until the left soft key
     * animation reaches its last frame.
     */
    private boolean purchasePending;
    /**
     * Set by the back key in state 2. drawShop finishes the return to car selection once the right
     * soft key animation has played out.
     */
    private boolean backPending;
    private Image confirmButton;           // 确定按钮
    private Image backButton;              // 返回按钮
    private Image propertyNameImage;       // 属性名称文字
    /**
     * Overlay filled across the whole screen in states 0, 3, 4 and 5. initState loads it for each
     * of those states.
     */
    private Image alphaBlock;
    private Image titleImage;

    // 改装效果表: [部件索引] 格式: {属性索引, 套装1比率, 套装2比率, 套装3比率} (比率为百分比)
    public static final int upgradeRates[][] = {
            {2, 10, 15, 20},
            {3, 50, 100, 150},
            {0, 9, 11, 15},
            {1, 2, 5, 8},
            {1, 2, 4, 6},
            {0, 3, 5, 7},
            {2, 8, 15, 22}};

    /**
     * Price per [part][level], with rows in the same part order as upgradeRates and upgradeTexts.
     * For example, part 1 at level 2 costs 8000.
     */
    private static int upgradePrices[][] = {
            {1500, 2000, 2500},
            {2000, 5000, 8000},
            {3000, 6000, 9000},
            {2000, 4000, 6500},
            {1000, 3000, 5500},
            {1500, 2500, 4000},
            {1000, 2000, 3000}
    };

    /**
     * Per part: entry [0] is the name drawn in the shop, and entry [1] is the description, which
     * is drawn only on 240-wide screens.
     */
    private static String upgradeTexts[][] = {
            {"轮胎", "升级轮胎可以使漂移更稳定"},
            {"液氮", "升级液氮可以使液氮增长速度更快"},
            {"引擎", "升级引擎可令赛车的极限速度得到极大提升"},
            {"制动器", "升级制动器可令赛车的加速度得到很大提升"},
            {"变速器", "升级变速器可令赛车的加速度加快"},
            {"车悬", "升级车悬可令赛车的最大速度得到小幅提升"},
            {"配重", "升级车体材质可令赛车漂移时间更长"}
    };

    /**
     * The first instance leaves state at its default 0 so the intro plays, and later instances
     * start at 1. The static flag is set after initState, so the first call still runs with state
     * 0.
     */
    public TuningShopScreen(CarConfig config) {
        ready = false;
        DrawUtil.scrollOffset = 0;

        this.gameData = config;

        // 首次进入改装店时，先显示开场提示界面
        if (initialized) {
            this.state = 1;
            // The description stays off while the intro covers the car list, and it is turned on
            // once the list itself is active.
            CarSelectScreen.showDescription = true;
        } else {
            CarSelectScreen.showDescription = false;
        }

        // Builds the resources for the starting state. For state 0 this includes the car select
        // view, which is drawn under the intro.
        this.initState();
        TuningShopScreen.initialized = true;
    }

    /**
     * Each call draws the current state and then handles keys. A key that changes state therefore
     * takes visible effect on the next call.
     */
    public void paint(Graphics graphics, int keys) {
        switch (this.state) {
            // The car list gets key bits 0 here, so it ignores input while the intro plays over
            // it.
            case 0x00: {
                this.carSelectView.paint(graphics, 0x00);
                DrawUtil.fillWithImage(graphics, 0x00, 0x00, MainCanvas.screenWidth2, MainCanvas.screenHeight2, this.alphaBlock);
                this.introView.draw(graphics, keys);
                if (this.introView.finished) {

                    // Dropping state 0 only nulls the intro. initState for state 1 then keeps the
                    // carSelectView built in state 0, because it is not null.
                    this.releaseState();
                    this.state = 0x01;
                    CarSelectScreen.showDescription = true;
                    this.initState();
                }
                break;
            }

            case 0x01: {
                this.carSelectView.paint(graphics, keys);
                if (this.carSelectView.finished) {

                    // The selected car must be read before the view is dropped. releaseState for
                    // state 1 does both, so it has to run before the state changes.
                    this.releaseState();
                    this.state = 2;
                    this.initState();
                }
                break;
            }

            case 0x02: {
                this.drawShop(graphics);
                this.handleKeys(keys);
                break;
            }

            // The confirm dialog is drawn over the shop. arrowRight serves as the cursor: y 105
            // sits beside the first option at 100, and y 140 sits beside the second at 135.
            case 3: {
                this.drawShop(graphics);
                DrawUtil.fillWithImage(graphics, 0x00, 0x00, MainCanvas.screenWidth2, MainCanvas.screenHeight2, this.alphaBlock);
                graphics.setColor(0x2C5276);
                graphics.fillRect(0x00, 60, MainCanvas.screenWidth2, 0x64);
                int arrowY = 0x8C;
                if (this.confirmChoice == 0) {
                    arrowY = 0x69;
                }

                graphics.setColor(0xFFFFFF);
                graphics.drawString("确认购买", MainCanvas.screenWidth2 / 2, 65, 0x11);
                graphics.drawString("否", MainCanvas.screenWidth2 / 2, 100, 0x11);
                graphics.drawString("是", MainCanvas.screenWidth2 / 2, 135, 0x11);
                this.arrowRight.drawAt(graphics, 0x32, arrowY);
                this.handleKeys(keys);
                break;
            }

            // State 4 is empty and falls through into 5. Both draw the same bar, and only the
            // message string differs, chosen below by the state check.
            case 4: {
            }

            case 5: {
                // The bar sits at y 100, or at y 130 on 240-wide screens.
                int barY = 100;
                if (MainCanvas.screenWidth2 == 240) {
                    barY = 130;
                }
                this.drawShop(graphics);
                DrawUtil.fillWithImage(graphics, 0x00, 0x00, MainCanvas.screenWidth2, MainCanvas.screenHeight2, this.alphaBlock);
                graphics.setColor(0x2C5276);
                graphics.fillRect(0x00, barY, MainCanvas.screenWidth2, 0x1E);
                graphics.setColor(0xFFFFFF);
                String message = "您已经购买此部件";
                if (this.state == 5) {
                    message = "您的金钱不足";
                }

                graphics.drawString(message, MainCanvas.screenWidth2 / 2, barY + 5, 0x11);
                this.handleKeys(keys);
                break;
            }
        }
    }

    // 改装店 主ui
    private void drawShop(Graphics graphics) {
        // Draws the whole shop and also advances the ticker and the arrow and soft key animations
        // once per call. It also completes pending soft key actions, which is why states 3 to 5
        // keep calling it underneath their overlays.
        graphics.drawImage(this.screenBg, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2, 0x03);
        int titleY = 12;
        if (MainCanvas.screenWidth2 == 240) {       // 240宽的屏幕
            titleY = 24;
        }

        graphics.drawImage(this.titleImage, MainCanvas.screenWidth2 / 2, titleY, 0x03);
        graphics.drawImage(this.confirmButton, 0x00, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(this.backButton, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
        this.leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight2 - 9);
        this.rightSoftKey.drawAt(graphics, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
        // The name position uses defaults for other widths, with overrides for 208 and 240 pixels.
        // The blocks below follow the same pattern.
        int nameX = 85;
        int nameY = 120;
        if (MainCanvas.screenWidth2 == 208) {
            nameX = 100;
        } else if (MainCanvas.screenWidth2 == 240) {
            nameX = 140;
            nameY = 175;
        }
        DrawUtil.drawColoredText(graphics, TuningShopScreen.upgradeTexts[this.selectedPart][0], nameX, nameY, 0x14, 0x00, 0x4E4FC);
        int installedX = 85;
        int installedY = 138;
        if (MainCanvas.screenWidth2 == 208) {
            installedX = 100;
        } else if (MainCanvas.screenWidth2 == 240) {
            installedX = 200;
            installedY = 180;
        }
        // Each car row holds three entries per part at index part*3+level. For example, part 2 at
        // level 1 is index 7, and 0 means that level is not bought.
        if (CarConfig.carSkillTable[this.carIndex][this.selectedPart * 3 + this.selectedSlot] == 0) {
            MainCanvas.fontManager.drawWrapped(graphics, "未安装", installedX, installedY, 0x2D, 0x20, true, 0xFCDA44, 0x14);
        } else {
            MainCanvas.fontManager.drawWrapped(graphics, "已安装", installedX, installedY, 0x2D, 0x20, true, 0x4FE04, 0x14);
        }
        // Only the 240-wide layout has room for the part description.
        if (MainCanvas.screenWidth2 == 240) {
            MainCanvas.fontManager.drawWrapped(graphics, TuningShopScreen.upgradeTexts[this.selectedPart][1], 120, 198, 0x70, 0x3C, true, 0xFFFFFF, 0x14);
        }
        int priceDollarX = 130;
        int priceDollarY = 144;
        if (MainCanvas.screenWidth2 == 208) {
            priceDollarX = 145;
        } else if (MainCanvas.screenWidth2 == 240) {
            priceDollarX = 140;
            priceDollarY = 250;
        }
        graphics.drawImage(this.dollarImage, priceDollarX, priceDollarY, 0x14);
        int priceX = 145;
        int priceY = 144;
        if (MainCanvas.screenWidth2 == 208) {
            priceX = 160;
        } else if (MainCanvas.screenWidth2 == 240) {
            priceX = 150;
            priceY = 250;
        }
        MainCanvas.fontManager.drawWrapped(graphics, "" + TuningShopScreen.upgradePrices[selectedPart][selectedSlot], priceX, priceY, 0x32, 0x14, true, 0xFFFFFF, 0x14);
        // Anchors for the four stat labels. The array is rebuilt on each call, so the width
        // overrides below never accumulate. By the draws that follow, row 0 shows stat 0, row 1
        // shows stat 3, row 2 shows stat 1 and row 3 shows stat 2.
        final int[][] labelPositions = {
                {20, 80},
                {110, 80},
                {20, 100},
                {110, 100}
        };
        if (MainCanvas.screenWidth2 == 208) {
            labelPositions[2][0] = (labelPositions[0][0] = 30);
            labelPositions[3][0] = (labelPositions[1][0] = 120);
        } else if (MainCanvas.screenWidth2 == 240) {
            labelPositions[2][0] = (labelPositions[0][0] = 30);
            labelPositions[3][0] = (labelPositions[1][0] = 140);
        }
        graphics.setColor(0xAAFF);
        graphics.fillRect(0x00, 60, MainCanvas.screenWidth2, 0x32);
        // propertyNameImage is cut into four bands of equal height, and band i is drawn at label
        // anchor i.
        for (int i = 0; i < 4; ++i) {
            DrawUtil.drawRegion(graphics, labelPositions[i][0], labelPositions[i][1], this.propertyNameImage, 0, this.propertyNameImage.getHeight() / 4 * i, this.propertyNameImage.getWidth(), this.propertyNameImage.getHeight() / 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Each of the four blocks draws one stat. For the stat named by upgradeRates[part][0], if
        // that level is not bought, ticker 0–24 shows carStats + carBaseStats*rate/100 and ticker
        // 25–49 shows the current value, so the two alternate. For example, part 0 at level 2 has
        // rate 20: with base 50 and current 55, the display alternates 65 and 55. Multiplying
        // before dividing leaves integer truncation only at the end.
        if (TuningShopScreen.upgradeRates[this.selectedPart][0] == 0) {
            if (CarConfig.carSkillTable[this.carIndex][this.selectedPart * 3 + this.selectedSlot] == 0) {
                if (this.ticker >= 0 && this.ticker < 25) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + (this.gameData.carStats[this.carIndex][0] + this.gameData.carBaseStats[this.carIndex][0] * TuningShopScreen.upgradeRates[this.selectedPart][this.selectedSlot + 1] / 100), labelPositions[0][0] + 30, labelPositions[0][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                } else if (this.ticker >= 25 && this.ticker < 50) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][0], labelPositions[0][0] + 30, labelPositions[0][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                }
            } else {
                DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][0], labelPositions[0][0] + 30, labelPositions[0][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
            }
        } else {
            DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][0], labelPositions[0][0] + 30, labelPositions[0][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
        }
        if (TuningShopScreen.upgradeRates[this.selectedPart][0] == 3) {
            if (CarConfig.carSkillTable[this.carIndex][this.selectedPart * 3 + this.selectedSlot] == 0) {
                if (this.ticker >= 0 && this.ticker < 25) {

                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + (this.gameData.carStats[this.carIndex][3] + this.gameData.carBaseStats[this.carIndex][3] * TuningShopScreen.upgradeRates[this.selectedPart][this.selectedSlot + 1] / 100), labelPositions[1][0] + 30, labelPositions[1][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                } else if (this.ticker >= 25 && this.ticker < 50) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][3], labelPositions[1][0] + 30, labelPositions[1][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                }
            } else {
                DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][3], labelPositions[1][0] + 30, labelPositions[1][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
            }
        } else {
            DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][3], labelPositions[1][0] + 30, labelPositions[1][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
        }
        if (TuningShopScreen.upgradeRates[this.selectedPart][0] == 1) {
            if (CarConfig.carSkillTable[this.carIndex][this.selectedPart * 3 + this.selectedSlot] == 0) {
                if (this.ticker >= 0 && this.ticker < 25) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + (this.gameData.carStats[this.carIndex][1] + this.gameData.carBaseStats[this.carIndex][1] * TuningShopScreen.upgradeRates[this.selectedPart][this.selectedSlot + 1] / 100), labelPositions[2][0] + 30, labelPositions[2][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                } else if (this.ticker >= 25 && this.ticker < 50) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][1], labelPositions[2][0] + 30, labelPositions[2][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                }
            } else {
                DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][1], labelPositions[2][0] + 30, labelPositions[2][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
            }
        } else {
            DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][1], labelPositions[2][0] + 30, labelPositions[2][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
        }
        if (TuningShopScreen.upgradeRates[this.selectedPart][0] == 2) {
            if (CarConfig.carSkillTable[this.carIndex][this.selectedPart * 3 + this.selectedSlot] == 0) {
                if (this.ticker >= 0 && this.ticker < 25) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + (this.gameData.carStats[this.carIndex][2] + this.gameData.carBaseStats[this.carIndex][2] * TuningShopScreen.upgradeRates[this.selectedPart][this.selectedSlot + 1] / 100), labelPositions[3][0] + 30, labelPositions[3][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                } else if (this.ticker >= 25 && this.ticker < 50) {
                    DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][2], labelPositions[3][0] + 30, labelPositions[3][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
                }
            } else {
                DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][2], labelPositions[3][0] + 30, labelPositions[3][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
            }
        } else {
            DrawUtil.drawNumber(graphics, this.propertyNumImage, "" + this.gameData.carStats[this.carIndex][2], labelPositions[3][0] + 30, labelPositions[3][1], Graphics.BOTTOM | Graphics.LEFT, 0x0A);
        }
        // The ticker counts 0 to 49, one step per drawShop call, so the preview and the current
        // value each show for 25 calls.
        ++this.ticker;
        if (this.ticker == 50) {
            this.ticker = 0;
        }
        // The part icon strip starts at (40,24), shifts right on 208-wide screens and moves down
        // on 240-wide screens.
        int stripX = 40;
        int stripY = 24;
        if (MainCanvas.screenWidth2 == 208) {
            stripX = 55;
        } else if (MainCanvas.screenWidth2 == 240) {
            stripY = 146;
        }
        // The offset starts at minus half the visible cells, so the selected part lands in the
        // middle cell. Adding 7 before % keeps the index non-negative, since Java's % keeps the
        // sign. For example, with selectedPart 0, three cells show parts 6,0,1 and five cells show
        // 5,6,0,1,2.
        int offset = -1;
        int visibleParts = 3;
        if (MainCanvas.screenWidth2 == 240) {
            offset = -2;
            visibleParts = 5;
        }
        for (int j = 0; j < visibleParts; ++j) {
            final int part = (this.selectedPart + offset + 7) % 7;
            DrawUtil.drawRegion(graphics, stripX + j * this.fittingWidth, stripY, this.fittingsStrip, part * this.fittingWidth, 0, this.fittingWidth, this.fittingHeight, 0x14);
            ++offset;
        }
        // The highlighted icon goes over the middle cell, visibleParts / 2. With 3 cells that is
        // cell 1; with 5 cells it is cell 2.
        DrawUtil.drawRegion(graphics, stripX + visibleParts / 2 * this.fittingWidth, stripY, this.fittingsCheckedStrip, this.selectedPart * this.fittingWidth, 0, this.fittingWidth, this.fittingHeight, 0x14);
        // Level strips hold one column per part, and the column chosen is selectedPart. On
        // 240-wide screens the frame size comes from the wide strip, as set in initState, and both
        // strips are cut with it.
        int levelY = 136;
        int levelSpacing = 5 + this.levelFrameHeight;
        if (MainCanvas.screenWidth2 == 240) {
            levelY = 185;
        }
        if (MainCanvas.screenWidth2 == 240) {
            for (int k = 0; k < 3; ++k) {
                DrawUtil.drawRegion(graphics, 10, levelY, this.levelStripWide, this.selectedPart * this.levelFrameWidth, 0, this.levelFrameWidth, this.levelFrameHeight, 0x14);
                MainCanvas.fontManager.drawWrapped(graphics, "套装" + (k + 1), 0x2D, levelY - 3, 0x2D, 0x20, true, 0xFFFFFF, 0x14);
                levelY += levelSpacing;
            }
            // On wide screens all three levels are listed and the selected one is overdrawn. The y
            // value here must match levelY's start of 185 and the same levelSpacing.
            DrawUtil.drawRegion(graphics, 10, 185 + this.selectedSlot * levelSpacing, this.levelStrip, this.selectedPart * this.levelFrameWidth, 0, this.levelFrameWidth, this.levelFrameHeight, 0x14);
        } else {
            // Narrow screens show only the selected level's label and strip.
            MainCanvas.fontManager.drawWrapped(graphics, "套装" + (this.selectedSlot + 1), 0x2D, levelY - 3, 0x2D, 0x20, true, 0xFFFFFF, 0x14);
            DrawUtil.drawRegion(graphics, 10, levelY, this.levelStrip, this.selectedPart * this.levelFrameWidth, 0, this.levelFrameWidth, this.levelFrameHeight, 0x14);
        }
        // The arrows are drawn first and then advanced one animation step per call.
        int arrowY = 41;
        int leftArrowX = 18;
        int rightArrowX = 153;
        if (MainCanvas.screenWidth2 == 240) {
            arrowY = 160;
            leftArrowX = 15;
            rightArrowX = 225;
        } else if (MainCanvas.screenWidth2 == 208) {
            rightArrowX = 190;
        }
        this.arrowLeft.drawAt(graphics, leftArrowX, arrowY);
        this.arrowRight.drawAt(graphics, rightArrowX, arrowY);
        this.arrowLeft.updateAnimation();
        this.arrowRight.updateAnimation();

        // 金钱符号
        int dollarX = 101;
        int dollarY = 165;
        // Height 220 is tested first. A 240-wide screen that is 220 high therefore takes this y
        // with the default x.
        if (MainCanvas.screenHeight2 == 220) {
            dollarY = 178;
        } else if (MainCanvas.screenWidth2 == 240) {
            dollarX = 160;
            dollarY = 283;
        }
        graphics.drawImage(this.dollarImage, dollarX, dollarY, 0x14);
        // 钱数字
        int moneyX = 110;
        int moneyY = 168;
        if (MainCanvas.screenHeight2 == 220) {
            moneyY = 179;
        } else if (MainCanvas.screenWidth2 == 240) {
            moneyX = 175;
            moneyY = 285;
        }
        // The player's money is drawn with the speedNumImage digits.
        DrawUtil.drawNumber(graphics, this.speedNumImage, "" + this.gameData.money, moneyX, moneyY, 0x14, 0x0B);
        // After the left soft key animation reaches its last frame, the buy resolves: state 4 if
        // the level is already bought, 5 if money is below the price, and otherwise 3. For
        // example, with price 2000, money 1999 gives state 5. State 2 is not released here,
        // because states 3 to 5 still draw the shop; initState only adds the overlay. Resetting
        // the frame to 0 lets the next press play the animation again.
        if (this.purchasePending) {
            if (this.leftSoftKey.getFrame() >= this.leftSoftKey.getFrameCount() - 1) {
                if (CarConfig.carSkillTable[this.carIndex][this.selectedPart * 3 + this.selectedSlot] == 0) {
                    if (this.gameData.money < TuningShopScreen.upgradePrices[this.selectedPart][this.selectedSlot]) {
                        this.setState(5);
                    } else {
                        this.setState(3);
                    }
                } else {
                    this.setState(4);
                }
                this.initState();
                this.purchasePending = false;
                this.leftSoftKey.setFrame(0);
            }
            this.leftSoftKey.updateAnimation();
        }
        // After the right soft key animation finishes, releaseState drops the shop images.
        // initState for state 1 then builds a new CarSelectScreen, since the old one was set to
        // null when state 1 was left. Nothing later in this call draws a released image.
        if (this.backPending) {
            if (this.rightSoftKey.getFrame() >= this.rightSoftKey.getFrameCount() - 1) {
                this.releaseState();
                this.setState(0x01);
                this.initState();
                this.backPending = false;
            }
            this.rightSoftKey.updateAnimation();
        }
    }

    /**
     * Loads what the current state needs, so callers set the state before calling it.
     */
    private void initState() {
        switch (this.state) {
            // There is no break here, so state 0 falls into the case below and also loads the
            // alpha block, which it needs for its overlay.
            case 0x00: {
                this.introView = new TipScreen2(0x01);
                this.carSelectView = new CarSelectScreen(this.gameData, true);
            }

            case 3:
            case 4:
            case 5: {
                this.alphaBlock = ImageCache.loadImage("alpha_block");
                break;
            }

            // A view is created only if none exists, so the one built for state 0 is reused.
            case 1: {
                if (this.carSelectView == null) {
                    this.carSelectView = new CarSelectScreen(this.gameData, true);
                    break;
                }
                break;
            }
            case 2: {

                // Entering the shop from state 1 always resets the selection to part 0, level 0.
                // Returns from states 3 to 5 skip initState, so they keep the current selection
                // and the loaded images.
                this.selectedSlot = 0;
                this.selectedPart = 0;
                this.titleImage = ImageCache.loadImage("refit_title");

                this.screenBg = ImageCache.loadImage("ui_screenbg");
                this.arrowLeft = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_left.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
                this.arrowLeft.setAnimation(0x00);
                this.arrowLeft.loopFrame = 0x00;
                this.arrowRight = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_right.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
                this.arrowRight.setAnimation(0x00);
                this.arrowRight.loopFrame = 0x00;
                this.arrowUp = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_up.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
                this.arrowUp.setAnimation(0x00);
                this.arrowUp.loopFrame = 0x00;
                this.arrowDown = new PlacedSprite(ResourceLoader.loadAnimation("/arrow_down.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
                this.arrowDown.setAnimation(0x00);
                this.arrowDown.loopFrame = 0x00;
                this.fittingsStrip = ImageCache.loadImage("fittings");
                this.fittingsCheckedStrip = ImageCache.loadImage("fittings_checked");
                // The fittings strip holds 7 icons side by side, so one icon is the strip width /
                // 7.
                this.fittingWidth = this.fittingsStrip.getWidth() / 7;
                this.fittingHeight = this.fittingsStrip.getHeight();
                this.levelStrip = ImageCache.loadImage("fittingslevel_c");
                this.levelFrameWidth = this.levelStrip.getWidth() / 7;
                this.levelFrameHeight = this.levelStrip.getHeight();
                // On 240-wide screens the frame size is taken again from the wide strip, replacing
                // the values from levelStrip.
                if (MainCanvas.screenWidth2 == 240) {
                    this.levelStripWide = ImageCache.loadImage("fittingslevel");
                    this.levelFrameWidth = this.levelStripWide.getWidth() / 7;
                    this.levelFrameHeight = this.levelStripWide.getHeight();
                }
                this.propertyNumImage = ImageCache.loadImage("property_num");
                this.propertyNameImage = ImageCache.loadImage("pro_name");
                this.speedNumImage = ImageCache.loadImage("speed_num");
                this.dollarImage = ImageCache.loadImage("dollar_1");
                // The soft key sprites use loopFrame -1, while the arrows use 0. drawShop compares
                // the soft key frame to the last frame to finish a pending action.
                this.leftSoftKey = new PlacedSprite(ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
                this.leftSoftKey.setAnimation(0x00);
                this.leftSoftKey.loopFrame = -1;
                this.rightSoftKey = new PlacedSprite(ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this), MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
                this.rightSoftKey.setAnimation(0x00);
                this.rightSoftKey.loopFrame = -1;
                final Image softKeyBg = ImageCache.loadImage("softkeybg");
                (this.confirmButton = Image.createImage(0x37, 0x10)).getGraphics().drawImage(softKeyBg, this.confirmButton.getWidth(), this.confirmButton.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                // Each button is a 55×16 mutable image. The background is anchored at its
                // bottom-right corner, so any larger background is cropped at the top and left.
                // The label is drawn into the button image once, here.
                MainCanvas.fontManager.drawWrappedShadow(this.confirmButton.getGraphics(), "确定", 20, 2, this.confirmButton.getWidth() - 20, this.confirmButton.getHeight() - 2, false, 0xFFFFFF);
                (this.backButton = Image.createImage(0x37, 0x10)).getGraphics().drawImage(softKeyBg, this.backButton.getWidth(), this.backButton.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                // The back label's x is the width minus 20 minus the string width, which ends the
                // text 20 px from the right edge.
                MainCanvas.fontManager.drawWrappedShadow(this.backButton.getGraphics(), "返回", this.backButton.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 0x28, this.backButton.getHeight() - 2, false, 0xFFFFFF);
                break;
            }
        }
    }

    /**
     * Frees what the current state loaded. It switches on the current state, so it must run before
     * the state changes.
     */
    private void releaseState() {
        switch (this.state) {
            case 0x00: {
                this.introView = null;
                break;
            }

            case 0x01: {
                // This read is the only place carIndex is set.
                this.carIndex = this.carSelectView.getSelectedCar();
                MainCanvas.fontManager.imageCache.clear();
                this.carSelectView = null;
                break;
            }

            // Images and the left and right arrows are dropped. Reentering state 2 reloads them in
            // initState.
            case 2: {
                this.titleImage = null;
                this.propertyNameImage = null;
                this.screenBg = null;
                this.dollarImage = null;
                this.speedNumImage = null;
                this.propertyNumImage = null;
                this.levelStrip = null;
                this.fittingsCheckedStrip = null;
                this.fittingsStrip = null;
                this.arrowRight = null;
                this.arrowLeft = null;
                MainCanvas.fontManager.imageCache.clear();
                break;
            }

            // Dropping an overlay state also resets the confirm cursor to 0, so the next dialog
            // opens on its first option.
            case 3:
            case 4:
            case 5: {
                this.alphaBlock = null;
                this.confirmChoice = 0;
                break;
            }
            default: {
                break;
            }
        }
    }

    private void setState(int newState) {
        this.state = newState;
    }

    /**
     * Input per state. Every handled key calls GameCanvasBase.resetKeys before acting on it.
     */
    private void handleKeys(int keys) {
        switch (this.state) {
            case 2: {
                // Bits 0x4000 and 0x8000 step the part with wraparound between 0 and 6 and reset
                // the level to 0. Bits 0x1000 and 0x2000 step the level with wraparound between 0
                // and 2. The font image cache is cleared only when the part changes, along with
                // the name and description text.
                if ((keys & 0x4000) != 0x0) {
                    MainCanvas.fontManager.imageCache.clear();
                    GameCanvasBase.resetKeys();
                    if (this.selectedPart <= 0) {
                        this.selectedPart = 6;
                    } else {
                        --this.selectedPart;
                    }
                    this.selectedSlot = 0;
                }
                if ((keys & 0x8000) != 0x0) {
                    MainCanvas.fontManager.imageCache.clear();
                    GameCanvasBase.resetKeys();
                    if (this.selectedPart >= 6) {
                        this.selectedPart = 0;
                    } else {
                        ++this.selectedPart;
                    }
                    this.selectedSlot = 0;
                }
                if ((keys & 0x1000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    if (this.selectedSlot <= 0) {
                        this.selectedSlot = 2;
                    } else {
                        --this.selectedSlot;
                    }
                }
                if ((keys & 0x2000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    if (this.selectedSlot >= 2) {
                        this.selectedSlot = 0;
                    } else {
                        ++this.selectedSlot;
                    }
                }
                // Back and buy only set flags, and drawShop completes them. Both can be set by the
                // same call.
                if ((keys & 0xA00000) != 0x0) {
                    GameCanvasBase.resetKeys();

                    this.backPending = true;
                }
                if ((keys & 0x410000) != 0x0) {
                    GameCanvasBase.resetKeys();

                    this.purchasePending = true;
                    break;
                }
                break;
            }

            // Either bit toggles the cursor. With two options, moving up or down gives the same
            // result.
            case 3: {
                if ((keys & 0x1000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.confirmChoice = ((this.confirmChoice == 0) ? 1 : 0);
                }
                if ((keys & 0x2000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.confirmChoice = ((this.confirmChoice == 0) ? 1 : 0);
                }
                if ((keys & 0x10000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    if (this.confirmChoice == 1) {

                        // The stat index comes from upgradeRates[part][0], and the gain is
                        // carBaseStats*rate/100, so each bought level adds from the base value,
                        // not the current one. For example, part 1 at level 1 has rate 100, so
                        // base 40 adds 40 to stat 3. Part 3 at level 0 has rate 2, so base 30
                        // gives 60/100 = 0.
                        this.gameData.carStats[this.carIndex][upgradeRates[this.selectedPart][0]] += gameData.carBaseStats[carIndex][upgradeRates[this.selectedPart][0]] * upgradeRates[this.selectedPart][this.selectedSlot + 1] / 100;

                        // 记录该车已购买的部件
                        CarConfig.carSkillTable[carIndex][this.selectedPart * 3 + this.selectedSlot] = 1;
                        // drawShop enters state 3 only when money is at least the price, so this
                        // subtraction cannot go below zero. Money goes to record 8 and the skill
                        // table to record 11 of the same store.
                        gameData.money -= upgradePrices[selectedPart][selectedSlot];
                        ImageCache.saveInt("ff7_data", 8, gameData.money);
                        // 保存数据
                        ImageCache.setRecord("ff7_data", 11, CarConfig.carSkillTable);
                    }
                    // This returns to state 2 without calling initState, because the shop images
                    // and selection are still in place.
                    this.releaseState();
                    this.setState(2);
                    break;
                }
                break;
            }

            // States 4 and 5 are dismissed only by bit 0x10000.
            case 4:
            case 5: {
                if ((keys & 0x10000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.releaseState();
                    this.setState(2);
                    break;
                }
                break;
            }
        }
    }

    /**
     * The left and right arrows share one sheet, the two soft keys share another, and up and down
     * share the down arrow sheet. Any other path gives null.
     */
    private static String mapToPngPath(String animPath) {
        String pngPath = null;
        if (!animPath.equals("/arrow_left.anu") && !animPath.equals("/arrow_right.anu")) {
            if (!animPath.equals("/UI_RightSoft.anu") && !animPath.equals("/UI_LeftSoft.anu")) {
                if (animPath.equals("/arrow_up.anu") || animPath.equals("/arrow_down.anu")) {
                    pngPath = "/arrow_down.png";
                }
            } else {
                pngPath = "/softkey.png";
            }
        } else {
            pngPath = "/arrow.png";
        }
        return pngPath;
    }


    /**
     * Resolves the image set through mapToPngPath, and both int parameters are ignored. initState
     * passes this screen to ResourceLoader.loadAnimation.
     */
    public Image[] loadImages(final String animPath, final int unused1, final int unused2) {
        return ResourceLoader.loadImages(mapToPngPath(animPath));
    }

    /**
     * Returns the x, y, width, height region of the sheet that mapToPngPath picks. The first and
     * last int parameters are ignored.
     */
    public Image[] loadAnimation(final String animPath, final int unused1, final int x, final int y, final int width, final int height, final int unused2) {
        return ResourceLoader.loadImageRegion(mapToPngPath(animPath), x, y, width, height);
    }
}
