/*
 * Runs a two-option shop menu and its dialogs as a state machine: state 0 is the menu, 1 asks for
 * confirmation, 2 reports success, 3 reports too little money and 4 says the car is already
 * activated. Each render call first draws the current state and then reads the key bits for that
 * state. Confirm and back presses on the menu only set a flag; the matching soft-key animation
 * then plays, and the action runs once it reaches its last frame. Leaving is signalled by setting
 * MainCanvas.nextState, sometimes MainCanvas.pauseChoice, and finished. Soft-key mesh paths are
 * mapped to one sprite sheet when images are loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen implements Screen {
    private int state;
    private int selected;
    /**
     * Sets how many menu rows are drawn, how the option image strips are split into bands, and
     * where the selection wraps.
     */
    private int optionCount = 2;
    public boolean finished;
    private Image backgroundImage;
    private Image titleImage;
    private Image optionImage;
    private Image optionSelectedImage;
    private Image lockedImage;
    private Image speedImage;
    private Image dollarImage;
    private PlacedSprite leftSoftKey;
    private PlacedSprite rightSoftKey;
    private boolean leftPressed;
    private boolean rightPressed;
    private Image okButtonImage;
    private Image backButtonImage;
    /**
     * Mode 0 draws the full background and backs out to state 6. Any other mode skips the
     * background and backs out to -1.
     */
    private int mode;
    private static String[] messages = {"只需要2元就可以立刻拥有20000金钱，改造所用金钱不再是问题。", ""};

    public ShopScreen(int mode) {
        this.mode = mode;
        if (this.mode == 0) {
            this.backgroundImage = ImageCache.loadImage("ui_screenbg");
        }

        this.titleImage = ImageCache.loadImage("shop_title");
        MeshData leftSoftMesh = ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        this.leftSoftKey = new PlacedSprite(leftSoftMesh, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        this.leftSoftKey.setAnimation(0);
        this.leftSoftKey.loopFrame = -1;
        MeshData rightSoftMesh = ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        this.rightSoftKey = new PlacedSprite(rightSoftMesh, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
        this.rightSoftKey.setAnimation(0);
        this.rightSoftKey.loopFrame = -1;
        Image softkeyImage = ImageCache.loadImage("softkeybg");
        this.okButtonImage = Image.createImage(55, 16);
        Graphics graphics = this.okButtonImage.getGraphics();
        // Anchor 40 is BOTTOM|RIGHT, so the background's bottom-right corner lands on the corner
        // of the 55x16 button, and any larger image is cropped from its top-left.
        graphics.drawImage(softkeyImage, this.okButtonImage.getWidth(), this.okButtonImage.getHeight(), 40);
        MainCanvas.fontManager.drawWrappedShadow(graphics, "确定", 20, 2, this.okButtonImage.getWidth() - 20, this.okButtonImage.getHeight() - 2, false, 16777215);
        this.backButtonImage = Image.createImage(55, 16);
        graphics = this.backButtonImage.getGraphics();
        graphics.drawImage(softkeyImage, this.backButtonImage.getWidth(), this.backButtonImage.getHeight(), 40);
        // The x is chosen so the label's right edge ends 20 px from the button's right edge,
        // mirroring the 20 px left inset of the OK label.
        MainCanvas.fontManager.drawWrappedShadow(graphics, "返回", this.backButtonImage.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 40, this.backButtonImage.getHeight() - 2, false, 16777215);
        this.optionImage = ImageCache.loadImage("shop_option");
        this.optionSelectedImage = ImageCache.loadImage("shop_option1");
        this.lockedImage = ImageCache.loadImage("locked_sv");
        this.speedImage = ImageCache.loadImage("speed_num");
        this.dollarImage = ImageCache.loadImage("dollar_1");
    }

    public final void render(Graphics graphics, int key) {
        int yPos;
        int marginX;
        int step;
        switch (state) {
            case 0:
                // 绘制场景背景
                if (this.mode == 0) {
                    graphics.drawImage(this.backgroundImage, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                // 绘制标题
                yPos = 12;
                // The 240-wide layout places the title lower, at y 24 instead of 12.
                if (MainCanvas.screenWidth2 == 240) {
                    yPos = 24;
                }

                graphics.drawImage(this.titleImage, MainCanvas.screenWidth2 / 2, yPos, Graphics.HCENTER | Graphics.VCENTER);
                // 绘制软按键背景
                graphics.drawImage(this.okButtonImage, 0, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.backButtonImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
                // 绘制软按键位置 x y
                this.leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight2 - 9);
                this.rightSoftKey.drawAt(graphics, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
                // 按键动画播放完毕后执行对应操作
                if (this.leftPressed) {
                    // The action fires only when the press animation has reached its last frame;
                    // until then, updateAnimation below advances it once per render. leftPressed
                    // stays true afterwards, which is why setState(0) clears it.
                    if (this.leftSoftKey.frame >= this.leftSoftKey.frameCount - 1) {
                        switch (this.selected) {
                            case 0:
                                // 设置退出的目标 16
                                MainCanvas.pauseChoice = 2;
                                MainCanvas.nextState = 16;
                                this.finished = true;
                                break;
                            case 1:
                                // The car is bought once its count reaches the required count.
                                // Not yet bought leaves toward state 16; once bought, state 4
                                // shows the already-activated notice.
                                if (MainCanvas.gameData.bonusCounts[1] != Config2.requiredCount[1]) {
                                    MainCanvas.pauseChoice = 1;
                                    MainCanvas.nextState = 16;
                                    this.finished = true;
                                } else {
                                    this.setState(4);
                                }
                                break;
                            case 2:
                                // Enough money (500 here, 50000 below) opens the confirm dialog,
                                // and too little opens state 3.
                                if (MainCanvas.gameData.money >= 500) {
                                    this.setState(1);
                                } else {
                                    this.setState(3);
                                }
                                break;
                            case 3:
                                if (MainCanvas.gameData.money >= 50000) {
                                    this.setState(1);
                                } else {
                                    this.setState(3);
                                }
                                break;
                        }
                    }

                    this.leftSoftKey.updateAnimation();
                }

                if (this.rightPressed) {
                    if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
                        if (this.mode == 0) {
                            MainCanvas.nextState = 6;
                        } else {
                            MainCanvas.nextState = -1;
                        }

                        this.finished = true;
                    }

                    this.rightSoftKey.updateAnimation();
                }

                // 选项位置与行距
                marginX = MainCanvas.screenWidth2 / 2;
                yPos = 81;
                step = 27;
                // Screens 176 or 208 px wide use a compact layout: rows start at y 41 and sit 20
                // px apart, instead of 81 and 27.
                if (MainCanvas.screenWidth2 == 176 || MainCanvas.screenWidth2 == 208) {
                    yPos = 41;
                    step = 20;
                }

                // 绘制选项卡
                for (int i = 0; i < this.optionCount; ++i) {
                    // 绘制背景
                    if (this.selected == i) {
                        // Each option image is a vertical strip of optionCount equal bands, and
                        // band i is used for row i. With a 60 px tall image and two options, row 1
                        // uses y 30 to 60. The selected row reads from optionImage and every other
                        // row from optionSelectedImage.
                        DrawUtil.drawRegion(graphics, marginX, yPos, this.optionImage, 0, this.optionImage.getHeight() / this.optionCount * i, this.optionImage.getWidth(), this.optionImage.getHeight() / this.optionCount, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        DrawUtil.drawRegion(graphics, marginX, yPos, this.optionSelectedImage, 0, this.optionSelectedImage.getHeight() / this.optionCount * i, this.optionSelectedImage.getWidth(), this.optionSelectedImage.getHeight() / this.optionCount, Graphics.HCENTER | Graphics.TOP);
                    }

                    yPos += step;
                }

                // 绘制选项信息背景
                yPos = 218;
                marginX = MainCanvas.screenWidth2;
                step = 81;
                if (MainCanvas.screenWidth2 == 176 || MainCanvas.screenWidth2 == 208) {
                    yPos = 122;
                    step = 58;
                }

                graphics.setColor(2904694);
                // The info panel spans the full screen width; step is reused here as the panel's
                // height, 81 or 58.
                graphics.fillRect(0, yPos, marginX, step);
                yPos += 6;
                int marginX2 = 8;
                int textHeight = 70;
                if (MainCanvas.screenWidth2 == 176 || MainCanvas.screenWidth2 == 208) {
                    // In the compact layout the text top is set directly to 128 instead of being
                    // offset, which keeps the same 6 px gap below the panel top at 122.
                    yPos = 122 + 6;
                    marginX2 = 3;
                    textHeight = 50;
                }

                // 绘制选项信息
                if (this.selected != 1) {
                    graphics.setColor(16777215);
                    DrawUtil.drawWrappedText(graphics, marginX2, yPos, MainCanvas.screenWidth2 - marginX2 * 2, textHeight, messages[this.selected], 20);
                } else {
                    yPos += textHeight / 2;
                    graphics.drawImage(this.lockedImage, MainCanvas.screenWidth2 / 2, yPos, Graphics.HCENTER | Graphics.VCENTER);
                }

                int rightTextX = 160;
                yPos = 193;
                if (MainCanvas.screenWidth2 == 176 || MainCanvas.screenWidth2 == 208) {
                    rightTextX = 100;
                    yPos = 87 + 18;
                }

                // 绘制左侧价格图标
                graphics.drawImage(this.dollarImage, rightTextX, yPos, Graphics.TOP | Graphics.LEFT);
                rightTextX = 175;
                yPos = 195;
                if (MainCanvas.screenWidth2 == 176 || MainCanvas.screenWidth2 == 208) {
                    rightTextX = 115;
                    yPos = 89 + 18;
                }

                // 绘制金钱数量
                DrawUtil.drawNumber(graphics, this.speedImage, "" + MainCanvas.gameData.money, rightTextX, yPos, Graphics.TOP | Graphics.LEFT, 11);
                break;
            case 1:
                drawDialog(graphics, "确定兑换？", "是", "否");
                break;
            case 2:
                drawDialog(graphics, "兑换成功", "确定", "");
                break;
            case 3:
                drawDialog(graphics, "抱歉，您的金币不足", "确定", "");
                break;
            case 4:
                drawDialog(graphics, "赛车已激活，无需重复购买", "确定", "");
        }

        // 处理输入
        switch (this.state) {
            case 0:
                if ((key & 4096) != 0) {
                    GameCanvasBase.resetKeys();
                    --this.selected;
                    // The shared DrawUtil.scrollOffset is reset to 0 for the newly shown message.
                    DrawUtil.scrollOffset = 0;
                    if (this.selected < 0) {
                        // Key 4096 steps back and wraps from row 0 to the last row; key 8192 below
                        // steps forward and wraps from the last row to 0.
                        this.selected = this.optionCount - 1;
                    }
                }

                if ((key & 8192) != 0) {
                    GameCanvasBase.resetKeys();
                    ++this.selected;
                    DrawUtil.scrollOffset = 0;
                    if (this.selected > this.optionCount - 1) {
                        this.selected = 0;
                    }
                }

                // These presses only start the soft-key animations; the exit or action happens in
                // a later render, once the animation ends.
                if ((key & 10485760) != 0) {
                    GameCanvasBase.resetKeys();
                    this.rightPressed = true;
                }

                if ((key & 4259840) != 0) {
                    GameCanvasBase.resetKeys();
                    this.leftPressed = true;
                }
                break;
            case 2:
                if ((key & 4259840) != 0) {
                    GameCanvasBase.resetKeys();
                    this.setState(0);
                }
                break;
            default:
                break;
            case 1:
                if ((key & 4259840) != 0) {
                    GameCanvasBase.resetKeys();
                    // Confirming moves to the success dialog; the back key returns to the menu.
                    this.setState(2);
                }

                if ((key & 10485760) != 0) {
                    GameCanvasBase.resetKeys();
                    this.setState(0);
                }
                break;
            case 3:
                if ((key & 4259840) != 0) {
                    GameCanvasBase.resetKeys();
                    // After the low-money notice, the menu is shown again. If bonusCounts[0]
                    // equals its required count, the screen instead leaves toward state 16 with
                    // pauseChoice 2, as menu option 0 does.
                    if (MainCanvas.gameData.bonusCounts[0] != Config2.requiredCount[0]) {
                        this.setState(0);
                    } else {
                        MainCanvas.pauseChoice = 2;
                        MainCanvas.nextState = 16;
                        this.finished = true;
                    }
                }
                break;
            case 4:
                if ((key & 4259840) != 0) {
                    GameCanvasBase.resetKeys();
                    this.setState(0);
                }
        }

    }

    /**
     * Resets the clip first so earlier clipping cannot hide part of the dialog, then clears the
     * whole screen to black. The message sits just above centre and the two labels in the bottom
     * corners; an empty label draws nothing.
     */
    private static void drawDialog(Graphics graphics, String message, String leftLabel, String rightLabel) {
        graphics.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
        graphics.setColor(16777215);
        graphics.drawString(message, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(leftLabel, 0, MainCanvas.screenHeight2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(rightLabel, MainCanvas.screenWidth2, MainCanvas.screenHeight2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void setState(int newState) {
        this.state = newState;
        // Only a return to state 0 clears leftPressed, so the finished press animation does not
        // run the last menu action again. rightPressed is never cleared here.
        if (newState != 2 && newState == 0) {
            this.leftPressed = false;
        }

    }

    /**
     * Both soft-key animation files share /softkey.png; any other path gives null.
     */
    private static String softKeyPath(String meshPath) {
        String spritePath = null;
        if (meshPath.equals("/UI_RightSoft.anu") || meshPath.equals("/UI_LeftSoft.anu")) {
            spritePath = "/softkey.png";
        }

        return spritePath;
    }

    /**
     * start and end are not used; the whole image set for the mapped path is loaded.
     */
    public final Image[] loadImages(String meshPath, int start, int end) {
        return ResourceLoader.loadImages(softKeyPath(meshPath));
    }

    /**
     * Only the source rectangle is used, cut from the mapped sheet; frameId and count are ignored.
     */
    public final Image[] loadAnimation(String meshPath, int frameId, int srcX, int srcY, int srcW, int srcH, int count) {
        return ResourceLoader.loadImageRegion(softKeyPath(meshPath), srcX, srcY, srcW, srcH);
    }
}
