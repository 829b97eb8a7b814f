/*
 * Options screen with a single entry, drawn every frame by drawScreen from fixed layouts for 176,
 * 208 and 240 pixel widths. The constructor loads images and three animated sprites, passing
 * itself to ResourceLoader as the Screen that maps each .anu file to its image through
 * getIconPath. drawScreen draws, advances the animations and reads the OK and right soft key bits.
 * OK moves to state 18 at once, while the right soft key first plays the soft key animation to its
 * end and then moves to state 6; both set finished for the caller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 选项界面：显示选项条目、方向箭头与返回软键
 */
public final class OptionsScreen implements Screen
{
	/**
	 * One {x, y} position per entry in optionLabels, chosen by screen width.
	 */
	private int[][] optionRects;
	private static String[] optionLabels = { "\u6e05\u9664\u8bb0\u5f55" };
	private Image titleImage;
	private Image backgroundImage;
	private Image softkeyImage;
	private PlacedSprite leftArrow;
	private PlacedSprite rightArrow;
	private PlacedSprite rightSoftKey;
	private boolean backPressed;
	/**
	 * Counts 0 to 29 once per drawn frame, and the highlight line colours are swapped for the
	 * second half.
	 */
	private int blinkCounter;
	public boolean finished;

	public OptionsScreen()
	{
		titleImage = ImageCache.loadImage("options_title");
		/* 准备方向箭头动画资源 */
		MeshData arrowLeftSet = ResourceLoader.loadAnimation("/arrow_left.anu", true, this);
		leftArrow = new PlacedSprite(arrowLeftSet, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		leftArrow.setAnimation(0);
		// loopFrame 0 makes the arrows restart from frame 0 forever, while the soft key below uses
		// -1 to play once and hold.
		leftArrow.loopFrame = 0;
		MeshData arrowRightSet = ResourceLoader.loadAnimation("/arrow_right.anu", true, this);
		rightArrow = new PlacedSprite(arrowRightSet, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		rightArrow.setAnimation(0);
		rightArrow.loopFrame = 0;
		/* 预设选项文字的渲染坐标（按屏幕分档） */
		this.optionRects = new int[][] { { 65, 90 } };
		if (MainCanvas.screenWidth2 == 240)
		{
			this.optionRects = new int[][] { { 93, 135 } };
		} else if (MainCanvas.screenWidth2 == 208)
		{
			// 208-wide screens keep y at 90 and only move x to 80.
			this.optionRects[0][0] = 80;
		}
		/* 加载右软键及提示文案 */
		MeshData rightSoftSet = ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this);
		rightSoftKey = new PlacedSprite(rightSoftSet, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		rightSoftKey.setAnimation(0);
		rightSoftKey.loopFrame = -1;
		backgroundImage = ImageCache.loadImage("ui_screenbg");
		Image softkeyBackground = ImageCache.loadImage("softkeybg");
		this.softkeyImage = Image.createImage(55, 16);
		Graphics softkeyGraphics;
		(softkeyGraphics = this.softkeyImage.getGraphics()).drawImage(softkeyBackground, this.softkeyImage.getWidth(), this.softkeyImage.getHeight(), 40);
		// The label is right-aligned 20 pixels in from the image's right edge.
		MainCanvas.fontManager.drawWrappedShadow(softkeyGraphics, "\u8fd4\u56de", this.softkeyImage.getWidth() - 20 - TextMetrics.stringWidth("\u8fd4\u56de"), 2, 40, this.softkeyImage.getHeight() - 2, false, 16777215);
	}

	/**
	 * 绘制流程：背景 -> 标题 -> 软键 -> 设置项 -> 输入处理
	 */
	public final void drawScreen(Graphics g, int keyStates)
	{
		g.drawImage(backgroundImage, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2, 3);
		int titleY = 22;
		if (MainCanvas.screenWidth2 == 240) {
			titleY = 30;
		}
		g.drawImage(titleImage, MainCanvas.screenWidth2 / 2, titleY, 3);
		// The soft key image is anchored by its bottom-right corner at the screen's right edge,
		// one pixel above the bottom.
		g.drawImage(softkeyImage, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, 40);
		rightSoftKey.drawAt(g, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
		if (backPressed)
		{
			// The check comes before updateAnimation, so the last frame is drawn at least once
			// before the state change; with loopFrame -1 the animation then holds there.
			if (rightSoftKey.frame >= rightSoftKey.frameCount - 1)
			{
				MainCanvas.nextState = 6;
				finished = true;
			}
			rightSoftKey.updateAnimation();
		}
		for (int index = 0; index < optionLabels.length; index++)
		{
			MainCanvas.fontManager.drawWrapped(g, optionLabels[index], optionRects[index][0], optionRects[index][1], 50, 20, true, 16777215, 20);
			if (0 == index)
			{
				int lineY = optionRects[index][1];
				int[] lineOffsets = new int[] { -6, -4, 22, 24 };
				int outerColor = 295676;
				int innerColor = 5041916;
				// 后半个周期交换内外线颜色，形成闪烁
				if (blinkCounter >= 15 && blinkCounter < 30)
				{
					int swap = outerColor;
					outerColor = innerColor;
					innerColor = swap;
				}
				for (int line = 0; line < 4; ++line)
				{
					if (line == 0 || line == 3)
					{
						g.setColor(outerColor);
					} else
					{
						g.setColor(innerColor);
					}
					g.drawLine(0, lineY + lineOffsets[line], MainCanvas.screenWidth2, lineY + lineOffsets[line]);
				}
				blinkCounter++;
				if (blinkCounter == 30)
				{
					blinkCounter = 0;
				}
				// Each row is left x, left y, right x, right y, and only row 0 is drawn.
				int[][] arrowPositions = new int[][] { { 30, 100, 155, 100 }, { 30, 134, 155, 134 } };
				if (MainCanvas.screenWidth2 == 208)
				{
					arrowPositions[0][2] = 180;
					arrowPositions[1][2] = 185;
				} else if (MainCanvas.screenWidth2 == 240)
				{
					arrowPositions = new int[][] { { 15, 145, 225, 145 }, { 15, 175, 225, 175 } };
				}
				leftArrow.drawAt(g, arrowPositions[0][0], arrowPositions[0][1]);
				rightArrow.drawAt(g, arrowPositions[0][2], arrowPositions[0][3]);
				leftArrow.updateAnimation();
				rightArrow.updateAnimation();
			}
		}
		if ((keyStates & 65536) != 0)	// OK
		{
			// Keys are reset before the switch so the same press does not fire again on the next
			// frame.
			GameCanvasBase.resetKeys();
			MainCanvas.confirmReturnState = 8;
			MainCanvas.confirmMode = 2;
			MainCanvas.nextState = 18;
			finished = true;
		}
		if ((keyStates & 8388608) != 0)	// 右软键
		{
			GameCanvasBase.resetKeys();
			// The screen keeps drawing until the soft key animation reaches its last frame, as
			// checked above.
			backPressed = true;
		}
	}

	/**
	 * 根据资源文件路径映射到实际图片文件，便于统一管理
	 */
	private static String getIconPath(String resourcePath)
	{
		String iconPath = null;
		// Both arrow files map to /arrow.png and both soft key files to /softkey.png; any other
		// path gives null.
		if (!resourcePath.equals("/arrow_left.anu") && !resourcePath.equals("/arrow_right.anu"))
		{
			if (resourcePath.equals("/UI_RightSoft.anu") || resourcePath.equals("/UI_LeftSoft.anu"))
			{
				iconPath = "/softkey.png";
			}
		} else
		{
			iconPath = "/arrow.png";
		}
		return iconPath;
	}

	public final Image[] loadImages(String resourcePath, int index, int count)
	{
		// index and count are ignored; only the mapped path is passed on.
		return ResourceLoader.loadImages(OptionsScreen.getIconPath(resourcePath));
	}

	public final Image[] loadAnimation(String resourcePath, int index, int left, int top, int width, int height, int count)
	{
		// Only the mapped path and the region are passed on; index and count are ignored.
		return ResourceLoader.loadImageRegion(OptionsScreen.getIconPath(resourcePath), left, top, width, height);
	}
}
