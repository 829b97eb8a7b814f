/*
 * Shows a two-choice confirmation: mode 1 asks to quit and mode 2 asks to reset all progress in
 * the given CarConfig. paint both draws and reads input each frame: it draws the background, soft
 * key images, message, arrows beside the selected row and a blinking highlight, then reads
 * keyState bits. A confirm or cancel key only sets a flag; the action runs on a later frame once
 * that soft key's animation reaches its last frame, and then done is set. init loads the sprites
 * through ResourceLoader, passing this dialog so its loadImages and loadAnimation map each .anu
 * path through getImagePath.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConfirmDialog implements Screen {

	private PlacedSprite leftArrow;
	private PlacedSprite rightArrow;
	private PlacedSprite leftSoftKey;
	private PlacedSprite rightSoftKey;
	private Image background;
	private Image okButtonImage;
	private Image backButtonImage;
	/**
	 * 0 is the "否" row and 1 the "是" row; indexes buttonPositions and arrowY.
	 */
	private int selected;
	/**
	 * x and y of each label, changed by init for screen widths 208 and 240.
	 */
	private int[][] buttonPositions = new int[][]{{80, 103}, {80, 132}};
	/**
	 * Set true once a choice has been applied; nothing in this class resets it.
	 */
	public boolean done;
	/**
	 * 1 for quit, 2 for reset; also picks messages[mode - 1].
	 */
	private int mode;
	private CarConfig gameState;
	private boolean confirmPressed;
	private boolean cancelPressed;
	/**
	 * Counts 0 to 29 and drives the highlight colour swap.
	 */
	private int blinkTimer;
	private static String[] messages = {"确定要退出游戏么？", "您要重新开始游戏么？那样的话会导致已开启的关卡，金钱，荣誉点数，已解锁的车辆与达成的成就都全部重置。确定么？"};


	/**
	 * Quit prompt; gameState stays null, which is fine because mode 1 never reads it.
	 */
	public ConfirmDialog(int n) {
		this.mode = 1;
		this.init();
	}

	/**
	 * Reset prompt; gameState is required because the reset writes to it and saves it.
	 */
	public ConfirmDialog(int n, CarConfig gameState) {
		this.gameState = gameState;
		this.mode = 2;
		this.init();
	}

	public final void paint(Graphics graphics, int keyState) {
		graphics.drawImage(this.background, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2, 3);
		graphics.drawImage(this.okButtonImage, 0, MainCanvas.screenHeight2 - 1, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawImage(this.backButtonImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, Graphics.RIGHT | Graphics.BOTTOM);
		this.leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight2 - 9);
		this.rightSoftKey.drawAt(graphics, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
		// The choice is applied once the soft key animation has finished
		if (this.confirmPressed) {
			if (this.leftSoftKey.frame >= this.leftSoftKey.frameCount - 1) {
				switch (this.selected) {
					case 0: {
						// Choosing "no" returns to the state held in MainCanvas.confirmReturnState.
						MainCanvas.nextState = MainCanvas.confirmReturnState;
						break;
					}
					case 1: {
						switch (this.mode) {
							case 1: {
								// Quitting saves the awards record before stopping the loop.
								ImageCache.setRecord("ff7_data", 7, CarConfig.awardsEarned);
								GameCanvasBase.stopLoop();
								break;
							}
							case 2: {
								// Puts progress back to starting values, with every track record
								// at 180000.
								this.gameState.carUnlocked = new byte[]{0, -1, -1, -1, 1};
								this.gameState.prizeCars = new byte[]{1, 2, -1, 3, -1};
								this.gameState.trackUnlocked = new byte[]{1, 0, 0, 0, 0};
								this.gameState.trackVisited = new byte[]{0, 0, 0, 0, 0};
								this.gameState.trackRecords = new int[]{180000, 180000, 180000, 180000, 180000};
								CarConfig.carSkillTable = null;
								CarConfig.carSkillTable = new byte[4][21];
								this.gameState.money = 0;
								this.gameState.moneyEarned = 0;
								this.gameState.introSeen = 0;
								CarConfig.awardsEarned = new byte[19];
								this.gameState.currentTrack = 0;
								this.gameState.endingSeen = 0;
								// A nonzero first count is kept and the rest zeroed, e.g. {2,5,1}
								// becomes {2,0,0}; otherwise a new array of three zeros replaces
								// it.
								if (this.gameState.bonusCounts[0] != 0) {
									for (int i = 1; i < this.gameState.bonusCounts.length; ++i) {
										this.gameState.bonusCounts[i] = 0;
									}
								} else {
									this.gameState.bonusCounts = null;
									this.gameState.bonusCounts = new int[3];
								}
								// After a reset, confirmReturnState 8 leads to state 6 and any other value
								// leads to state 12.
								if (MainCanvas.confirmReturnState == 8) {
									MainCanvas.nextState = 6;
								} else {
									MainCanvas.nextState = 12;
								}
								// Saved after the in-memory reset so the cleared progress is
								// stored.
								this.gameState.save();
								break;
							}
						}
						break;
					}
				}
				// Reached for both rows and both modes, after the chosen action.
				this.done = true;
			}
			this.leftSoftKey.updateAnimation();
		}
		if (this.cancelPressed) {
			if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
				// Cancel always goes to state 6, unlike "否", which uses confirmReturnState.
				MainCanvas.nextState = 6;
				this.done = true;
			}
			this.rightSoftKey.updateAnimation();
		}
		graphics.setColor(0xFFFFFF);

		int textHeight = 0;
		int textWidth = MainCanvas.screenWidth2 - 20;
		// Text box height is 40, or 80 on a 240-wide screen.
		textHeight = 40;
		if (MainCanvas.screenWidth2 == 240) {
			textHeight = 80;
		}
		// The long reset message is wrapped in a box; the short quit message is one centred line.
		if (this.mode == 2) {
			DrawUtil.drawWrappedText(graphics, 10, 20, textWidth, textHeight, messages[this.mode - 1], 20);
		} else {
			int x = MainCanvas.screenWidth2 / 2;
			graphics.drawString(messages[this.mode - 1], x, 40, Graphics.HCENTER | Graphics.TOP);
		}

		// Each arrow row sits 7 pixels below its label: 103 gives 110, 132 gives 139, and on
		// 240-wide screens 182 gives 189 and 211 gives 218.
		int[] arrowY = new int[]{110, 139};
		int rightArrowX = MainCanvas.screenWidth2 - 15;
		if (MainCanvas.screenWidth2 == 240) {
			arrowY[0] = 189;
			arrowY[1] = 218;
		}

		this.leftArrow.drawAt(graphics, 15, arrowY[this.selected]);
		this.rightArrow.drawAt(graphics, rightArrowX, arrowY[this.selected]);
		this.leftArrow.updateAnimation();
		this.rightArrow.updateAnimation();
		MainCanvas.fontManager.drawWrapped(graphics, "否", this.buttonPositions[0][0], this.buttonPositions[0][1], 30, 20, true, 0xFFFFFF, 20);
		MainCanvas.fontManager.drawWrapped(graphics, "是", this.buttonPositions[1][0], this.buttonPositions[1][1], 30, 20, true, 0xFFFFFF, 20);
		// Highlight lines go at bl-6, bl-4, bl+18 and bl+20, e.g. bl 103 gives 97, 99, 121 and
		// 123.
		int bl = this.buttonPositions[this.selected][1];
		Graphics g = graphics;
		ConfirmDialog dialog = this;
		int[] lineOffsets = new int[]{-6, -4, 18, 20};
		int outerColor = 295676;
		int innerColor = 5041916;
		// Swap the highlight colours during the second half of each 30-frame cycle
		if (dialog.blinkTimer >= 15 && dialog.blinkTimer < 30) {
			int swap = outerColor;
			outerColor = innerColor;
			innerColor = swap;
		}

		for (int i = 0; i < 4; ++i) {
			if (i == 0 || i == 3) {
				g.setColor(outerColor);
			} else {
				g.setColor(innerColor);
			}
			g.drawLine(0, bl + lineOffsets[i], MainCanvas.screenWidth2, bl + lineOffsets[i]);
		}
		dialog.blinkTimer++;
		if (dialog.blinkTimer == 30) {
			dialog.blinkTimer = 0;
		}
		int keys = keyState;
		// Confirm keys; each handled key group calls resetKeys before acting.
		if ((keys & 0x410000) != 0) {
			GameCanvasBase.resetKeys();
			this.confirmPressed = true;
		}
		// Either this mask or the next toggles the row, since there are only two.
		if ((keys & 0x1000) != 0) {
			this.selected = this.selected == 0 ? 1 : 0;
			GameCanvasBase.resetKeys();
		}
		if ((keys & 0x2000) != 0) {
			this.selected = this.selected == 0 ? 1 : 0;
			GameCanvasBase.resetKeys();
		}
		// Cancel keys, handled like confirm through a flag and the right soft key animation.
		if ((keys & 0xA00000) != 0) {
			GameCanvasBase.resetKeys();
			this.cancelPressed = true;
		}
	}

	private void init() {
		// Shared static that the TipScreen constructor also resets.
		DrawUtil.scrollOffset = 0;

		String str = "/arrow_left.anu";
		MeshData data = ResourceLoader.loadAnimation(str, true, this);

		this.leftArrow = new PlacedSprite(data, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.leftArrow.setAnimation(0);
		// Arrows use loopFrame 0, while the soft keys below use -1.
		this.leftArrow.loopFrame = 0;

		str = "/arrow_right.anu";
		data = ResourceLoader.loadAnimation(str, true, this);

		this.rightArrow = new PlacedSprite(data, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.rightArrow.setAnimation(0);
		this.rightArrow.loopFrame = 0;
		this.background = ImageCache.loadImage("ui_screenbg");
		Image softKeyBg = ImageCache.loadImage("softkeybg");
		// Each 55x16 soft key image is drawn once here: background anchored bottom-right, then its
		// label on top.
		this.okButtonImage = Image.createImage(55, 16);
		Graphics gr = this.okButtonImage.getGraphics();
		gr.drawImage(softKeyBg, this.okButtonImage.getWidth(), this.okButtonImage.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
		MainCanvas.fontManager.drawWrappedShadow(gr, "确定", 20, 2, this.okButtonImage.getWidth() - 20, this.okButtonImage.getHeight() - 2, false, 0xFFFFFF);

		this.backButtonImage = Image.createImage(55, 16);
		gr = this.backButtonImage.getGraphics();
		gr.drawImage(softKeyBg, this.backButtonImage.getWidth(), this.backButtonImage.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
		String str2 = "返回";
		// Right-aligns the label: x is 55 minus 20 minus the text width.
		int x = this.backButtonImage.getWidth() - 20 - TextMetrics.stringWidth(str2);
		MainCanvas.fontManager.drawWrappedShadow(gr, str2, x, 2, 40, this.backButtonImage.getHeight() - 2, false, 0xFFFFFF);

		str = "/UI_LeftSoft.anu";
		data = ResourceLoader.loadAnimation(str, true, this);
		this.leftSoftKey = new PlacedSprite(data, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.leftSoftKey.setAnimation(0);
		this.leftSoftKey.loopFrame = -1;

		str = "/UI_RightSoft.anu";
		data = ResourceLoader.loadAnimation(str, true, this);
		this.rightSoftKey = new PlacedSprite(data, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.rightSoftKey.setAnimation(0);
		this.rightSoftKey.loopFrame = -1;

		// Width 208 only moves both labels to x 95; width 240 replaces both positions.
		if (MainCanvas.screenWidth2 == 208) {
			this.buttonPositions[0][0] = 95;
			this.buttonPositions[1][0] = 95;
		} else if (MainCanvas.screenWidth2 == 240) {
			this.buttonPositions = new int[][]{{112, 182}, {112, 211}};
		}

	}

	/**
	 * Any path other than these four gives null.
	 */
	private static String getImagePath(String animPath) {
		String result = null;
		if (animPath.equals("/arrow_left.anu") || animPath.equals("/arrow_right.anu")) {
			result = "/arrow.png";
		} else if (animPath.equals("/UI_RightSoft.anu") || animPath.equals("/UI_LeftSoft.anu")) {
			result = "/softkey.png";
		}
		return result;
	}

	public final Image[] loadImages(String animPath, int animIndex, int frameIndex) {
		return ResourceLoader.loadImages(getImagePath(animPath));
	}

	public final Image[] loadAnimation(String animPath, int animIndex, int x, int y, int width, int height, int frameIndex) {
		return ResourceLoader.loadImageRegion(getImagePath(animPath), x, y, width, height);
	}
}
