/*
 * Holds the game's single shared progress and car/track data object. The first getInstance call
 * either seeds the "ff7_data" record store with the field defaults or reads each saved field back
 * by record id. It then parses /gameconfig1.cfg into per-car and per-track arrays and applies the
 * bought upgrades in carSkillTable to each car's stats. save writes the progress fields back under
 * the same ids, so the add order in getInstance, the read ids and the save ids must stay aligned.
 */
package unnamed;

public final class CarConfig {
	private static CarConfig instance = null;

	public int money;
	public int currentTrack = 0;
	public int endingSeen = 0;
	/**
	 * One entry per track slot, five by default; a loaded store replaces the whole array, so its
	 * length is whatever was saved.
	 */
	public int[] trackRecords = {180000, 180000, 180000, 180000, 180000};
	public byte[] trackVisited = {0, 0, 0, 0, 0};
	/**
	 * Static and shared: row i holds car i's purchase flags, where a 1 at index skill marks level
	 * skill % 3 of upgrade skill / 3 as bought.
	 */
	public static byte[][] carSkillTable = new byte[4][21];

	/**
	 * Indexed by selection slot: CarSelectScreen reads a value as the car id shown in that slot
	 * and -1 as a locked slot, and only browses the first length - 1 entries.
	 */
	public byte[] carUnlocked = {0, -1, -1, -1, 1};
	public byte[] prizeCars = {1, 2, -1, -1, -1};
	public byte[] trackUnlocked = {1, 0, 0, 0, 0};
	public static byte[] awardsEarned = new byte[19];

	public int carCount;
	public int trackCount;
	public int playerRank;
	/** Money earned in races and awards over all runs, for awards 6 and 7. */
	public int moneyEarned;
	public int introSeen;
	public int[] bonusCounts = new int[3];

	public int[][] carBaseStats;
	public int[][] carStats;
	public String[] carNames;

	public String[] trackNames;
	public int[] aiDifficulties;
	public int[] policeLevels;
	private int[] gotCarIds;
	public int[] trackTimes;
	public int[] cycleNums;
	public int[] trackModes;
	public static int[][] aiCarIds;
	public int[] aiCarNums;
	public int[][] quickRallyCarSkills;

	private CarConfig() {
	}

	public static CarConfig getInstance() {
		if (instance == null) {
			CarConfig config = instance = new CarConfig();
			// first run: create the save store with the default values
			if (!ImageCache.recordStoreExists("ff7_data")) {
				ImageCache.createRecordStore("ff7_data");
				// Records are appended in this fixed order, and the else branch reads them back as
				// ids 1 to 14, so moving or inserting an addRecord shifts every later id.
				ImageCache.addRecord("ff7_data", config.carUnlocked);
				ImageCache.addRecord("ff7_data", config.prizeCars);
				ImageCache.addRecord("ff7_data", config.trackUnlocked);
				ImageCache.addRecord("ff7_data", config.introSeen);
				ImageCache.addRecord("ff7_data", config.currentTrack);
				ImageCache.addRecord("ff7_data", config.endingSeen);
				ImageCache.addRecord("ff7_data", awardsEarned);
				ImageCache.addRecord("ff7_data", config.money);
				ImageCache.addRecord("ff7_data", config.trackRecords);
				ImageCache.addRecord("ff7_data", config.trackVisited);
				ImageCache.addRecord("ff7_data", carSkillTable);
				ImageCache.addRecord("ff7_data", config.bonusCounts);
				ImageCache.addRecord("ff7_data", config.playerRank);
				ImageCache.addRecord("ff7_data", config.moneyEarned);
			} else {
				config.carUnlocked = ImageCache.readBytes("ff7_data", 1);
				config.prizeCars = ImageCache.readBytes("ff7_data", 2);
				config.trackUnlocked = ImageCache.readBytes("ff7_data", 3);
				config.introSeen = ImageCache.readInt("ff7_data", 4);
				config.currentTrack = ImageCache.readInt("ff7_data", 5);
				config.endingSeen = ImageCache.readInt("ff7_data", 6);
				awardsEarned = ImageCache.readBytes("ff7_data", 7);
				config.money = ImageCache.readInt("ff7_data", 8);
				config.trackRecords = ImageCache.readInts("ff7_data", 9);
				config.trackVisited = ImageCache.readBytes("ff7_data", 10);
				// carSkillTable[0].length is evaluated before the assignment, so the default row
				// width of 21 is what is passed.
				carSkillTable = ImageCache.readByteTable("ff7_data", 11, carSkillTable[0].length);
				config.bonusCounts = ImageCache.readInts("ff7_data", 12);
				config.playerRank = ImageCache.readInt("ff7_data", 13);
				config.moneyEarned = ImageCache.readInt("ff7_data", 14);
			}

			Config settings;
			// When the config has no AIskill array, the null result leads to an eleven-value
			// default in Car.aiSkills.
			if ((Car.aiSkills = (settings = new Config("/gameconfig1.cfg")).getIntArray("AIskill")) == null) {
				Car.aiSkills = new int[] {50, 55, 60, 65, 70, 80, 85, 90, 95, 100, 160};
			}

			config.carCount = settings.getInt("car.number");
			config.trackCount = settings.getInt("track.number");
			config.carNames = new String[config.carCount];
			config.carBaseStats = new int[config.carCount][];
			config.carStats = new int[config.carCount][];
			config.trackNames = new String[config.trackCount];
			config.aiDifficulties = new int[config.trackCount];
			config.policeLevels = new int[config.trackCount];
			config.gotCarIds = new int[config.trackCount];
			config.trackTimes = new int[config.trackCount];
			config.cycleNums = new int[config.trackCount];
			config.trackModes = new int[config.trackCount];
			config.aiCarNums = new int[config.trackCount];
			aiCarIds = new int[config.trackCount][];
			config.quickRallyCarSkills = new int[config.trackCount][];
			
			String prefix;
			int i;
			for (i = 0; i < config.carCount; ++i) {
				config.carNames[i] = settings.getString((prefix = "car.") + "car" + i + ".name");
				config.carBaseStats[i] = settings.getIntArray(prefix + "car" + i + ".property");
				// Both arrays are filled from the same .property key; carStats receives the
				// upgrade bonuses below, while carBaseStats supplies the base for every
				// percentage.
				config.carStats[i] = settings.getIntArray(prefix + "car" + i + ".property");

				// apply the bought upgrades: each upgrade has three levels
				for (int skill = 0; skill < carSkillTable[i].length; ++skill) {
					if (carSkillTable[i][skill] == 1) {
						// Example: skill 7 gives upgrade 2 at level 1, so the rate comes from
						// upgradeRates[2][2]; column 0 of that row names the stat it changes.
						int upgrade = skill / 3;
						int level = skill % 3;

						for (int statIndex = 0; statIndex < 4; ++statIndex) {

							if (statIndex == TuningShopScreen.upgradeRates[upgrade][0]) {
								int base = config.carBaseStats[i][statIndex];
								int skillLevel = level + 1; // 1~3
								int rate = TuningShopScreen.upgradeRates[upgrade][skillLevel];

								// Each bought level adds its own percentage of the base value, not
								// of the already raised stat, with integer division: base 120 at
								// rate 15 adds 18, and owning two levels adds both rates.
								config.carStats[i][statIndex] += (base * rate / 100);
							}
						}
					}
				}
			}

			for (i = 0; i < config.trackCount; ++i) {
				// Per-track values come from keys of the form track.trackN.<field>, and i is the
				// track number used by every per-track array.
				config.trackNames[i] = settings.getString((prefix = "track.") + "track" + i + ".name");
				config.aiDifficulties[i] = settings.getInt(prefix + "track" + i + ".aidis");
				config.policeLevels[i] = settings.getInt(prefix + "track" + i + ".police");
				config.gotCarIds[i] = settings.getInt(prefix + "track" + i + ".gotCarID");
				config.trackTimes[i] = settings.getInt(prefix + "track" + i + ".time");
				config.cycleNums[i] = settings.getInt(prefix + "track" + i + ".cyclenum");
				config.trackModes[i] = settings.getInt(prefix + "track" + i + ".mode");
				config.aiCarNums[i] = settings.getInt(prefix + "track" + i + ".aiCarNum");
				aiCarIds[i] = settings.getIntArray(prefix + "track" + i + ".ai_car_id");
				config.quickRallyCarSkills[i] = settings.getIntArray(prefix + "track" + i + ".quick_rally_car_skill");
			}

		}

		return instance;
	}

	/**
	 * Writes back record ids 1 to 12 and 14. playerRank (record 13) is written only when the store
	 * is first created.
	 */
	public final void save() {
		ImageCache.setRecord("ff7_data", 1, this.carUnlocked);
		ImageCache.setRecord("ff7_data", 2, this.prizeCars);
		ImageCache.setRecord("ff7_data", 3, this.trackUnlocked);
		ImageCache.saveInt("ff7_data", 4, this.introSeen);
		ImageCache.saveInt("ff7_data", 5, this.currentTrack);
		ImageCache.saveInt("ff7_data", 6, this.endingSeen);
		ImageCache.setRecord("ff7_data", 7, awardsEarned);
		ImageCache.saveInt("ff7_data", 8, this.money);
		ImageCache.setRecord("ff7_data", 9, this.trackRecords);
		ImageCache.setRecord("ff7_data", 10, this.trackVisited);
		// carStats itself is not stored; getInstance derives it from this table on load.
		ImageCache.setRecord("ff7_data", 11, carSkillTable);
		ImageCache.setRecord("ff7_data", 12, this.bonusCounts);
		ImageCache.saveInt("ff7_data", 14, this.moneyEarned);
	}
}
