/*
 * Draws a car-selection carousel and turns key presses into a chosen car or a move to another
 * screen. paint runs once per frame with the current key bits: state 0 draws and takes input,
 * while state 1 draws the same view dimmed under a locked-car banner until confirm returns to
 * state 0. Stepping between slots starts a slide timed by slideFrame. Confirm and back first play
 * a soft-key animation and act on its last frame, publishing the result through finished,
 * getSelectedCar and MainCanvas statics. loadImages and loadAnimation supply the sheets for the
 * .anu animations that this screen passes to ResourceLoader.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarSelectScreen implements Screen {
	private int carY = 140;
	/**
	 * A slide lasts 2 * slideFrames frames; starting at slideFrames with direction 3 makes the
	 * first paint load slot 0's car without moving an old one, and the counter then runs on to 8,
	 * where the car is centered.
	 */
	private int slideFrame = 4;
	private int slideFrames = 4;
	private int slideDirection = 3;
	private int carX;
	private int blinkCounter;
	private int displayedCar = 0;
	/**
	 * Selection slot in carUnlocked, from 0 to carUnlocked.length - 2; displayedCar is the car id
	 * shown for it.
	 */
	private int selectedIndex;
	private int state;
	private Image titleImage;
	private Image backgroundImage;
	private Image confirmSoftKey;
	private Image backSoftKey;
	private Image carNameImage;
	private Image propertyNumImage;
	private Image carImage;
	private Image newCarImage;
	private Image speedNumImage;
	private Image dollarImage;
	private Image questionMarkImage;
	private Image propertyNameImage;
	private Image alphaBlock;
	private PlacedSprite leftArrow;
	private PlacedSprite rightArrow;
	private PlacedSprite leftSoftKey;
	private PlacedSprite rightSoftKey;
	private boolean previewMode;
	private boolean selectPressed;
	private boolean rightPressed;
	private CarConfig carConfig;
	/**
	 * Set true once confirm completes on an unlocked slot or back completes.
	 */
	public boolean finished;
	public static boolean showDescription = false;

	private static String[] carDescriptions = {
		"适中的速度与强健的车型使其可以撞翻他眼前一切的敌人。在死亡追逐赛中占着第一无二的角色。", 
		"与其他的车辆相比，它抛弃了笨重的车型，抛弃了闪电般的速度，而更多的去专注于灵巧度与档位切换的便捷。", 
		"在其身边的任何人都能清楚地听到那轰鸣的马达声，看到轮胎与地面摩擦出的火花和他留下的痕迹。", 
		"无论是速度，轻巧度都堪称完美的赛车，无论是什么样的比赛都能够轻松的面对，赛车中真正的王者！"
	};

	public CarSelectScreen(CarConfig carConfig, boolean previewMode) {
		this.titleImage = ImageCache.loadImage("car_title");
		this.backgroundImage = ImageCache.loadImage("ui_screenbg");
		MeshData animation = ResourceLoader.loadAnimation("/arrow_left.anu", true, this);
		this.leftArrow = new PlacedSprite(animation, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.leftArrow.setAnimation(0);
		this.leftArrow.loopFrame = 0;
		animation = ResourceLoader.loadAnimation("/arrow_right.anu", true, this);
		this.rightArrow = new PlacedSprite(animation, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.rightArrow.setAnimation(0);
		this.rightArrow.loopFrame = 0;
		this.carNameImage = ImageCache.loadImage("car_name");
		this.propertyNumImage = ImageCache.loadImage("property_num");
		this.propertyNameImage = ImageCache.loadImage("pro_name");
		this.speedNumImage = ImageCache.loadImage("speed_num");
		this.dollarImage = ImageCache.loadImage("dollar_1");
		this.questionMarkImage = ImageCache.loadImage("question_mark");
		this.newCarImage = ImageCache.loadImage("new_car");
		animation = ResourceLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
		this.leftSoftKey = new PlacedSprite(animation, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.leftSoftKey.setAnimation(0);
		this.leftSoftKey.loopFrame = -1;
		animation = ResourceLoader.loadAnimation("/UI_RightSoft.anu", true, this);
		this.rightSoftKey = new PlacedSprite(animation, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2);
		this.rightSoftKey.setAnimation(0);
		this.rightSoftKey.loopFrame = -1;
		Image softKeyBg = ImageCache.loadImage("softkeybg");
		// Builds a 55x16 label: the soft-key background is drawn at its bottom-right corner
		// (anchor 40, BOTTOM | RIGHT), then the label text goes over it in white (16777215).
		this.confirmSoftKey = Image.createImage(55, 16);
		Graphics g;
		(g = this.confirmSoftKey.getGraphics()).drawImage(softKeyBg, this.confirmSoftKey.getWidth(), this.confirmSoftKey.getHeight(), 40);
		MainCanvas.fontManager.drawWrappedShadow(g, "确定", 20, 2, this.confirmSoftKey.getWidth() - 20, this.confirmSoftKey.getHeight() - 2, false, 16777215);
		this.backSoftKey = Image.createImage(55, 16);
		(g = this.backSoftKey.getGraphics()).drawImage(softKeyBg, this.backSoftKey.getWidth(), this.backSoftKey.getHeight(), 40);
		// This label's x is the image width minus 20 minus the text width, so it ends 20 pixels
		// from the right edge, mirroring the confirm label, which starts 20 pixels from the left.
		MainCanvas.fontManager.drawWrappedShadow(g, "返回", this.backSoftKey.getWidth() - 20 - TextMetrics.stringWidth("返回"), 2, 40, this.backSoftKey.getHeight() - 2, false, 16777215);
		if (MainCanvas.screenWidth2 == 176) {
			this.carY = 150;
		} else if (MainCanvas.screenWidth2 == 240) {
			this.carY = 180;
		}

		this.carConfig = carConfig;
		this.previewMode = previewMode;
		if (!previewMode) {
			Config2.specialUnlocked = false;
		}

	}

	public final void paint(Graphics g, int keys) {
		switch (this.state) {
			case 0:
				// Drawing comes before key handling, so flags set by a press are acted on during
				// the next frame's drawScreen.
				this.drawScreen(g);
				this.handleKeys(keys);
				return;
			case 1:
				int bannerY = 100;
				if (MainCanvas.screenWidth2 == 240) {
					bannerY = 130;
				}

				this.drawScreen(g);
				// The whole view is tiled with alpha_block, which setState(1) loaded, before the
				// banner is drawn; only confirm is handled in this state.
				DrawUtil.fillWithImage(g, 0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2, this.alphaBlock);
				g.setColor(2904694);
				g.fillRect(0, bannerY, MainCanvas.screenWidth2, 30);
				g.setColor(16777215);
				g.drawString("该车尚未解锁", MainCanvas.screenWidth2 / 2, bannerY + 5, 17);
				this.handleKeys(keys);
				return;
			default:
		}
	}

	private void drawScreen(Graphics g) {
		g.drawImage(this.backgroundImage, MainCanvas.screenWidth2 / 2, MainCanvas.screenHeight2 / 2, 3);
		int titleY = 12;
		if (MainCanvas.screenWidth2 == 240) {
			titleY = 24;
		}

		g.drawImage(this.titleImage, MainCanvas.screenWidth2 / 2, titleY, 3);
		g.drawImage(this.confirmSoftKey, 0, MainCanvas.screenHeight2 - 1, 36);
		g.drawImage(this.backSoftKey, MainCanvas.screenWidth2, MainCanvas.screenHeight2 - 1, 40);
		this.leftSoftKey.drawAt(g, 8, MainCanvas.screenHeight2 - 9);
		this.rightSoftKey.drawAt(g, MainCanvas.screenWidth2 - 8, MainCanvas.screenHeight2 - 9);
		if (this.selectPressed) {
			// The press is acted on only once the soft-key animation reaches its last frame, so
			// the press animation always plays out first.
			if (this.leftSoftKey.getFrame() >= this.leftSoftKey.getFrameCount() - 1) {
				if (this.carConfig.carUnlocked[this.selectedIndex] != -1) {
					this.finished = true;
					if (!this.previewMode) {
						// Outside preview mode the chosen car id goes into levelSlots[0] and the
						// canvas moves to phase 2 with load progress reset; clearing
						// RaceResultScreen.selectedCar also stops the new-car badge from showing.
						MainCanvas.levelSlots[0] = this.carConfig.carUnlocked[this.selectedIndex];
						MainCanvas.phase = 2;
						MainCanvas.loadProgress = 0;
						MainCanvas.nextState = -1;
						RaceResultScreen.selectedCar = -1;
					}
				} else {
					// A locked slot opens the overlay instead; resetting the flag and the
					// animation frame lets confirm be pressed again later.
					this.setState(1);
					this.selectPressed = false;
					this.leftSoftKey.setFrame(0);
				}
			}

			this.leftSoftKey.updateAnimation();
		}

		if (this.rightPressed) {
			if (this.rightSoftKey.getFrame() >= this.rightSoftKey.getFrameCount() - 1) {
				// In preview mode back targets state 6 and flags the tuning shop; otherwise
				// nextState is set only when gameMode is 0, yet finished is set in every case.
				if (this.previewMode) {
					MainCanvas.nextState = 6;
					TuningShopScreen.ready = true;
				} else if (MainCanvas.gameMode == 0) {
					MainCanvas.nextState = 7;
				}

				this.finished = true;
			}

			this.rightSoftKey.updateAnimation();
		}

		// slide animation: the old car leaves during the first half, the new one enters during the second
		if (this.slideFrame > 0 && this.slideFrame < this.slideFrames) {
			// Through frames 1 to slideFrames - 1 the old car sits at one fixed offset rather than
			// an interpolated one: at width 176 with a 90-pixel car, (88 + 45) / 3 = 44, so
			// direction 1 puts it at x 44 and direction 2 at x 132.
			if (this.slideDirection == 1) {
				this.carX = MainCanvas.screenWidth2 / 2 - (MainCanvas.screenWidth2 / 2 + this.carImage.getWidth() / 2) / 3;
			} else if (this.slideDirection == 2) {
				this.carX = MainCanvas.screenWidth2 / 2 + (MainCanvas.screenWidth2 / 2 + this.carImage.getWidth() / 2) / 3;
			}
		} else if (this.slideFrame == this.slideFrames) {
			// At the midpoint the old image is dropped and the new slot's image loaded, then
			// placed just off the edge it enters from: direction 1 leaves to the left and enters
			// from the right.
			if (this.slideDirection == 1) {
				this.carX = -this.carImage.getWidth() / 2;
			} else if (this.slideDirection == 2) {
				this.carX = MainCanvas.screenWidth2 + this.carImage.getWidth() / 2;
			}

			this.carImage = null;
			if (this.carConfig.carUnlocked[this.selectedIndex] == -1) {
				// A locked slot still needs a car id for its name strip. Ids 0 to 7 are listed,
				// each one matching an unlocked slot among the first length - 1 goes through
				// DrawUtil.removeAt, and the slot's position after the unlocked ones indexes the
				// rest. With carUnlocked {0, -1, -1, -1, 1}, one unlocked slot is counted, so slot
				// 2 reads lockedCars[1].
				int unlockedCount = 0;
				byte[] lockedCars = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};

				int i;
				for (i = 0; i < this.carConfig.carUnlocked.length - 1; ++i) {
					if (this.carConfig.carUnlocked[i] != -1) {
						int j = 0;

						for (; j < lockedCars.length; ++j) {
							if (lockedCars[j] == this.carConfig.carUnlocked[i]) {
								lockedCars = DrawUtil.removeAt(lockedCars, j);
							}
						}

						++unlockedCount;
					}
				}

				this.displayedCar = lockedCars[this.selectedIndex - unlockedCount];
				this.carImage = ImageCache.loadImage("locked_sv");
			} else {
				this.displayedCar = this.carConfig.carUnlocked[this.selectedIndex];
				this.carImage = loadCarImage(this.displayedCar);
			}

			if (this.slideDirection == 1) {
				this.carX = MainCanvas.screenWidth2 + this.carImage.getWidth() / 2;
			} else if (this.slideDirection == 2) {
				this.carX = -this.carImage.getWidth() / 2;
			}
		} else if (this.slideFrame > this.slideFrames && this.slideFrame < 2 * this.slideFrames) {
			if (this.slideDirection == 1) {
				// The entering car also holds one fixed point a third of the way in; with the
				// numbers above, 221 - (221 - 88) / 3 = 177.
				this.carX = MainCanvas.screenWidth2 + this.carImage.getWidth() / 2 - (MainCanvas.screenWidth2 + this.carImage.getWidth() / 2 - MainCanvas.screenWidth2 / 2) / 3;
			} else if (this.slideDirection == 2) {
				this.carX = -this.carImage.getWidth() / 2 + (MainCanvas.screenWidth2 / 2 + this.carImage.getWidth() / 2) / 3;
			}
		} else if (this.slideFrame == 2 * this.slideFrames) {
			// Direction 0 ends the slide, which lets stepping and confirm work again and shows the
			// name strip.
			this.carX = MainCanvas.screenWidth2 / 2;
			this.slideDirection = 0;
			this.slideFrame = 0;
		}

		g.drawImage(this.carImage, this.carX, this.carY, 3);
		if (this.slideDirection == 0 && this.carImage != null) {
			int nameY = 100;
			if (MainCanvas.screenWidth2 == 240) {
				nameY = 120;
			}

			g.setColor(2904694);
			g.fillRect(0, nameY - 10, 70, 20);
			// carNameImage holds carCount equal strips stacked vertically, and strip displayedCar
			// is drawn: an 80-pixel sheet with 4 cars gives 20-pixel strips, with car 2 starting
			// at y 40.
			DrawUtil.drawRegion(g, 40, nameY, this.carNameImage, 0, this.carNameImage.getHeight() / this.carConfig.carCount * this.displayedCar, this.carNameImage.getWidth(), this.carNameImage.getHeight() / this.carConfig.carCount, 3);
		}

		int badgeX = 210;
		int badgeY = 195;
		if (MainCanvas.screenWidth2 != 240) {
			badgeX = MainCanvas.screenWidth2 / 2;
			badgeY = 115;
		}

		// The two-frame new-car badge shows only on the slot holding RaceResultScreen.selectedCar,
		// while no slide runs and outside preview mode.
		if (RaceResultScreen.selectedCar != -1 && this.carConfig.carUnlocked[this.selectedIndex] == RaceResultScreen.selectedCar && this.slideDirection == 0 && !this.previewMode) {
			int blinkFrame = 0;
			// Counts 1 to 5 show the upper half and 6 to 11 the lower; any other value, including
			// the 0 set when a slide starts, resets to 0, so each half shows for 6 frames of a
			// 12-frame cycle.
			if (this.blinkCounter > 0 && this.blinkCounter <= 5) {
				blinkFrame = 0;
			} else if (this.blinkCounter > 5 && this.blinkCounter <= 11) {
				blinkFrame = 1;
			} else {
				blinkFrame = 0;
				this.blinkCounter = 0;
			}

			DrawUtil.drawRegion(g, badgeX, badgeY, this.newCarImage, 0, this.newCarImage.getHeight() / 2 * blinkFrame, this.newCarImage.getWidth(), this.newCarImage.getHeight() / 2, 3);
			++this.blinkCounter;
		}

		if (this.slideDirection != 0) {
			// The counter advances before the arrows are placed, so the checks below see the
			// already advanced value.
			++this.slideFrame;
		}

		// Anchor 36 below is BOTTOM | LEFT, so these are the labels' bottom-left corners, with the
		// values drawn 30 pixels to their right.
		int[][] labelPositions = new int[][] {{20, 45}, {110, 45}, {20, 65}, {110, 65}};
		if (MainCanvas.screenWidth2 == 208) {
			labelPositions[2][0] = 30;
			labelPositions[0][0] = 30;
			labelPositions[3][0] = 120;
			labelPositions[1][0] = 120;
		} else if (MainCanvas.screenWidth2 == 240) {
			labelPositions = new int[][] {{30, 65}, {140, 65}, {30, 85}, {140, 85}};
		}

		g.setColor(43775);
		int bandY = 25;
		if (MainCanvas.screenWidth2 == 240) {
			bandY = 45;
		}

		g.fillRect(0, bandY, MainCanvas.screenWidth2, 50);

		int i;
		for (i = 0; i < 4; ++i) {
			// propertyNameImage is cut into four stacked strips, and strip i labels position i.
			DrawUtil.drawRegion(g, labelPositions[i][0], labelPositions[i][1], this.propertyNameImage, 0, this.propertyNameImage.getHeight() / 4 * i, this.propertyNameImage.getWidth(), this.propertyNameImage.getHeight() / 4, 36);
		}

		if (this.carConfig.carUnlocked[this.selectedIndex] == -1) {
			for (i = 0; i < 4; ++i) {
				DrawUtil.drawRegion(g, labelPositions[i][0] + 30, labelPositions[i][1], this.questionMarkImage, 0, 0, this.questionMarkImage.getWidth(), this.questionMarkImage.getHeight(), 36);
			}
		} else {
			// Stats are looked up by car id, not slot, and placed in stat order 0, 3, 1, 2 across
			// the four positions.
			DrawUtil.drawNumber(g, this.propertyNumImage, this.carConfig.carStats[this.carConfig.carUnlocked[this.selectedIndex]][0] + "", labelPositions[0][0] + 30, labelPositions[0][1], 36, 10);
			DrawUtil.drawNumber(g, this.propertyNumImage, this.carConfig.carStats[this.carConfig.carUnlocked[this.selectedIndex]][3] + "", labelPositions[1][0] + 30, labelPositions[1][1], 36, 10);
			DrawUtil.drawNumber(g, this.propertyNumImage, this.carConfig.carStats[this.carConfig.carUnlocked[this.selectedIndex]][1] + "", labelPositions[2][0] + 30, labelPositions[2][1], 36, 10);
			DrawUtil.drawNumber(g, this.propertyNumImage, this.carConfig.carStats[this.carConfig.carUnlocked[this.selectedIndex]][2] + "", labelPositions[3][0] + 30, labelPositions[3][1], 36, 10);
		}

		int[] leftArrowXs = new int[] {10, 15};
		int[] rightArrowXs = new int[] {153, 158};
		if (MainCanvas.screenWidth2 == 208) {
			rightArrowXs[0] = MainCanvas.screenWidth2 - 25;
			rightArrowXs[1] = MainCanvas.screenWidth2 - 20;
		} else if (MainCanvas.screenWidth2 == 240) {
			rightArrowXs[0] = 230;
			rightArrowXs[1] = 225;
		}

		int arrowY = 135;
		if (MainCanvas.screenHeight2 == 220) {
			arrowY = 145;
		} else if (MainCanvas.screenWidth2 == 240) {
			arrowY = 165;
		}

		// Arrows normally use the second x; on the one frame whose advanced counter equals
		// slideFrames, the arrow on the side of travel switches to the first x.
		int leftArrowX = leftArrowXs[1];
		int rightArrowX = rightArrowXs[1];
		if (this.slideDirection == 1) {
			if (this.slideFrame == this.slideFrames) {
				leftArrowX = leftArrowXs[0];
			} else if (this.slideFrame == 2 * this.slideFrames - 1) {
				leftArrowX = leftArrowXs[1];
			}
		} else if (this.slideDirection == 2) {
			if (this.slideFrame == this.slideFrames) {
				rightArrowX = rightArrowXs[0];
			} else if (this.slideFrame == 2 * this.slideFrames - 1) {
				rightArrowX = rightArrowXs[1];
			}
		}

		this.leftArrow.drawAt(g, leftArrowX, arrowY);
		this.rightArrow.drawAt(g, rightArrowX, arrowY);
		this.leftArrow.updateAnimation();
		this.rightArrow.updateAnimation();
		int dollarX = 106;
		int dollarY = 165;
		if (MainCanvas.screenHeight2 == 220) {
			dollarX = 101;
			dollarY = 178;
		} else if (MainCanvas.screenWidth2 == 208) {
			dollarX = 126;
		} else if (MainCanvas.screenWidth2 == 240) {
			dollarX = 150;
			dollarY = 283;
		}

		g.drawImage(this.dollarImage, dollarX, dollarY, 20);
		int moneyX = 115;
		int moneyY = 168;
		if (MainCanvas.screenHeight2 == 220) {
			moneyX = 110;
			moneyY = 179;
		} else if (MainCanvas.screenWidth2 == 208) {
			moneyX = 140;
		} else if (MainCanvas.screenWidth2 == 240) {
			moneyX = 165;
			moneyY = 285;
		}

		DrawUtil.drawNumber(g, this.speedNumImage, this.carConfig.money + "", moneyX, moneyY, 20, 11);
		// Descriptions are indexed by slot rather than car id and appear only on 240-wide screens
		// while showDescription is set.
		if (MainCanvas.screenWidth2 == 240 && showDescription) {
			int textWidth = MainCanvas.screenWidth2 - 20;
			g.setColor(16777215);
			DrawUtil.drawWrappedText(g, 10, 220, textWidth, 60, carDescriptions[this.selectedIndex]);
		}

	}

	/**
	 * Gives the car id in the current slot, or -1 when that slot is locked.
	 */
	public final int getSelectedCar() {
		return this.carConfig.carUnlocked[this.selectedIndex];
	}

	private void handleKeys(int keys) {
		switch (this.state) {
			case 0:
				// Bit 16384 moves back one slot, wrapping from 0 to carUnlocked.length - 2 (3 with
				// the default five entries), and starts a direction-1 slide; it is ignored while a
				// slide runs.
				if ((keys & 16384) != 0 && this.slideDirection == 0) {
					GameCanvasBase.resetKeys();
					this.slideDirection = 1;
					this.blinkCounter = 0;
					if (this.selectedIndex <= 0) {
						this.selectedIndex = this.carConfig.carUnlocked.length - 2;
					} else {
						--this.selectedIndex;
					}

					if (MainCanvas.screenWidth2 == 240) {
						DrawUtil.scrollOffset = 0;
					}
				}

				// Bit 32768 moves forward, wrapping past length - 2 back to 0, and starts a
				// direction-2 slide.
				if ((keys & 32768) != 0 && this.slideDirection == 0) {
					GameCanvasBase.resetKeys();
					this.slideDirection = 2;
					this.blinkCounter = 0;
					if (this.selectedIndex >= this.carConfig.carUnlocked.length - 2) {
						this.selectedIndex = 0;
					} else {
						++this.selectedIndex;
					}

					if (MainCanvas.screenWidth2 == 240) {
						DrawUtil.scrollOffset = 0;
					}
				}

				// Unlike the others, this check does not wait for slideDirection to be 0, so back
				// can begin during a slide.
				if ((keys & 10485760) != 0) {
					GameCanvasBase.resetKeys();
					this.rightPressed = true;
				}

				// Only the press is recorded here; drawScreen checks the slot's lock state once
				// the soft-key animation ends.
				if ((keys & 4259840) != 0 && this.slideDirection == 0) {
					GameCanvasBase.resetKeys();
					this.selectPressed = true;
					return;
				}
				break;
			case 1:
				// Confirm returns to browsing, which also releases alpha_block.
				if ((keys & 4259840) != 0) {
					GameCanvasBase.resetKeys();
					this.setState(0);
					return;
				}
			default:
		}
	}

	/**
	 * The dimming image is held only while the overlay state is active: loaded on entering state 1
	 * and dropped on returning to 0.
	 */
	private void setState(int state) {
		this.state = state;
		if (state == 1) {
			this.alphaBlock = ImageCache.loadImage("alpha_block");
		} else if (state == 0) {
			this.alphaBlock = null;
		}
	}

	private static Image loadCarImage(int carId) {
		Image image = ImageCache.loadImage("sv" + carId);
		return image;
	}

	/**
	 * Maps the four animation files to their two shared sheets; any other path yields null.
	 */
	private static String resolveImagePath(String animationPath) {
		String imagePath = null;
		if (animationPath.equals("/arrow_left.anu") || animationPath.equals("/arrow_right.anu")) {
			imagePath = "/arrow.png";
		} else if (animationPath.equals("/UI_RightSoft.anu") || animationPath.equals("/UI_LeftSoft.anu")) {
			imagePath = "/softkey.png";
		}

		return imagePath;
	}

	/**
	 * Returns the whole mapped sheet; frame and flags do not change the result.
	 */
	public final Image[] loadImages(String animationPath, int frame, int flags) {
		String imagePath = resolveImagePath(animationPath);
		Image[] images = ResourceLoader.loadImages(imagePath);
		return images;
	}

	/**
	 * Same mapping as loadImages, but only the given rectangle of the sheet is loaded.
	 */
	public final Image[] loadAnimation(String animationPath, int frame, int x, int y, int width, int height, int flags) {
		String imagePath = resolveImagePath(animationPath);
		Image[] images = ResourceLoader.loadImageRegion(imagePath, x, y, width, height);
		return images;
	}
}
