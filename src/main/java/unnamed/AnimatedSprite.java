/*
 * Plays frame animations stored in a MeshData and draws each frame as a list of parts: rectangular
 * regions of images, or line, rectangle, arc and round-rectangle shapes. setAnimation picks a
 * frame range and resets to its first frame. updateAnimation, called once per tick, counts ticks,
 * then advances, loops or holds the frame, and moves the sprite by each new frame's offset. draw
 * renders the part list chosen by the current frame. Subclasses supply the drawing origin, the
 * flip mode and how movement is applied, and draw mirrors part positions around that origin for
 * flip mode 1 (horizontal) or 2 (vertical).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵基类：按 MeshData 中的帧数据播放动画，并逐个绘制帧内的图块与图形
 */
public abstract class AnimatedSprite
{
	public int frame;
	public int frameCount;
	/**
	 * Frame to jump back to after the last frame; a negative value holds the last frame, and 0
	 * restarts from the first.
	 */
	public int loopFrame;
	/**
	 * Index of the current frame's part list in partRanges, cached by setFrame so draw does not
	 * look it up again.
	 */
	private int partIndex;
	/**
	 * Above zero, image parts go through the tinting paths at this level; shape parts ignore it.
	 */
	int tintLevel;
	
	/**
	 * Last image returned by tinting, compared against the next module image to decide whether to
	 * call tintImage.
	 */
	private Image tintedImage = null;
	
	private int animationIndex;
	/**
	 * Calls spent on the current frame so far, reset to 0 by setFrame.
	 */
	private int frameTick;
	 
	private MeshData animation;

	/**
	 * 封装 MeshData 资源并提供帧逻辑
	 */
	public AnimatedSprite(MeshData animation)
	{
		this.animation = animation;
	}

	public final void setAnimation(int animationIndex)
	{
		this.animationIndex = animationIndex;
		// frameIndices holds two entries per animation, its first and last frame numbers, both
		// inclusive; with entries 4 and 9, frameCount is 9 - 4 + 1 = 6.
		int rangeIndex = this.animationIndex << 1;
		frameCount = animation.frameIndices[rangeIndex + 1] - animation.frameIndices[rangeIndex] + 1;
		setFrame(0);
	}

	public final int getFrameCount()
	{
		return frameCount;
	}

	public final int getFrame()
	{
		return frame;
	}

	/**
	 * frames holds four shorts per frame: part list index, duration in ticks, dx, dy.
	 */
	public final void setFrame(int frame)
	{
		this.frame = frame;
		frameTick = 0;
		// Frame numbers are relative to the animation's first frame: with first frame 4 and frame
		// 2 the part list index is frames[(4 + 2) * 4], that is frames[24].
		partIndex = animation.frames[(animation.frameIndices[animationIndex << 1] + this.frame) << 2];
	}

	/*
	 * 处理逐帧播放与循环判定，保证动画可以在需要时停留或循环。
	 */
	public final void updateAnimation()
	{
		int frameIndex = animation.frameIndices[animationIndex << 1] + frame;
		// A frame stays until frameTick reaches its duration. Trace with duration 2: setFrame
		// leaves tick 0, calls go 0 to 1, then 1 to 2, and the third call advances and leaves tick
		// 1. So the first frame after setAnimation lasts three calls and later frames of that
		// duration two.
		if (frameTick < animation.frames[(frameIndex << 2) + 1])
		{
			++frameTick;
			return;
		}
		if (frame >= frameCount - 1)
		{
			// With loopFrame negative the sprite rests on the last frame, and every later call
			// returns here without counting.
			if (loopFrame < 0)
			{
				return;
			}
			// Set one below so that the setFrame(frame + 1) below lands exactly on loopFrame.
			frame = loopFrame - 1;
		}
		this.setFrame(frame + 1);
		int nextIndex = animation.frameIndices[animationIndex << 1] + frame;
		// The offsets of the frame just entered, not the one left, move the sprite, with dx
		// negated for flip mode 1 and dy for flip mode 2.
		short dx = animation.frames[(nextIndex << 2) + 2];
		short dy = animation.frames[(nextIndex << 2) + 3];
		this.moveBy(getFlipMode() == 1 ? -dx : (int) dx, getFlipMode() == 2 ? -dy : (int) dy);
		++frameTick;
	}

	/**
	 * 调用链路：PlacedSprite.drawAt -> AnimatedSprite.draw -> DrawUtil -> Graphics.drawImage
	 */
	public final void draw(Graphics g)
	{
		// partRanges holds a start/end range per part list in parts, four shorts per part:
		// module, x, y, flags.
		int partPos = animation.partRanges[partIndex << 1];
		// partEnd is exclusive and the loop consumes four shorts per part, so a range from 8 to 16
		// draws two parts.
		short partEnd = animation.partRanges[(partIndex << 1) + 1];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		// The clip is saved once here and restored after every part, so a clip left by drawing one
		// part does not carry into the next part or back to the caller.
		int clipHeight = g.getClipHeight();
		while (partPos < partEnd)
		{
			short module = animation.parts[partPos++];
			short partX = animation.parts[partPos++];
			short partY = animation.parts[partPos++];
			// Only the low byte of the flags short is kept; bit 0 clear marks an image module, and
			// odd values select a shape kind.
			byte flags = (byte) animation.parts[partPos++];
			drawPart:
			{
				if ((flags & 1) == 0)
				{
					// 图块：高5位为图集索引，第1、2位为翻转方式
					byte imageSet = (byte) ((flags & 0xf8) >> 3);
					// Bits 1 and 2 give the part's own flip: 0 none, 1 horizontal, 2 vertical.
					byte partFlip = (byte) ((byte) (flags & 7) >> 1);
					int x = partX;
					int y = partY;
					int moduleOffset = module << 2;
					int moduleX = animation.modules[moduleOffset++];
					int moduleY = animation.modules[moduleOffset++];
					short moduleWidth = animation.modules[moduleOffset++];
					short moduleHeight = animation.modules[moduleOffset];
					byte spriteFlip = getFlipMode();
					byte flip;
					// Equal flips cancel out. Otherwise, when one side is 0, the sum is the other
					// side's flip, while a part flipped one way on a sprite flipped the other way
					// is reported and skipped.
					if (partFlip == spriteFlip)
					{
						flip = 0;
					}
					else
					{
						if (partFlip != 0 && spriteFlip != 0)
						{
							System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
							break drawPart;
						}
						flip = (byte) (partFlip + spriteFlip);
					}
					if (spriteFlip == 1)
					{
						// Mirroring keeps the module's extent on the other side of the origin: x 3
						// with width 10 spans 3 to 13 and becomes -13, spanning -13 to -3.
						x = -x - moduleWidth;
					}
					else if (spriteFlip == 2)
					{
						y = -y - moduleHeight;
					}
					// When enabled, each module is its own image, indexed from the first module of
					// its set in setStarts.
					if (animation.perModule)
					{
						// Here each image set is an array of per-module image arrays, found by the
						// module number minus the set's first module, and slot 0 is drawn whole at
						// the part position.
						Image image = ((Image[][]) animation.images.elementAt(imageSet))[module - animation.setStarts[imageSet]][0];
						int drawX = x + getOffsetX();
						int drawY = y + getOffsetY();
						if (tintLevel > 0)
						{
							if (tintedImage != image)
							{
								image = DrawUtil.tintImage(image, tintLevel);
								tintedImage = image;
							}
							switch (flip)
							{
							case 0:
								g.drawImage(image, drawX, drawY, 20);
								break;
							case 1:
								DrawUtil.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, drawY, 0);
								break;
							case 2:
								DrawUtil.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, drawX, drawY, 0);
								break;
							default:
								break;
							}
						}
						else
						{
							switch (flip)
							{
							case 0:
								g.drawImage(image, drawX, drawY, 20);
								break;
							case 1:
								DrawUtil.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, drawY, 0);
								break;
							case 2:
								DrawUtil.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, drawX, drawY, 0);
								break;
							default:
								break;
							}
						}
					}
					else
					{
						// Here the image set is an array whose slot 0 holds the sheet containing
						// the modules, and the module is a region of that sheet.
						Image[] images = (Image[]) animation.images.elementAt(imageSet);
						if (flip == 1)
						{
							// The module's source position is mirrored within the sheet: a module
							// at x 4 and width 10 on a 64-wide sheet moves to 64 - 10 - 4 = 50.
							moduleX = images[0].getWidth() - moduleWidth - moduleX;
						}
						else if (flip == 2)
						{
							moduleY = images[0].getHeight() - moduleHeight - moduleY;
						}
						int drawX = x + getOffsetX();
						int drawY = y + getOffsetY();
						if (tintLevel > 0)
						{
							// The tinted path draws the image in slot flip, shifted back by the
							// module's sheet position (mirrored above for flips) so that the
							// module's corner lands at drawX, drawY.
							DrawUtil.drawTinted(g, drawX - moduleX, drawY - moduleY, images[flip], tintLevel, 20);
						}
						else
						{
							Image image = images[0];
							switch (flip)
							{
							case 0:
								DrawUtil.drawRegion(g, drawX, drawY, image, moduleX, moduleY, moduleWidth, moduleHeight, 0);
								break;
							case 1:
								// Mirroring the already mirrored moduleX again gives back the
								// original sheet position (64 - 50 - 10 = 4 in the example above),
								// and that region is passed with transform 2.
								DrawUtil.drawRegion(g, image, image.getWidth() - moduleX - moduleWidth, moduleY, moduleWidth, moduleHeight, 2, drawX, drawY, 0);
								break;
							case 2:
								DrawUtil.drawRegion(g, image, moduleX, image.getHeight() - moduleY - moduleHeight, moduleWidth, moduleHeight, 1, drawX, drawY, 0);
								break;
							default:
								break;
							}
						}
					}
				}
				else if (flags != 1 && flags != 3)
				{
					// Line parts use lines as end x, end y and colour, three values per module.
					if (flags == 5)
					{
						// 直线
						int dataIndex = module * 3;
						// For lines the part position is the start point and the table holds the
						// end point, so both points are negated under a flip instead of being
						// shifted by a width.
						int endX = animation.lines[dataIndex];
						int endY = animation.lines[dataIndex + 1];
						int color = animation.lines[dataIndex + 2];
						int startX = partX;
						int startY = partY;
						byte spriteFlip;
						if ((spriteFlip = getFlipMode()) == 1)
						{
							startX = -startX;
							endX = -endX;
						}
						else if (spriteFlip == 2)
						{
							startY = -startY;
							endY = -endY;
						}
						g.setColor(color);
						g.drawLine(startX + getOffsetX(), startY + getOffsetY(), endX + getOffsetX(), endY + getOffsetY());
					}
					else if (flags != 7 && flags != 9)
					{
						// Odd flag values other than 1, 3, 5, 7, 9, 11 and 13 fall through every
						// branch and draw nothing.
						if (flags == 11 || flags == 13)
						{
							// 圆角矩形，13 为填充
							int dataIndex = module * 5;
							int width = animation.roundRects[dataIndex];
							int height = animation.roundRects[dataIndex + 1];
							int arcWidth = animation.roundRects[dataIndex + 2];
							int arcHeight = animation.roundRects[dataIndex + 3];
							int color = animation.roundRects[dataIndex + 4];
							boolean fill = flags == 13;
							int x = partX;
							int y = partY;
							byte spriteFlip;
							if ((spriteFlip = getFlipMode()) == 1)
							{
								x = -x - width;
							}
							else if (spriteFlip == 2)
							{
								y = -y - height;
							}
							int drawX = x + getOffsetX();
							int drawY = y + getOffsetY();
							g.setColor(color);
							if (fill)
							{
								g.fillRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);
							}
							else
							{
								g.drawRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);
							}
						}
					}
					else
					{
						// 矩形，9 为填充
						int dataIndex = module * 3;
						int width = animation.rects[dataIndex];
						int height = animation.rects[dataIndex + 1];
						int color = animation.rects[dataIndex + 2];
						boolean fill = flags == 9;
						int x = partX;
						int y = partY;
						g.setColor(color);
						byte spriteFlip;
						if ((spriteFlip = getFlipMode()) == 1)
						{
							x = -x - width;
						}
						else if (spriteFlip == 2)
						{
							y = -y - height;
						}
						int drawX = x + getOffsetX();
						int drawY = y + getOffsetY();
						if (fill)
						{
							g.fillRect(drawX, drawY, width, height);
						}
						else
						{
							g.drawRect(drawX, drawY, width, height);
						}
					}
				}
				else
				{
					// 弧形，3 为填充
					int dataIndex = module * 5;
					// Arcs read five values per module, width, height, start angle, arc angle and
					// colour, and are mirrored by their bounding box like rectangles.
					int width = animation.arcs[dataIndex];
					int height = animation.arcs[dataIndex + 1];
					int startAngle = animation.arcs[dataIndex + 2];
					int arcAngle = animation.arcs[dataIndex + 3];
					int color = animation.arcs[dataIndex + 4];
					boolean fill = flags == 3;
					int x = partX;
					int y = partY;
					byte spriteFlip;
					if ((spriteFlip = getFlipMode()) == 1)
					{
						x = -x - width;
					}
					else if (spriteFlip == 2)
					{
						y = -y - height;
					}
					int drawX = x + getOffsetX();
					int drawY = y + getOffsetY();
					g.setColor(color);
					if (fill)
					{
						g.fillArc(drawX, drawY, width, height, startAngle, arcAngle);
					}
					else
					{
						g.drawArc(drawX, drawY, width, height, startAngle, arcAngle);
					}
				}
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Origin in screen coordinates that every part position is added to.
	 */
	protected abstract int getOffsetX();

	protected abstract int getOffsetY();

	/**
	 * Receives each new frame's offset from updateAnimation, already negated for the flip mode.
	 */
	protected abstract void moveBy(int dx, int dy);

	/**
	 * draw treats 1 as a horizontal mirror and 2 as a vertical mirror, and 0 as no mirroring.
	 */
	protected abstract byte getFlipMode();
}
