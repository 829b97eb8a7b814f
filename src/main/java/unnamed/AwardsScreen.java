/*
 * Shows a browsable list of 19 awards: a strip of icons, plus the selected award's name,
 * description, earned state and money reward. The constructor loads every image and animation,
 * then picks the starting state. The first instance made while the class is loaded starts in a
 * fade-in state; later ones start in the plain display state. Each paint call draws the content
 * through drawContent, which also reads the key bits. Those keys move the selection with
 * wrap-around, or start the exit animation. When that animation ends, the screen sets finished and
 * MainCanvas.nextState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AwardsScreen implements Screen {
	private PlacedSprite leftArrow;
	private PlacedSprite rightArrow;
	private PlacedSprite checkedIcon;
	private PlacedSprite rightSoftKey;
	private int pressDirection;
	private Image awardIcons;
	private Image uncheckedIcon;
	private int iconWidth;
	private int iconHeight;
	private int selectedIndex;
	public boolean finished;
	private TipScreen2 fadeEffect;
	private int state;
	/**
	 * Maps an award index to a frame column (0 to 8) in the nine-frame icon strips; only entries 0
	 * to 18 are read, because the selection wraps within 19.
	 */
	private int[] iconFrameOrder = { 2, 0, 4, 7, 2, 6, 5, 1, 3, 5, 4, 3, 8, 7,
			6, 2, 7, 3, 1, 0 };
	private Image stateImage;
	private Image speedNumImage;
	private Image dollarImage;
	/**
	 * Static, so it survives across instances and the fade-in plays only for the first screen
	 * built.
	 */
	private static boolean shownBefore = false;

	private boolean exitRequested;
	private Image background;
	private Image softKeyImage;
	private Image alphaBlock;
	private Image titleImage;
	private int frameCounter;
	/**
	 * Each row pairs an award's name with its description; the row index matches selectedIndex,
	 * CarConfig.awardsEarned and GameWorld.awardRewards.
	 */
	private static String[][] awardTexts = { { "梦想实现", "完成所有的剧情模式" },
			{ "低速过关", "以43迈的速度冲过终点" },
			{ "矿洞高手", "矿洞赛中在105秒内完成它" },
			{ "入门新手", "80秒之内完成剧情模式的第一关关卡" },
			{ "操作高手", "在竞速赛中使用液氮3次以上" },
			{ "九死一生", "通过所有的死亡模式" },
			{ "略有所成", "累计的获得金钱的数量超过5000" },
			{ "天王车神", "累计的获得金钱的数量超过10000" },
			{ "超越对手", "在一场比赛中超过对手4次以上" },
			{ "反应灵敏", "在矿洞赛中成功操作4次的抉择" },
			{ "学会换挡", "在比赛中成功使用过一次手动换挡" },
			{ "学会刹车", "使用过一次刹车的功能" },
			{ "攒钱高手", "在一场比赛中成功取得1500以上的奖励" },
			{ "接受挑战", "在一场比赛中成功取得2000以上的奖励" },
			{ "竞速斗士", "100秒之内完成剧情模式的第三关关卡" },
			{ "引爆狂徒", "在竞速赛中使用液氮6次以上" },
			{ "不畏强敌", "100秒之内完成一次矿洞模式" },
			{ "速战速决", "100秒之内完成剧情模式第二关" },
			{ "最强赛车", "100秒内完成第五关" } };

	public AwardsScreen(CarConfig passedCarConfig) {
		this.titleImage = ImageCache.loadImage("awards_title");
		this.background = ImageCache.loadImage("ui_screenbg");
		MeshData leftArrowSet = ResourceLoader.loadAnimation(
				"/arrow_left.anu", true, this);
		this.leftArrow = new PlacedSprite(leftArrowSet,
				MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.leftArrow.setAnimation(0);
		this.leftArrow.loopFrame = 0;
		MeshData rightArrowSet = ResourceLoader.loadAnimation(
				"/arrow_right.anu", true, this);
		this.rightArrow = new PlacedSprite(rightArrowSet,
				MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.rightArrow.setAnimation(0);
		this.rightArrow.loopFrame = 0;
		this.awardIcons = ImageCache.loadImage("awards_icon");
		this.uncheckedIcon = ImageCache.loadImage("awardsicon_unchecked");
		// The icon strip holds nine equal frames side by side, so one icon is a ninth of the image
		// width.
		this.iconWidth = this.awardIcons.getWidth() / 9;
		this.iconHeight = this.awardIcons.getHeight();
		MeshData checkedSet = ResourceLoader.loadAnimation(
				"/Checked.anu", false, this);
		this.checkedIcon = new PlacedSprite(checkedSet,
				MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.checkedIcon.setAnimation(0);
		this.checkedIcon.loopFrame = 0;
		this.stateImage = ImageCache.loadImage("awards_state");
		this.speedNumImage = ImageCache.loadImage("speed_num");
		MeshData rightSoftSet = ResourceLoader.loadAnimation(
				"/UI_RightSoft.anu", true, this);
		this.rightSoftKey = new PlacedSprite(rightSoftSet,
				MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.rightSoftKey.setAnimation(0);
		this.rightSoftKey.loopFrame = -1;
		Image buttonImage = ImageCache.loadImage("softkeybg");
		// Builds the back soft key into a fixed 55x16 image once. The background is anchored to
		// its bottom-right corner and the label sits 20 pixels in from the right edge, so
		// drawContent only blits the finished image.
		this.softKeyImage = Image.createImage(55, 16);
		Graphics g = this.softKeyImage.getGraphics();
		g.drawImage(buttonImage, this.softKeyImage.getWidth(),
				this.softKeyImage.getHeight(),
				Graphics.RIGHT | Graphics.BOTTOM);
		int textWidth = TextMetrics.stringWidth("返回");
		int textX = this.softKeyImage.getWidth() - 20 - textWidth;
		MainCanvas.fontManager.drawWrappedShadow(g, "返回", textX, 2, Graphics.RIGHT
				| Graphics.BOTTOM, this.softKeyImage.getHeight() - 2, false,
				16777215);
		this.dollarImage = ImageCache.loadImage("dollar_1");
		// The alpha overlay and fade effect exist only in the first-time path; setState(2) later
		// drops the overlay again.
		if (!shownBefore) {
			this.fadeEffect = new TipScreen2(2);
			this.alphaBlock = ImageCache.loadImage("alpha_block");
			this.setState(1);
		} else {
			this.setState(2);
		}
		shownBefore = true;
	}

	/**
	 * Dispatches on state; keys are forwarded so drawContent can act on input during the same
	 * frame.
	 */
	public final void paint(Graphics g, int keys) {
		switch (this.state) {
		case 0:
			g.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
			g.setColor(16777215);
			g.drawString("装载中……", MainCanvas.screenWidth2 / 2,
					MainCanvas.screenHeight2 / 2, Graphics.HCENTER
							| Graphics.TOP);
			break;
		// Content is drawn first, then tiled with the alpha block, then the fade effect. Once the
		// fade reports finished it is released, and the switch to state 2 frees the overlay image.
		case 1:
			this.drawContent(g, keys);
			DrawUtil.fillWithImage(g, 0, 0, MainCanvas.screenWidth2,
					MainCanvas.screenHeight2, this.alphaBlock);
			this.fadeEffect.draw(g, keys);
			if (this.fadeEffect.finished) {
				this.fadeEffect = null;
				this.setState(2);
			}
			break;
		case 2:
			this.drawContent(g, keys);
		}
	}

	/**
	 * Draws everything for the current frame and advances its animations. Coordinates have
	 * defaults, with overrides when the screen is 208 or 240 pixels wide. Key handling comes last,
	 * so a change in selection shows from the next paint on.
	 */
	private void drawContent(Graphics g, int keys) {
		int y = 12;
		g.drawImage(this.background, MainCanvas.screenWidth2 / 2,
				MainCanvas.screenHeight2 / 2, Graphics.VCENTER
						| Graphics.HCENTER);
		if (MainCanvas.screenWidth2 == 240) {
			y = 30;
		}
		g.drawImage(this.titleImage, MainCanvas.screenWidth2 / 2, y,
				Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(this.softKeyImage, MainCanvas.screenWidth2,
				MainCanvas.screenHeight2 - 1, Graphics.RIGHT
						| Graphics.BOTTOM);
		this.rightSoftKey.drawAt(g, MainCanvas.screenWidth2 - 8,
				MainCanvas.screenHeight2 - 9);
		// The exit check runs before updateAnimation, so the screen finishes on the paint that
		// finds the soft key already on its last frame, not on the one that advances it there.
		if (this.exitRequested) {
			if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
				MainCanvas.nextState = 6;
				this.finished = true;
			}
			this.rightSoftKey.updateAnimation();
		}

		int[] arrowXLeft = new int[] { 10, 15 };
		int[] arrowXRight = new int[] { 154, 159 };
		int arrowY = 45;
		// The arrays hold the pressed position (index 0) and the resting position (index 1) of
		// each arrow.
		if (MainCanvas.screenWidth2 == 208) {
			arrowXRight[0] = MainCanvas.screenWidth2 - 25;
			arrowXRight[1] = MainCanvas.screenWidth2 - 20;
		} else if (MainCanvas.screenWidth2 == 240) {
			arrowXRight = new int[] { 230, 225 };
			arrowY = 85;
		}
		int arrowLeftX = arrowXLeft[1];
		int arrowRightX = arrowXRight[1];
		// After a press, the matching arrow is drawn at its pressed offset until frameCounter
		// reaches 2. It then snaps back, and pressDirection returns to 0.
		if (this.pressDirection == 1) {
			arrowLeftX = arrowXLeft[0];
			if (this.frameCounter >= 2) {
				arrowLeftX = arrowXLeft[1];
				this.pressDirection = 0;
				this.frameCounter = 0;
			}
			this.frameCounter += 1;
		} else if (this.pressDirection == 2) {
			arrowRightX = arrowXRight[0];
			if (this.frameCounter >= 2) {
				arrowRightX = arrowXRight[1];
				this.pressDirection = 0;
				this.frameCounter = 0;
			}
			this.frameCounter += 1;
		}
		this.leftArrow.drawAt(g, arrowLeftX, arrowY);
		this.rightArrow.drawAt(g, arrowRightX, arrowY);
		this.leftArrow.updateAnimation();
		this.rightArrow.updateAnimation();
		int iconStartX = 50;
		int iconY = 45;
		if (MainCanvas.screenWidth2 == 208) {
			iconStartX = 70;
		} else if (MainCanvas.screenWidth2 == 240) {
			iconY = 85;
		}
		int iconSpacing = this.iconWidth + 4;
		int firstIconIndex = -1;
		int visibleIcons = 3;
		if (MainCanvas.screenWidth2 == 240) {
			firstIconIndex = -2;
			visibleIcons = 5;
		}
		// Draws the unlit icons in a row centred on the selection. For example, with selectedIndex
		// 0 and three slots, firstIconIndex runs -1, 0, 1, giving indices 18, 0, 1.
		for (int i = 0; i < visibleIcons; i++) {
			// Adding 19 before the modulo keeps the index non-negative. For example, selectedIndex
			// 0 with offset -2 gives (19 - 2) % 19 = 17.
			int idx = (19 + (this.selectedIndex + firstIconIndex)) % 19;
			DrawUtil.drawRegion(g, iconStartX + i * iconSpacing, iconY,
					this.uncheckedIcon, this.iconFrameOrder[idx]
							* this.iconWidth, 0, this.iconWidth,
					this.iconHeight, Graphics.VCENTER | Graphics.HCENTER);
			firstIconIndex++;
		}
		// The lit icon covers the middle slot: visibleIcons / 2 is slot 1 of 3 or slot 2 of 5. The
		// checked animation is drawn at the same spot.
		DrawUtil.drawRegion(g, iconStartX + visibleIcons / 2 * iconSpacing,
				iconY, this.awardIcons, this.iconFrameOrder[this.selectedIndex]
						* this.iconWidth, 0, this.iconWidth, this.iconHeight,
				Graphics.VCENTER | Graphics.HCENTER);
		this.checkedIcon.drawAt(g, iconStartX + visibleIcons / 2 * iconSpacing,
				iconY);
		this.checkedIcon.updateAnimation();
		int titleX = 90;
		int titleY = 70;
		if (MainCanvas.screenWidth2 == 208) {
			titleX = 105;
		} else if (MainCanvas.screenWidth2 == 240) {
			titleX = MainCanvas.screenWidth2 / 2;
			titleY = 120;
		}
		g.setColor(16558597);
		g.drawString(awardTexts[this.selectedIndex][0], titleX, titleY,
				Graphics.HCENTER | Graphics.TOP);
		int descX = 35;
		int descY = 85;
		if (MainCanvas.screenWidth2 == 208) {
			descX = 50;
		} else if (MainCanvas.screenWidth2 == 240) {
			descX = 50;
			descY = 135;
		}
		MainCanvas.fontManager.drawWrapped(g,
				awardTexts[this.selectedIndex][1], descX, descY, 140, 50, true,
				16777215, 20);
		int stateX = 85;
		int stateY = 135;
		if (MainCanvas.screenWidth2 == 208) {
			stateX = 100;
		} else if (MainCanvas.screenWidth2 == 240) {
			stateX = MainCanvas.screenWidth2 / 2;
			stateY = 195;
		}
		// The state image holds two stacked halves: the lower half is shown when the award is
		// earned (value 1), the upper half otherwise.
		if (CarConfig.awardsEarned[this.selectedIndex] == 1) {
			DrawUtil.drawRegion(g, stateX, stateY, this.stateImage, 0,
					this.stateImage.getHeight() / 2,
					this.stateImage.getWidth(),
					this.stateImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.TOP);
		} else {
			DrawUtil.drawRegion(g, stateX, stateY, this.stateImage, 0, 0,
					this.stateImage.getWidth(),
					this.stateImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.TOP);
		}
		int dollarX = 60;
		int dollarY = 169;
		if (MainCanvas.screenWidth2 == 208) {
			dollarX = 75;
		} else if (MainCanvas.screenWidth2 == 240) {
			dollarX = 85;
			dollarY = 229;
		}
		g.drawImage(this.dollarImage, dollarX, dollarY, Graphics.TOP
				| Graphics.LEFT);
		int speedNumX = 75;
		int speedNumY = 171;
		if (MainCanvas.screenWidth2 == 208) {
			speedNumX = 90;
		} else if (MainCanvas.screenWidth2 == 240) {
			speedNumX = 100;
			speedNumY = 231;
		}
		// The reward is drawn as digits from the number image, prefixed with "+".
		DrawUtil.drawNumber(g, this.speedNumImage, "+"
				+ GameWorld.awardRewards[this.selectedIndex], speedNumX, speedNumY,
				Graphics.TOP | Graphics.LEFT, 11);
		// keys are ignored while the fade-in is running
		if (this.state != 1 && (keys & 16384) != 0) {
			GameCanvasBase.resetKeys();
			// Each selection change also empties the font manager's image cache.
			this.selectedIndex -= 1;
			this.pressDirection = 1;
			MainCanvas.fontManager.imageCache.clear();
			// Stepping left from 0 wraps to the last award, 18.
			if (this.selectedIndex < 0) {
				this.selectedIndex = 18;
			}
		}

		if (this.state != 1 && (keys & 32768) != 0) {
			GameCanvasBase.resetKeys();
			this.selectedIndex += 1;
			this.pressDirection = 2;
			MainCanvas.fontManager.imageCache.clear();
			// Stepping right from 18 wraps back to 0.
			if (this.selectedIndex > 18) {
				this.selectedIndex = 0;
			}
		}

		// Only sets the flag; the actual exit waits until the soft key animation completes at the
		// top of drawContent.
		if (this.state != 1 && (keys & 10485760) != 0) {
			GameCanvasBase.resetKeys();
			this.exitRequested = true;
		}
	}

	/**
	 * Entering state 2 releases the alpha overlay, because it is only drawn during the fade.
	 */
	private void setState(int state) {
		this.state = state;
		if (state == 2) {
			this.alphaBlock = null;
		}
	}

	/**
	 * Maps an animation resource name to the PNG that holds its frames; both arrows share one
	 * image, and unknown names give null.
	 */
	private static String iconPathFor(String resName) {
		String path = null;
		if (resName.equals("/arrow_left.anu")
				|| resName.equals("/arrow_right.anu")) {
			path = "/arrow.png";
		} else if (resName.equals("/Checked.anu")) {
			path = "/ccc.png";
		} else if (resName.equals("/UI_RightSoft.anu")) {
			path = "/softkey.png";
		}
		return path;
	}

	/**
	 * A loader that receives this screen, as the constructor's ResourceLoader.loadAnimation calls
	 * do, can ask here for the frames of a named animation; the set arguments are ignored.
	 */
	public final Image[] loadImages(String name, int set, int setCount) {
		return ResourceLoader.loadImages(AwardsScreen.iconPathFor(name));
	}

	/**
	 * Returns a single rectangle cut from the mapped PNG; index and count are ignored.
	 */
	public final Image[] loadAnimation(String name, int index, int x, int y,
			int width, int height, int count) {
		return ResourceLoader.loadImageRegion(AwardsScreen.iconPathFor(name), x, y,
				width, height);
	}

}
