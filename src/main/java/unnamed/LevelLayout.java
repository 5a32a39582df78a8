package unnamed;

import java.util.Vector;

/**
 * A team: builds and places up to four Sprite2 units, tracks which are still alive and which
 * is active, and holds the ammunition of each of the 49 weapon slots with weapon pointing
 * into it.
 */
public final class LevelLayout {
	public String name;

	public int side;
	public int aliveCount;
	private int teamType;
	private GameScreen game;
	private GameContext gameData;
	public int aliveMask;
	public java.util.Vector units;
	public Sprite2 activeUnit;
	public boolean isCpu;
	public int cpuLevel;
	public boolean hasPlayed;
	public boolean canPlayAgain;
	public boolean isFirstSelection;
	public int activeIndex;
	public byte[] ammo;
	public byte weapon;
	public Sprite2 cpuTarget;
	public int cpuTargetDistance;
	public int cpuAngle;
	public int cpuPower;
	public int cpuFuse;
	public int cpuWalkX;
	public int totalHealth;
	public boolean cpuWalked;
	public byte lastDirection;
	/**
	 * Health of computer units, indexed by GameContext.trainingLevel - 1, so trainingLevel must be 1 to 12
	 * whenever a computer team is built in training or challenge mode.
	 */
	public static final int cpuHealth[] = {
        100, 100, 30, 65, 40, 40, 
        40, 45, 40, 55, 80, 35
    };

	public LevelLayout(GameScreen game, GameContext gameData,
			Arena arena, int teamType, int side, int unitCount) {
		this.game = game;
		this.gameData = gameData;
		this.teamType = teamType;
		// Each team type owns five consecutive names entries: the team name at teamType * 5,
		// then one unit name per slot at offsets 1 to 4. unitCount must therefore stay at most 4;
		// teamType 2 uses entries 10 to 14.
		this.name = this.gameData.names[this.teamType * 5];
		this.side = side;
		this.units = new java.util.Vector();
		this.aliveCount = unitCount;
		this.lastDirection = -1;
		this.totalHealth = 0;
		this.aliveMask = 0;

		// One bit per slot, so unitCount 3 gives aliveMask 0b111 (7). clearSlot removes bits as
		// units drop out.
		for (int i = 0; i < this.aliveCount; i++) {
			this.aliveMask |= (1 << i);
		}

		// Team types 0 to 3 are human. From type 4 on, isCpu is set and cpuLevel counts
		// from 0, so type 6 gives 2.
		if (this.teamType < 4) {
			this.isCpu = false;
		} else {
			this.isCpu = true;
			this.cpuLevel = this.teamType - 4;
		}

		int slotIdx = 0;
		int placed = 0;
		int attempts = 0;
		int worldX = 0;
		int worldY = 0;
		
		while (slotIdx < this.aliveCount) {
			attempts = 0;
			placed = 0;
			do {
				attempts++;
				if (GameContext.trainingMode) {
					new StringBuffer().append(
							"bSP_TUTORIAL_MODE no:").append(
							GameContext.trainingLevel - 1).toString();
					switch (slotIdx) {
					case 0:
						if (this.isCpu) {
							worldX = 512;
							worldY = 248;
						} else {
							worldX = 64;
							worldY = 150;
						}
						break;

					case 1:
						if (this.isCpu) {
							if (GameContext.trainingLevel - 1 == 10) {
								worldX = 528;
								worldY = 248;
							} else {
								worldX = 640;
								worldY = 216;
							}
						} else {
							worldX = 64;
							worldY = 150;
						}
						break;

					case 2:
						if (this.isCpu) {
							if (GameContext.trainingLevel - 1 == 10) {
								worldX = 544;
								worldY = 248;
							} else {
								worldX = 672;
								worldY = 184;
							}
						} else {
							worldX = 64;
							worldY = 150;
						}
						break;

					default:
						worldX = this.gameData.randomInt(20, 748);
						worldY = this.gameData.randomInt(20, 364);
						break;
					}
				} else if (GameContext.missionMode) {
						new StringBuffer().append(
								"bSP_MISSION_MODE no:").append(
								GameContext.missionLevel - 1).toString();
						// slotIdx indexes these per-team-type tables directly, so unitCount for
						// this mission and team type must not exceed the table length. If no
						// teamType branch matches, worldX and worldY keep the previous slot's
						// values, or 0 for slot 0.
						switch (GameContext.missionLevel - 1) {
									case 0:
										if (this.teamType == 0) {
											int mx[] = {
												338, 258, 322
											};
											int my[] = {
												114, 242, 322
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												450, 530, 610
											};
											int my[] = {
												258, 178, 66
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 1:
										if (this.teamType == 0) {
											int mx[] = {
												130, 386, 466
											};
											int my[] = {
												242, 306, 82
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												194, 178
											};
											int my[] = {
												114, 306
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												450, 530
											};
											int my[] = {
												258, 178
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 2:
										if (this.teamType == 0) {
											int mx[] = {
												258, 614, 594
											};
											int my[] = {
												50, 70, 162
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												242
											};
											int my[] = {
												178
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												370, 452
											};
											int my[] = {
												82, 256
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 6) {
											int mx[] = {
												306, 674
											};
											int my[] = {
												242, 178
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 3:
										if (this.teamType == 0) {
											int mx[] = {
												82, 114
											};
											int my[] = {
												50, 130
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												418, 450
											};
											int my[] = {
												50, 178
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												562, 690
											};
											int my[] = {
												130, 66
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 4:
										if (this.teamType == 0) {
											int mx[] = {
												66, 146
											};
											int my[] = {
												306, 338
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												210, 162, 306, 610
											};
											int my[] = {
												50, 146, 98, 82
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 5:
										if (this.teamType == 0) {
											int mx[] = {
												194, 146
											};
											int my[] = {
												274, 338
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												210, 274
											};
											int my[] = {
												194, 162
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												370, 498
											};
											int my[] = {
												258, 242
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 6:
										if (this.teamType == 0) {
											int mx[] = {
												66, 690, 594
											};
											int my[] = {
												242, 82, 258
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												226, 290, 338, 386
											};
											int my[] = {
												146, 82, 82, 146
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 7:
										if (this.teamType == 0) {
											int mx[] = {
												194, 306, 434
											};
											int my[] = {
												146, 274, 146
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												34, 114
											};
											int my[] = {
												162, 254
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												258, 338
											};
											int my[] = {
												338, 274
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 6) {
											int mx[] = {
												546, 610
											};
											int my[] = {
												226, 82
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 8:
										if (this.teamType == 0) {
											int mx[] = {
												50, 50, 194
											};
											int my[] = {
												82, 194, 242
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												82
											};
											int my[] = {
												82
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												498, 402
											};
											int my[] = {
												50, 258
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 6) {
											int mx[] = {
												514, 626, 658
											};
											int my[] = {
												226, 84, 86
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 9:
										if (this.teamType == 0) {
											int mx[] = {
												402, 434
											};
											int my[] = {
												98, 98
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												114, 146, 194
											};
											int my[] = {
												306, 306, 338
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												482, 530, 578
											};
											int my[] = {
												306, 306, 322
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 10:
										if (this.teamType == 0) {
											int mx[] = {
												50, 738
											};
											int my[] = {
												178, 34
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												194, 226, 450
											};
											int my[] = {
												178, 162, 162
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												482, 658, 658
											};
											int my[] = {
												178, 130, 242
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;

									case 11:
										if (this.teamType == 0) {
											int mx[] = {
												82, 738
											};
											int my[] = {
												322, 34
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 4) {
											int mx[] = {
												50
											};
											int my[] = {
												50
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 5) {
											int mx[] = {
												338, 242
											};
											int my[] = {
												50, 98
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										if (this.teamType == 6) {
											int mx[] = {
												450, 514
											};
											int my[] = {
												98, 178
											};
											worldX = mx[slotIdx];
											worldY = my[slotIdx];
										}
										break;
								}
				} else if (GameContext.challengeMode) {
					new StringBuffer().append(
							"bMP_CHALLENGE_MODE no:").append(
							GameContext.challengeStage - 1).toString();
					switch (GameContext.challengeStage - 1) {
						case 0:
							worldX = 304;
							worldY = 266;
						break;
						
						case 1:
							worldX = 54;
							worldY = 246;
							break;
						
						case 2:
							worldX = 180;
							worldY = 234;
							break;
						
						case 3:
							worldX = 180;
							worldY = 234;
							break;
						
						case 4:
							worldX = 138;
							worldY = 202;
							break;
					}
				} else {
					worldX = this.gameData.randomInt(20, 728);
					worldY = this.gameData.randomInt(20, 344);
				}
				// Scripted modes use fixed coordinates and skip the arena checks below. The break
				// leaves the do-while after a single attempt.
				if (GameContext.trainingMode || GameContext.missionMode ||
					GameContext.challengeMode) {
						if (!GameContext.missionMode) {
							// Challenge mode also reaches this branch. Its computer teams
							// therefore take their health from cpuHealth indexed by trainingLevel,
							// not by challengeStage.
							Sprite2 unit = this.isCpu ? (new Sprite2(game,
									gameData,
									gameData.names[teamType * 5 + 1
											+ slotIdx], side, worldX, worldY,
									cpuHealth[GameContext.trainingLevel - 1],
									(byte) 0)) : (new Sprite2(game, this.gameData,
									this.gameData.names[this.teamType * 5 + 1
											+ slotIdx], this.side, worldX, worldY,
											100, (byte) 0));
							this.units.addElement(unit);
							placed = 1;
							break;
						}
						if (this.isCpu) {
							Sprite2 unit = null;
							// Unit health rises with missionLevel in groups of three: missions 1
							// to 3 give 30, 4 to 6 give 50, 7 to 9 give 70, and 10 to 12 give 100.
							switch (GameContext.missionLevel - 1) {
							
							case 0:
							case 1:
							case 2:
								unit = new Sprite2(game, this.gameData,
										this.gameData.names[this.teamType
												* 5 + 1 + slotIdx], this.side,
										worldX, worldY, 30, (byte) 0);
								break;

							case 3:
							case 4:
							case 5:
								unit = new Sprite2(game, this.gameData,
										this.gameData.names[this.teamType
												* 5 + 1 + slotIdx], this.side,
										worldX, worldY, 50, (byte) 0);
								break;

							case 6:
							case 7:
							case 8:
								unit = new Sprite2(game, this.gameData,
										this.gameData.names[this.teamType
												* 5 + 1 + slotIdx], this.side,
										worldX, worldY, 70, (byte) 0);
								break;

							case 9:
							case 10:
							case 11:
								unit = new Sprite2(game, this.gameData,
										this.gameData.names[this.teamType
												* 5 + 1 + slotIdx], this.side,
										worldX, worldY, 100, (byte) 0);
								break;

							default:
								continue;
							}
							this.units.addElement(unit);
							placed = 1;
						} else {
							Sprite2 unit = new Sprite2(game, this.gameData,
									this.gameData.names[this.teamType
											* 5 + 1 + slotIdx], this.side, worldX,
									worldY, 100, (byte) 0);
							this.units.addElement(unit);
							placed = 1;
						}
						break;
					}
				int rowIdx;
				int colIdx;
				int bitPos;
				// Odd coordinates are rounded up to even so the spawn point is exactly twice the
				// checked cell. For example, 101 becomes 102 and maps to half-column 51 instead of
				// 50.
				if ((worldX % 2) == 1) {
					worldX++;
				}
				if ((worldY % 2) == 1) {
					worldY++;
				}
				// The occupancy grid is at half resolution, with 32 cells packed into each int.
				// For worldX 100 and worldY 150, half-x 50 gives colIdx 1 and bitPos 18, and
				// rowIdx is 75.
				rowIdx = worldY >> 1;
				colIdx = (worldX >> 1) / 32;
				bitPos = (worldX >> 1) - (colIdx * 32);

				// retry unless the cell's bit is clear in this row and set in the row below
				if (!Arena.isInGrid(colIdx, rowIdx + 1, bitPos)) {
					continue;
				}
				if ((Arena.collisionMap[rowIdx][colIdx] & (1 << bitPos)) == (1 << bitPos)) {
					continue;
				}
				if ((Arena.collisionMap[rowIdx + 1][colIdx] & (1 << bitPos)) != (1 << bitPos)) {
					continue;
				}

				// The attempt cap only bypasses the sprite-overlap check. The three occupancy
				// checks above must still pass, so from the 100th attempt on, a position is
				// accepted even if isAreaClear reports it as taken.
				if (attempts < 100) {
					if (this.game.mainBattleScreen.physics.isAreaClear(worldX, worldY, 0)) {
						// In free play, health grows with difficulty; difficulty 2 gives 100 + 50 *
						// 2 = 200.
						Sprite2 unit = new Sprite2(game, this.gameData,
								this.gameData.names[this.teamType * 5 + 1
										+ slotIdx], this.side, worldX, worldY,
								100 + 50 * GameContext.healthOption, (byte) 0);
						this.units.addElement(unit);
						placed = 1;
					}
				} else {
					Sprite2 unit = new Sprite2(game, this.gameData,
							this.gameData.names[this.teamType * 5 + 1
									+ slotIdx], this.side, worldX, worldY,
							100 + 50 * GameContext.healthOption, (byte) 0);
					this.units.addElement(unit);
					placed = 1;
				}
			} while (placed == 0);
			slotIdx++;
		}
		
		this.activeIndex = 0;
		this.isFirstSelection = true;
		this.hasPlayed = true;
		this.canPlayAgain = true;
		this.ammo = new byte[49];
		
		for (int i = 0; i < 49; i++) {
			this.ammo[i] = 0;
		}
		
		if (GameContext.trainingMode) {
			switch (GameContext.trainingLevel - 1) {
                case 0:
                	ammo[2] = -1;
                    break;

                case 1:
                	ammo[43] = -1;
                	break;

                case 2:
                	ammo[43] = -1;
                	ammo[40] = -1;
                    break;

                case 3:
                	ammo[43] = -1;
                	ammo[39] = -1;
                	break;

                case 4:
                case 5:
                	ammo[7] = -1;
                	break;

                case 6:
                	ammo[9] = -1;
                	break;

                case 7:
                	ammo[26] = -1;
                	break;

                case 8:
                	ammo[14] = -1;
                	ammo[15] = -1;
                	break;

                case 9:
                	ammo[17] = -1;
                	break;

                case 10:
                	ammo[18] = -1;
                    break;

                case 11:
                	ammo[28] = -1;
                    break;
            }
			// startCell, the default weapon, is 47 in training and mission modes and 7 otherwise.
			// resetWeapon at the end copies it into weapon.
			GameContext.startCell = 47;
		} else if (GameContext.missionMode) {
			byte data[];
			// The returned array must hold at least 49 bytes; only the first 49 are copied.
			data = GameContext.loadCellStates((byte)(GameContext.missionLevel - 1));
			for(int i = 0; i < 49; i++) {
				ammo[i] = data[i];
			}
			GameContext.startCell = 47;
		} else {
			// Slots taken from defaultCellStates use column 0 of rows 0 to 25 in this fixed order,
			// and every other slot is zeroed. When hints are on, six slots are then overwritten
			// with 1.
			ammo[14] = GameContext.defaultCellStates[0][0];
	        ammo[7] = GameContext.defaultCellStates[1][0];
	        ammo[2] = GameContext.defaultCellStates[2][0];
	        ammo[9] = GameContext.defaultCellStates[3][0];
	        ammo[26] = GameContext.defaultCellStates[4][0];
	        ammo[43] = GameContext.defaultCellStates[5][0];
	        ammo[15] = GameContext.defaultCellStates[6][0];
	        ammo[17] = GameContext.defaultCellStates[7][0];
	        ammo[18] = GameContext.defaultCellStates[8][0];
	        ammo[28] = GameContext.defaultCellStates[9][0];
	        ammo[39] = GameContext.defaultCellStates[10][0];
	        ammo[40] = GameContext.defaultCellStates[11][0];
	        ammo[21] = GameContext.defaultCellStates[12][0];
	        ammo[0] = GameContext.defaultCellStates[13][0];
	        ammo[1] = GameContext.defaultCellStates[14][0];
	        ammo[4] = GameContext.defaultCellStates[15][0];
	        ammo[6] = GameContext.defaultCellStates[16][0];
	        ammo[8] = GameContext.defaultCellStates[17][0];
	        ammo[19] = GameContext.defaultCellStates[18][0];
	        ammo[20] = GameContext.defaultCellStates[19][0];
	        ammo[38] = GameContext.defaultCellStates[20][0];
	        ammo[44] = GameContext.defaultCellStates[21][0];
	        ammo[45] = GameContext.defaultCellStates[22][0];
	        ammo[46] = GameContext.defaultCellStates[23][0];
	        ammo[47] = GameContext.defaultCellStates[24][0];
	        ammo[48] = GameContext.defaultCellStates[25][0];
	        ammo[3] = 0;
	        ammo[5] = 0;
	        ammo[10] = 0;
	        ammo[11] = 0;
	        ammo[12] = 0;
	        ammo[13] = 0;
	        ammo[16] = 0;
	        ammo[22] = 0;
	        ammo[23] = 0;
	        ammo[24] = 0;
	        ammo[25] = 0;
	        ammo[27] = 0;
	        ammo[29] = 0;
	        ammo[30] = 0;
	        ammo[31] = 0;
	        ammo[32] = 0;
	        ammo[33] = 0;
	        ammo[34] = 0;
	        ammo[35] = 0;
	        ammo[36] = 0;
	        ammo[37] = 0;
	        ammo[41] = 0;
	        ammo[42] = 0;
	        if (GameContext.hintsEnabled) {
	            ammo[1] = 1;
	            ammo[6] = 1;
	            ammo[19] = 1;
	            ammo[20] = 1;
	            ammo[28] = 1;
	            ammo[45] = 1;
	        }
	        GameContext.startCell = 7;
		}
		
		// Demo mode discards whatever the mode branch built and rebuilds the table. appMode must
		// be non-null here.
		if (GameScreen.appMode.equals("demo")) {
	        for (int i = 0; i < 49; i++) {
	            ammo[i] = 0;
	        }
	        ammo[14] = -1;
	        ammo[7] = -1;
	        ammo[2] = 2;
	        ammo[15] = 8;
	        ammo[0] = 2;
	        GameContext.startCell = 7;
		}
		
		// This runs after every mode branch, demo included, so slot 0 always ends with slot 43's
		// ammo and slots 43 and 45 always end at 0. In demo mode slot 43 is 0, so the 2 written
		// to slot 0 above does not last, and a hint value on slot 45 never lasts either.
		ammo[0] = ammo[43];
		ammo[43] = 0;
		ammo[45] = 0;
		resetWeapon();
		return;
	}
	
	/**
	 * Uses up one ammo of the current weapon, and only positive counts are decremented. A weapon
	 * that reaches 0, or was already 0, sends weapon back to startCell. Negative values such as -1
	 * (unlimited) are never changed and never trigger the reset.
	 */
	public final void useAmmo() {
		if (this.ammo[this.weapon] > 0) {
			this.ammo[this.weapon]--;
		}
		if (this.ammo[this.weapon] == 0) {
			resetWeapon();
		}
	}

	public final void resetWeapon() {
		this.weapon = GameContext.startCell;
	}
	
	/**
	 * True when no other team with units left is on the same side. Teams with no units left
	 * are not counted, this one included, and side must be 0 to 3 to index the tally.
	 */
	public final boolean isAloneOnSide() {
		int teamsPerSide[] = new int[4];
		for (int i = 0; i < GameContext.teamCount; i++) {
			if (GameContext.teams[i].aliveCount > 0) {
				teamsPerSide[GameContext.teams[i].side]++;
			}
		}
		if (teamsPerSide[this.side] > 1) {
			return false;
		}
		return true;
	}

	/**
	 * The first call selects activeIndex, clears isFirstSelection and returns if slot 0 is still
	 * alive. Otherwise it steps cyclically through slots 0 to 3, starting after the current one,
	 * and takes the first living unit. From activeIndex 1 with aliveMask 0b1010 it picks 3.
	 */
	public final void selectNextUnit() {
		if (this.isFirstSelection) {
			this.activeUnit = (Sprite2) this.units
					.elementAt(this.activeIndex);
			Sprite2 sprite = this.activeUnit;
			sprite.flags = sprite.flags | 0x4000;
			this.isFirstSelection = false;
			if ((this.aliveMask & (1 << 0)) == (1 << 0)) {
				return;
			}
		}

		int idx = this.activeIndex;
		int attempts = 0;
		boolean done = false;
		while (!done) {
			++idx;
			if (idx >= 4) {
				idx = 0;
			}
			if ((this.aliveMask & 1 << idx) == (1 << idx)) {
				this.activeIndex = idx;
				this.activeUnit = (Sprite2) this.units
						.elementAt(this.activeIndex);
				Sprite2 sprite = this.activeUnit;
				sprite.flags = sprite.flags | 0x4000;
				done = true;
			}
			// Eight steps cover the four slots twice; if no bit is set, the selection is left
			// unchanged.
			if (++attempts == 8) {
				done = true;
			}
		}
	}
	
	/**
	 * Clearing a slot that is already cleared changes nothing. selectNextUnit then skips this
	 * slot.
	 */
	public final void clearSlot(int idx) {
		if ((this.aliveMask & (1 << idx)) == (1 << idx)) {
			this.aliveMask &= ~(1 << idx);
		}
	}

	/**
	 * Recomputed from scratch each time; an empty units vector gives 0.
	 */
	public final void updateTotalHealth() {
		this.totalHealth = 0;
		for (int i = 0; i < this.units.size(); i++) {
			Sprite2 unit = (Sprite2) this.units.elementAt(i);
			this.totalHealth += unit.health;
		}
	}
}
