/*
 * Shows one randomly chosen gameplay tip on a blue band over a black screen, plus a blinking
 * continue prompt. The tip index is fixed when the screen is created, and drawTip is called each
 * frame to redraw everything and advance the blink counter. The image callbacks always pass a null
 * path, since this screen loads no animations.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TipScreen implements Screen {

	private int frameCounter;
	private Random random = new Random();
	/**
	 * The remainder is between -8 and 8, so the absolute value gives an index from 0 to 8, one per
	 * tip.
	 */
	private int index = Math.abs(this.random.nextInt() % 9);
	static String[] tips = new String[]{"比赛中获得的金币可以在车库中对赛车进行升级！", "除了传统的竞速模式，还有惊险的矿洞模式和刺激的死亡追逐模式等待您的挑战。", "死亡追逐模式要求在有限时间内，将所有对手全部撞飞！", "在矿洞模式中，需要您手动完成加档，按方向键上，体验真实赛车的操作乐趣！", "矿洞模式中出现岔路口时，要快速按下对应的按键，否则会翻车哦！", "可以在我的成就中查看所有的成就，以及他们的获得方式。", "游戏中按5键可以喷发液氮。液氮喷发后会自己慢慢恢复。", "液氮共分为三级，每一次喷发可令车子拥有更爆裂的速度！",
		"在矿洞模式中，不用按方向键来控制方向。但是需要手动换挡。"};

	public TipScreen() {
		DrawUtil.scrollOffset = 0;
	}

	public final void drawTip(Graphics g) {
		++this.frameCounter;

		// Clip and fill cover the whole screen, so nothing from an earlier screen shows through.
		g.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);

		int tipTop = 40;
		if (MainCanvas.screenWidth2 == 240) {
			tipTop = 100;
		}
		g.setColor(0x2C5276);
		// The 80-pixel band holds the tip text, wrapped 10 pixels in from each side and 70 high.
		g.fillRect(0, tipTop, MainCanvas.screenWidth2, 80);
		g.setColor(0xFFFFFF);

		DrawUtil.drawWrappedText(g, 10, tipTop + 5, MainCanvas.screenWidth2 - 20, 70, tips[this.index]);

		g.setColor(0xFFFFFF);

		int promptY = 150;
		if (MainCanvas.screenWidth2 == 240) {
			promptY = 285;
		}
		// The prompt blinks: visible for frames 1..10 of each 20-frame cycle
		if (this.frameCounter > 0 && this.frameCounter <= 10) {
			g.drawString("请按确定键继续", MainCanvas.screenWidth2 / 2, promptY, Graphics.HCENTER | Graphics.TOP);
		} else if (this.frameCounter >= 20) {
			this.frameCounter = 0;
		}
	}

	public final Image[] loadImages(String animPath, int animIndex, int frameIndex) {
		return ResourceLoader.loadImages(null);
	}

	public final Image[] loadAnimation(String animPath, int animIndex, int x, int y, int width, int height, int frameIndex) {
		return ResourceLoader.loadImageRegion(null, x, y, width, height);
	}
}
