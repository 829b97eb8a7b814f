/*
 * Animated sprite that is never flipped, with its origin set by drawAt before each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * PlacedSprite 是带布局坐标的动画精灵
 */
public final class PlacedSprite extends AnimatedSprite
{
	private int posY;
	private int posX;

	public PlacedSprite(MeshData animation, int x, int y)
	{
		super(animation);
		this.posX = x;
		this.posY = y;
	}

	public final byte getFlipMode()
	{
		return 0;
	}

	public final int getOffsetX()
	{
		return this.posX;
	}

	public final int getOffsetY()
	{
		return this.posY;
	}

	public final void moveBy(int dx, int dy)
	{
		this.posX += dx;
		this.posY += dy;
	}

	public final void drawAt(Graphics g, int x, int y)
	{
		// drawAt overwrites the position and clears the tint on every call, so moveBy offsets from
		// updateAnimation last only until the next drawAt.
		this.posX = x;
		this.posY = y;
		this.tintLevel = 0;
		this.draw(g);
	}
}
