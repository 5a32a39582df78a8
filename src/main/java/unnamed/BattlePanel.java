/*
 * Drives one match of a turn-based team game on a scrolling map. paint is called every frame and
 * runs a numbered phase machine that draws the world and HUD, waits for bodies to settle, plays
 * out damage and hands turns from team to team. Single presses go through keyPressed and held keys
 * through keyHeld, and both change the phase. tick runs at the end of every paint and advances 100
 * ms timers: the turn and match clocks, messages, jump windows and crate drops. Before play,
 * loadStep is called repeatedly to build the map, teams and score table; almost all state is
 * static and shared with GameContext, SpriteWorld and Arena, and computer turns are planned by
 * runCpuTurn through simulated walks and shots, then carried out by updateCpu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game scene: turn flow, key handling, HUD drawing and the computer player.
 * Positions and velocities are fixed-point values with 12 fractional bits.
 */
public final class BattlePanel {
	/**
	 * Supplies screen size, per-frame time (lastTick), the screen state number and pause/resume;
	 * every on-screen layout value here is computed from screen.screenWidth and screenHeight.
	 */
	private GameScreen screen;
	/**
	 * Shared game services used throughout: text drawing, random numbers, sound, the arena that
	 * holds the map, particle effects and saving.
	 */
	private GameContext data;

	/**
	 * Wall-clock time of the last 100 ms tick; tick reloads it with the current time instead of
	 * adding 100, so a slow frame stretches the period rather than catching up.
	 */
	public long lastTickMillis;
	/**
	 * Milliseconds accumulated from screen.lastTick while an action plays out in phases 7, 8, 31
	 * and 32; zeroed by keyHeld phase 5 and updateCpu phase 29, so the 3000 ms and 5000 ms waits
	 * count from the action.
	 */
	public int  actionTimer;
	/**
	 * Key code currently held, read by keyHeld, moveCamera and fireProjectile; loadStep sets -99,
	 * which keyHeld treats as no key when leaving phase 16.
	 */
	public static int   pressedKey;
	private static Font font;
	/**
	 * Aim elevation in degrees relative to facing: -90..90 for most weapons, 0..90 for slot 4,
	 * -45..45 for slot 13, fixed 0 for slot 44 and unbounded for slot 24; getAimDirection turns it
	 * into an absolute direction.
	 */
	public static int   aimAngle;
	/**
	 * Latch so the charging sound loop starts once per charge; fireProjectile sets it and paint
	 * phase 7 clears it after the shot.
	 */
	private static byte chargeSoundPlayed = 0;
	/**
	 * Counts 100 ms ticks; on every tenth one the turn clock and match clock lose a second.
	 */
	private static int  tickCounter;
	/**
	 * Index into GameContext.teams of the team whose turn it is.
	 */
	public static int   currentPlayer;
	/**
	 * Unit the camera follows and that several phases act on; in phase 14 it is a cursor unit made
	 * with new Sprite2 and never added to physics, which paint positions and draws itself.
	 */
	public static Sprite2  focusUnit;
	/**
	 * Camera centre in map pixels; it follows focusUnit unless freeCamera is set, and then
	 * moveCamera steers it within 0..768 by 0..512.
	 */
	public static int   cameraX;
	public static int   cameraY;
	/**
	 * Camera centre of the previous frame, put back when focusUnit reports position (0, 0).
	 */
	public static int   prevCameraX;
	public static int   prevCameraY;
	/**
	 * Selected slot of the 7-by-7 weapon menu, 0..48; its row is cursorIndex / 7 and its column
	 * cursorIndex % 7.
	 */
	private static byte cursorIndex;
	/**
	 * While true the camera stays at cameraX/cameraY instead of following focusUnit and drawHud
	 * shows the camera icon; set by the free-camera key and moveCamera, cleared when an action
	 * starts or a turn changes.
	 */
	public static boolean freeCamera;
	/**
	 * Set by every explosion and by slot 26; while true moveCamera ignores keys and the free-camera
	 * key is refused. Only nextTurn, endChallengeTurn and loadStep clear it.
	 */
	public static boolean freeCameraBlocked;
	private static boolean hudDrawn;
	/**
	 * True until the first human turn starts; paint phase 1 uses it to start play instead of
	 * advancing to the next team, and loadStep uses it to decide whether to rotate the starting
	 * team.
	 */
	private static boolean firstTurn;
	/**
	 * Counts 100 ms ticks while idleWait is set; after 30 ticks, about three seconds, tick
	 * clears the wait, and phases 1, 8, 15 and 32 wait for that before moving on.
	 */
	public static int    idleCounter;
	public static boolean idleWait;
	/**
	 * Actions taken this turn: slot 26 allows a second shot while it is below 2, slot 45 allows
	 * placements while below 5, and chooseCpuWeapon plans a follow-up slot-26 shot when it is 1.
	 */
	public static byte    actionCount;
	/**
	 * Time step handed to data.particles.update, physics.updateSprites and the CPU's simulateWalk and
	 * simulateShot.
	 */
	public int   timeStep;
	/**
	 * Seconds left in the current turn, from getTurnSeconds; tick lowers it once every ten ticks
	 * in phases 2, 5, 8, 9 and 14.
	 */
	private static int     turnTimeLeft;
	/**
	 * Set when turnTimeLeft reaches 0; drawHud then forces phase 15 on every frame until nextTurn
	 * or endChallengeTurn clears it.
	 */
	private static boolean timeUp;
	/**
	 * Window after the first key-13 jump in which a second press jumps again; tick closes it
	 * on the seventh tick, about 0.7 s later.
	 */
	private static boolean secondJumpWindow;
	private static byte    secondJumpTicks;
	/**
	 * Set by a first key-12 press; a second press in the window jumps one way, otherwise tick
	 * jumps another way on the third tick.
	 */
	private static boolean jumpPending;
	private static byte    jumpPendingTicks;
	/**
	 * Shot power being charged, 0..400, and also the length of the aim trail drawn in phase 6;
	 * drawAimTrail zeroes it on every frame outside phase 6, so each charge starts from nothing.
	 */
	private static int     shotPower;
	/**
	 * Frame of the thinking-icon strip, raised by tick in phase 17 up to 3, at which point paint
	 * hands over to phase 18.
	 */
	public static int     thinkingFrame;
	/**
	 * Shows "--" in place of the turn clock while a human turn waits in phase 16 for its first
	 * held key.
	 */
	private static boolean showDash;
	/**
	 * Top-of-screen message, stored upper-cased, shown until overlayTimer runs out.
	 */
	private static String  overlayText;
	private static byte    overlayTimer;
	/**
	 * Side the slot-28 strike enters from: false spawns it at x -200 moving right, true at x 968
	 * moving left; keys 13 and 12 choose it in phase 14.
	 */
	public static boolean strikeFromRight;
	/**
	 * Map pixel marked with the target sprite while aimingAtTarget is set, and the point
	 * simulateShot pulls flag-0x40000 probes toward.
	 */
	public static int     targetX;
	public static int     targetY;
	public static boolean aimingAtTarget;
	/**
	 * Holds every unit in the world; replaced in loadStep stage 0, then stepped and drawn once per
	 * frame by drawWorld.
	 */
	public SpriteWorld physics;
	/**
	 * Current state of the turn flow; paint, keyPressed, keyHeld, updateCpu, drawWorld and drawHud
	 * all read and change it, and values 17 to 36 are used by the computer player's turns.
	 */
	public byte phase;
	/**
	 * How the round ended, read by drawRoundResult: 0 during play, 1 when no team has a living
	 * unit, 2 when one side remains or a training or challenge goal is met, 3 when a challenge
	 * fails or the mission or bonus player team is gone.
	 */
	public byte roundResult;
	/**
	 * Start time of the damage popup being shown, or 0 when none is; showDamage uses it to split
	 * each popup into start, display and finish steps.
	 */
	private long popupStart;
	/**
	 * Fuse in milliseconds for slot 14 and 15 shots, 1000..5000, stepped by cycleFuse and reset to
	 * 3000 at each turn start in paint.
	 */
	private static int     fuseMillis;
	/**
	 * Largest combined side health at match start; drawBar scales every score bar against it. Only
	 * the constructor lowers it, so a later match keeps a higher value from an earlier one.
	 */
	private static int     maxSideHealth;
	/**
	 * Milliseconds spent in slot 26's fire stage; each time it passes 1000 one shot leaves
	 * and it restarts at 0.
	 */
	private static int     fireDelayTimer;
	/**
	 * Start time and length in milliseconds of the screen shake set by shake(); a length of 0
	 * means no shake.
	 */
	private static long    shakeStartMillis;
	private static int     shakeDuration;
	/**
	 * Seconds left in a versus match; when it is 0 at the end of a turn, sudden death starts.
	 * Other modes have tick refill it every second.
	 */
	public static int       matchTimeLeft;
	/**
	 * Set once sudden death has been applied, so it happens only once per match.
	 */
	public static boolean timeOver;
	/**
	 * One row per side that had health at the start: [0] is the side's remaining health and [1]
	 * the side number; applyScoreDamage updates [0] and drawHud sorts the rows into bars.
	 */
	public int[][] scores;
	/**
	 * Weapon slots a weapon crate can hold; pickWeighted chooses among them by each slot's
	 * weaponInfo weight.
	 */
	private static final byte[] CRATE_WEAPONS = {7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
			26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
	/**
	 * Slots a tool crate can hold; 0 and 2 appear twice, so their weights count double in
	 * pickWeighted.
	 */
	private static final byte[] CRATE_TOOLS = {0, 1, 2, 3, 4, 2, 44, 0};

	/**
	 * Statics outlive any one scene, so the constructor resets those that must start fresh;
	 * Arena.stage 0 makes the next loadStep load from the beginning, and matchTimeLeft 1800 matches
	 * getMatchSeconds' 30-minute default.
	 */
	public BattlePanel(GameScreen screen, GameContext data) {
		this.screen = screen;
		this.data   = data;

		fuseMillis   = 3000;
		maxSideHealth      = 0;
		currentPlayer = 0;
		firstTurn     = true;
		popupStart        = 0;
		actionTimer   = 0;
		fireDelayTimer     = 0;
		Arena.stage   = 0;
		matchTimeLeft     = 1800;
		lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * Loads the bold small font that drawWorld sets on the Graphics every frame; it must run
	 * before the first paint.
	 */
	public static void loadFont() {
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Paint used while paused: the map behind a 14-pixel grid of tile sprites, then either the pause
	 * texts or, with GameScreen.quitPromptShown set, the quit question and its two soft-key labels.
	 */
	private void drawPause(Graphics g) {
		// Keeps the camera placed even though no world update runs while paused.
		centerCamera();
		if (!data.arena.coversScreen) {
			drawBackground(g);
		}
		if (!hudDrawn && data.arena.coversScreen) {
			data.arena.draw(g);
		}
		for (int x = 0; x < screen.screenWidth; x += 14) {
			for (int y = 0; y < screen.screenHeight; y += 14) {
				GameContext.tileSprite.paintFrame(g, 0, x, y);
			}
		}
		if (!GameScreen.quitPromptShown) {
			data.drawText(g, screen.screenWidth >> 1, screen.screenHeight >> 1, GameContext.texts[119], 16777215, true);
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[120]) - 5, screen.screenHeight - 14,
					GameContext.texts[120], 16777215, false);
			data.drawText(g, 4, screen.screenHeight - 14, GameContext.texts[8].toUpperCase(), 16777215, false);
		} else {
			data.drawText(g, screen.screenWidth >> 1, screen.screenHeight >> 1, GameContext.texts[124], 16777215, true);
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[5]) - 5, screen.screenHeight - 14,
					GameContext.texts[5], 16777215, false);
			data.drawText(g, 2, screen.screenHeight - 14, GameContext.texts[6], 16777215, false);
		}
	}

	/**
	 * Per-frame entry: draws the world and HUD for the current phase and moves the phase on when
	 * its wait ends. Any exception inside the frame is swallowed, and tick runs afterwards in
	 * every case, so timers keep running while paused or after a failed frame.
	 */
	public final void paint(Graphics g) {
		try {
			if (!GameScreen.paused) {
				switch (phase) {
				case 1:
					// A turn starts only once every body has settled and the idle wait has run
					// out; otherwise the wait is started, which gives the world about three
					// seconds to come to rest.
					if (physics.allSpritesReady() && !idleWait) {
						// The very first turn goes to the team loadStep chose; later ones go
						// through nextTurn, or endChallengeTurn in challenges.
						if (firstTurn) {
							firstTurn = false;
							if (GameContext.teams[currentPlayer].isCpu) {
								startCpuTurn();
							} else {
								showDash = true;
								phase = 16;
							}
						} else if (!GameContext.challengeMode) {
							nextTurn();
						} else {
							endChallengeTurn();
						}
						if (!GameContext.challengeMode) {
							showMessage(GameContext.teams[currentPlayer].name + " " + GameContext.texts[106], (byte) 3);
						}
						// Opens the menu on the team's current weapon if it has positive ammo; a
						// weapon with zero or negative (unlimited, shown as 99) ammo falls back to
						// GameContext.lastWeapon.
						cursorIndex = GameContext.teams[currentPlayer].ammo[GameContext.teams[currentPlayer].weapon] > 0
								? GameContext.teams[currentPlayer].weapon
								: GameContext.lastWeapon;
						aimAngle = 0;
						focusUnit = GameContext.teams[currentPlayer].activeUnit;
						// Every turn starts with the default 3-second fuse.
						fuseMillis = 3000;
					} else if (!idleWait) {
						idleCounter = 0;
						idleWait = true;
					}
					drawWorld(g);
					drawHud(g, 0);
					break;
				case 2:
					drawWorld(g);
					drawCrosshair(g);
					drawHud(g, 1);
					break;
				case 3:
					drawWorld(g);
					drawWeaponMenu(g);
					break;
				case 4:
				case 5:
				case 16:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 33:
				case 34:
				case 35:
				case 36:
					drawWorld(g);
					drawHud(g, 1);
					break;
				case 6:
					drawWorld(g);
					drawHud(g, 1);
					break;
				case 7:
					chargeSoundPlayed = 0;
					drawWorld(g);
					// Phase 7 waits while the shot flies: after 3000 ms, or at once while
					// GameContext.specialActive, it goes to phase 8 without drawing the HUD; before
					// that, flag 8 on the focused unit ends the wait early and starts the idle
					// wait.
					actionTimer = (int) (actionTimer + screen.lastTick);
					if (actionTimer <= 3000 && !GameContext.specialActive) {
						if ((focusUnit.flags & 8) == 8) {
							phase = 8;
							idleCounter = 0;
							idleWait = true;
						}
						drawHud(g, 1);
						break;
					}
					phase = 8;
					break;
				case 8:
					drawWorld(g);
					// Phase 8 acts once the idle wait is over: damage on the active unit sends
					// the turn to phase 15; otherwise each weapon decides whether the turn ends
					// now, after a timer, or returns for another action.
					if (!idleWait) {
						if (hasPendingDamage()) {
							// Slot 40 ends the turn here, because its timer branch below is
							// skipped while damage is pending.
							if (GameContext.teams[currentPlayer].weapon == 40) {
								GameContext.teams[currentPlayer].useAmmo();
							}
							phase = 15;
						} else {
							switch (GameContext.teams[currentPlayer].weapon) {
							// Slots 0 and 1 are ended by the key handlers, not here.
							case 0:
							case 1:
								break;
							case 6:
							case 7:
							case 8:
							case 9:
							case 15:
							case 17:
							case 18:
							case 19:
							case 21:
							case 39:
								// These weapons keep acting after the shot: the turn ends 3000 ms
								// after the action, or 5000 ms for slot 19.
								actionTimer = (int) (actionTimer + screen.lastTick);
								if (GameContext.teams[currentPlayer].weapon == 19) {
									if (actionTimer > 5000) {
										GameContext.teams[currentPlayer].useAmmo();
										phase = 15;
									}
									break;
								}
								if (actionTimer > 3000) {
									GameContext.teams[currentPlayer].useAmmo();
									phase = 15;
								}
								break;
							case 26:
								// Slot 26 fires twice: once every popup from the first shot has
								// played, the team aims again in phase 9; after the second shot
								// the turn ends.
								if (actionCount < 2) {
									if (showDamage(g)) {
										phase = 9;
										focusUnit = GameContext.teams[currentPlayer].activeUnit;
									}
									break;
								}
								GameContext.teams[currentPlayer].useAmmo();
								phase = 15;
								break;
							case 40:
								actionTimer = (int) (actionTimer + screen.lastTick);
								if (actionTimer > 3000) {
									GameContext.teams[currentPlayer].useAmmo();
									phase = 15;
								}
								break;
							case 45:
								// Slot 45 allows up to five placements; each round waits for
								// popups, then opens a new type-5 placement cursor at the active
								// unit.
								if (actionCount < 5) {
									if (showDamage(g)) {
										phase = 14;
										focusUnit = new Sprite2(screen, data, 5,
												GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
												GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12, 0,
												(byte) 0);
									}
									break;
								}
								GameContext.teams[currentPlayer].useAmmo();
								GameContext.teams[currentPlayer].resetWeapon();
								phase = 15;
								break;
							default:
								GameContext.teams[currentPlayer].useAmmo();
								phase = 15;
								break;
							}
						}
						// Slots 2 and 43 are cleared whatever happened above, so they are used
						// once per selection.
						switch (GameContext.teams[currentPlayer].weapon) {
						case 2:
						case 43:
							GameContext.teams[currentPlayer].resetWeapon();
							break;
						default:
							break;
						}
						// checkRoundEnd also removes dead units; a finished round overrides
						// whatever phase was set above.
						if (checkRoundEnd()) {
							phase = 10;
						}
					}
					drawHud(g, 1);
					break;
				case 9:
					drawWorld(g);
					drawCrosshair(g);
					drawHud(g, 1);
					break;
				case 10: {
					// The demo edition goes to screen state 14 instead of showing a result.
					if (GameScreen.appMode.equals("demo")) {
						screen.state = 14;
						break;
					}
					switch (roundResult) {
					case 1:
						phase = 11;
						break;
					case 2:
						// On a decided round every living unit is stopped, and currentPlayer and
						// the camera end on the last living unit found. In versus all get state 99
						// and flag 1; in training and missions other teams get it only once team 0
						// has no units, and team 0 only outside missions.
						for (int team = 0; team < GameContext.teamCount; team++) {
							for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
								if ((GameContext.teams[team].aliveMask & 1 << member) == 1 << member) {
									Sprite2 unit;
									focusUnit = unit = (Sprite2) GameContext.teams[team].units.elementAt(member);
									unit.body.velocity.x = 0;
									if (!GameContext.trainingMode && !GameContext.missionMode
											|| team >= 1 && GameContext.teams[0].aliveCount <= 0
											|| team == 0 && !GameContext.missionMode) {
										unit.setState(99);
										unit.flags |= 1;
									}
									if (currentPlayer != team) {
										currentPlayer = team;
										GameContext.teams[team].activeUnit = (Sprite2) GameContext.teams[team].units
												.elementAt(member);
									}
								}
							}
						}
						phase = 11;
						break;
					case 3:
						phase = 11;
						break;
					default:
						break;
					}
					drawWorld(g);
					// Keeps the camera fixed for the result screen.
					freeCamera = true;
					break;
				}
				case 11:
					drawWorld(g);
					drawRoundResult(g);
					break;
				case 14:
					drawWorld(g);
					// The cursor unit is not in physics, so its screen position is worked out here
					// from its map position minus the camera scroll before it is updated and
					// drawn.
					focusUnit.screenX = (focusUnit.body.position.x >> 12) - focusUnit.anchorX - Arena.cameraX();
					focusUnit.screenY = (focusUnit.body.position.y >> 12) - focusUnit.anchorY - Arena.cameraY();
					focusUnit.update(null);
					focusUnit.draw(g, screen.screenWidth, screen.screenHeight);
					drawHud(g, 1);
					break;
				case 15:
					drawWorld(g);
					drawHud(g, 0);
					// Phase 15 waits for the world to settle, plays every damage popup through
					// showDamage, and only then returns to phase 1 for the next turn; while bodies
					// still move the free camera can be steered.
					if (physics.allSpritesReady()) {
						if (showDamage(g)) {
							// The demo ends once matchTimeLeft has counted down to 1680 seconds or
							// less.
							if (GameScreen.appMode.equals("demo") && matchTimeLeft <= 1680) {
								screen.state = 14;
							} else if (!timeOver) {
								// With the match clock run out, each living unit above 1 health
								// gets damage leaving it at 1; health 75, for example, gets damage
								// -74. Phase stays 15, so following frames play those popups, and
								// with timeOver set they then wait for the camera to go idle
								// before phase 1.
								if (matchTimeLeft <= 0) {
									timeOver = true;
									// Sudden death: every unit drops to one health point.
									for (int team = 0; team < GameContext.teamCount; team++) {
										for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
											Sprite2 unit;
											if ((GameContext.teams[team].aliveMask & 1 << member) == 1 << member
													&& (unit = (Sprite2) GameContext.teams[team].units
															.elementAt(member)).health > 1) {
												unit.healthChange = -(unit.health - 1);
											}
										}
									}
									if (GameContext.soundEnabled) {
										data.soundManager.onEvent(12);
									}
									showMessage(GameContext.texts[107], (byte) 5);
								} else {
									aimingAtTarget = false;
									phase = 1;
								}
							} else if (data.arena.isIdle()) {
								aimingAtTarget = false;
								phase = 1;
							}
						}
						break;
					}
					moveCamera();
					if (!idleWait) {
						idleCounter = 0;
						idleWait = true;
					}
					break;
				case 17:
					drawWorld(g);
					drawHud(g, 0);
					// tick raises thinkingFrame every 100 ms in phase 17, so the thinking icon
					// animates for about 0.3 s before the CPU plans.
					if (thinkingFrame == 3) {
						beginCpuThinking();
					}
					break;
				case 18:
					// The CPU plans inside the frame, before the world is drawn.
					runCpuTurn();
					drawWorld(g);
					drawHud(g, 0);
					break;
				case 31:
					drawWorld(g);
					// Phase 31 is the CPU's counterpart of phase 7: it waits up to 3000 ms, or
					// until the focused unit gets flag 8, before phase 32.
					actionTimer = (int) (actionTimer + screen.lastTick);
					if (actionTimer > 3000) {
						phase = 32;
						break;
					}
					if ((focusUnit.flags & 8) == 8) {
						phase = 32;
						idleCounter = 0;
						idleWait = true;
					}
					drawHud(g, 1);
					break;
				case 32:
					// Phase 32 mirrors phase 8 for the CPU; after 3000 ms the camera returns to
					// the active unit.
					actionTimer = (int) (actionTimer + screen.lastTick);
					if (actionTimer > 3000) {
						focusUnit = GameContext.teams[currentPlayer].activeUnit;
					}
					drawWorld(g);
					if (!idleWait) {
						if (!hasPendingDamage()) {
							switch (GameContext.teams[currentPlayer].weapon) {
							case 26:
								// After the first slot-26 shot the CPU goes to phase 33, which
								// updateCpu turns into a fresh CPU turn that plans the second
								// shot.
								if (actionCount < 2) {
									phase = 33;
									break;
								}
								GameContext.teams[currentPlayer].useAmmo();
								phase = 15;
								break;
							default:
								GameContext.teams[currentPlayer].useAmmo();
								phase = 15;
								break;
							}
						} else {
							phase = 15;
						}
						switch (GameContext.teams[currentPlayer].weapon) {
						case 2:
						case 43:
						case 45:
							GameContext.teams[currentPlayer].resetWeapon();
							break;
						default:
							break;
						}
						if (checkRoundEnd()) {
							phase = 10;
						}
					}
					drawHud(g, 1);
					break;
				default:
					break;
				}
				// The charge trail is drawn over everything else; drawAimTrail also zeroes the
				// charge outside phase 6.
				drawAimTrail(g);
			} else {
				drawPause(g);
			}
		} catch (Exception e) {
			// a frame that fails to draw is skipped
		}
		tick();
	}

	/**
	 * Draws the charging trail in phase 6 as dots every 8 units of shotPower along the aim,
	 * coloured by GameContext.blendColor between the two RGB triples. Each dot sits r/5 pixels out
	 * with diameter r/20, so at r = 399 the outermost dot is about 79 pixels from the unit and 19
	 * pixels wide.
	 */
	private void drawAimTrail(Graphics g) {
		if (phase == 6) {
			int[] from = {170, 0, 0};
			int[] to = {232, 191, 90};
			// Direction in degrees divided by 180 in fixed point, then multiplied by
			// GameContext.PI; drawCrosshair and offsetAlongAim use the same conversion before
			// FixedMath.cos and sin.
			int angle = FixedMath.multiply((getAimDirection() << 12) / 360 * 2, GameContext.PI);
			// Trail origin is 10 pixels right and 16 down from the unit's screen corner, in 12-bit
			// fixed point; + binds tighter than <<.
			int originX = GameContext.teams[currentPlayer].activeUnit.screenX + 10 << 12;
			int originY = GameContext.teams[currentPlayer].activeUnit.screenY + 16 << 12;
			for (int r = shotPower - 1; r > 0; r -= 8) {
				int[] color = GameContext.blendColor(from, to, 400, r);
				g.setColor(color[0], color[1], color[2]);
				int length = FixedMath.divide(r << 12, 20480);
				int dx = FixedMath.multiply(length, FixedMath.cos(angle));
				// Screen y grows downward, so the sine is negated to draw upward for positive
				// angles.
				int dy = FixedMath.multiply(length, -FixedMath.sin(angle));
				g.fillArc((dx + originX >> 12) - r / 40, (dy + originY >> 12) - r / 40, r / 20, r / 20, 0, 360);
			}
			return;
		}
		shotPower = 0;
	}

	private void drawBackground(Graphics g) {
		g.setColor(3687009);
		g.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
	}

	/**
	 * overlayTimer counts 100 ms ticks, so 3 seconds gives 30 ticks; it is a byte, so more than 12
	 * seconds would wrap.
	 */
	public static void showMessage(String text, byte seconds) {
		overlayText = text.toUpperCase();
		overlayTimer = (byte) (seconds * 10);
	}

	/**
	 * Draws the HUD over the world: thinking icon, free-camera icon, current weapon icon while
	 * targeting, messages, the turn clock in mode 1 only, wind meter and, in phase 16, score bars.
	 * It also forces phase 15 while timeUp is set.
	 */
	private void drawHud(Graphics g, int mode) {
		if (phase == 17 || phase == 18) {
			// The thinking strip is one image of 24-pixel frames; clipping to one frame and
			// shifting the image left by thinkingFrame * 24 shows frame thinkingFrame.
			g.setClip(focusUnit.screenX + 10, focusUnit.screenY - 16, 24, 25);
			g.drawImage(GameContext.thinkingImage, focusUnit.screenX + 10 - thinkingFrame * 24, focusUnit.screenY - 16, 0);
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
		}
		if (freeCamera) {
			g.drawImage(GameContext.cameraIcon, 2, screen.screenHeight - 41, Graphics.TOP | Graphics.LEFT);
		}
		switch (phase) {
		case 2:
		case 9:
		case 14:
			g.setClip(screen.screenWidth - 18, screen.screenHeight - 41, 16, 16);
			// weaponIcons holds 7 icons per row at a 15-pixel pitch; shifting it by column and row
			// under a 16x16 clip shows one icon. Slot 10 is column 3 and row 1, so the image moves
			// 45 pixels left and 15 up.
			g.drawImage(GameContext.weaponIcons,
					screen.screenWidth - 20 - 15 * (GameContext.teams[currentPlayer].weapon
							- GameContext.teams[currentPlayer].weapon / 7 * 7),
					screen.screenHeight - 43 - 15 * (GameContext.teams[currentPlayer].weapon / 7), 0);
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			break;
		default:
			break;
		}
		if (overlayText != null) {
			data.drawText(g, screen.screenWidth >> 1, 4, overlayText, 16777215, true);
		}
		if (GameContext.centerText != null) {
			data.drawText(g, screen.screenWidth >> 1, screen.screenHeight >> 1, GameContext.centerText, 16777215, true);
		}
		if (mode == 1) {
			if (showDash) {
				data.drawText(g, 3, screen.screenHeight - 13, "--", 16777215, false);
			} else {
				data.drawText(g, 3, screen.screenHeight - 13, "" + turnTimeLeft, 16777215, false);
			}
		}
		drawWindMeter(g, screen.screenWidth - 44, screen.screenHeight - 14, 40, 10);
		// Only sides with positive remaining health get a bar.
		int count = 0;
		for (int i = 0; i < scores.length; i++) {
			if (scores[i][0] > 0) {
				count++;
			}
		}
		int[][] sorted = new int[count][2];
		int[][] pending = new int[count][2];
		int n = 0;
		for (int i = 0; i < scores.length; i++) {
			if (scores[i][0] > 0) {
				pending[n][0] = scores[i][0];
				pending[n][1] = scores[i][1];
				n++;
			}
		}
		// Each pending entry is swapped into any sorted slot holding a smaller value, carrying the
		// displaced entry on, and the scan restarts after a swap; bars are then drawn from the
		// last sorted entry upward, 11 pixels per row.
		int[] swap = new int[2];
		for (int i = 0; i < pending.length; i++) {
			for (int k = 0; k < pending.length; k++) {
				if (pending[i][0] > sorted[k][0]) {
					swap[0] = sorted[k][0];
					swap[1] = sorted[k][1];
					sorted[k][0] = pending[i][0];
					sorted[k][1] = pending[i][1];
					pending[i][0] = swap[0];
					pending[i][1] = swap[1];
					k = 0;
				}
			}
		}
		int row = 1;
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (phase == 16) {
				drawBar(g, (screen.screenWidth >> 1) - 25, screen.screenHeight - 17 - 11 * row, 50,
						GameContext.teamColors[sorted[i][1]], sorted[i][0], maxSideHealth);
			}
			row++;
		}
		// Runs on every HUD frame, so once the turn clock reaches zero any phase that draws the
		// HUD is pulled into phase 15.
		if (timeUp) {
			phase = 15;
		}
	}

	/**
	 * Wind meter: SpriteWorld.wind.x in whole pixels, -280..280 as nextTurn sets it, scaled to the
	 * box width with 8 fractional bits, half of it drawn from the centre line. With w = 40 and wind
	 * 140: (40 << 8) / 280 = 36, and 36 * 140 >> 8 = 19, so a 9-pixel bar right of centre.
	 */
	private void drawWindMeter(Graphics g, int x, int y, int w, int h) {
		g.setColor(16777215);
		GameContext.drawRect(g, x, y, w, h);
		g.setColor(0);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(1025023);
		int wind = SpriteWorld.wind.x >> 12;
		int length = (w << 8) / 280 * wind >> 8;
		// For negative wind the length is made positive and the bar ends at the centre line,
		// reaching left.
		if (wind < 0) {
			length = -length;
			g.fillRect(x + (w >> 1) - (length >> 1), y + 1, length >> 1, h - 1);
		}
		if (wind > 0) {
			g.fillRect(x + (w >> 1), y + 1, length >> 1, h - 1);
		}
		g.setColor(16777215);
		g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), y + h - 1);
	}

	/**
	 * Score bar: fill is w * value / max with 16 fractional bits, inside a white outer and a black
	 * inner frame. With w = 50, max = 300 and value 150: (50 << 16) / 300 = 10922, and 10922 * 150
	 * >> 16 = 24 pixels.
	 */
	private void drawBar(Graphics g, int x, int y, int w, int color, int value, int max) {
		int fill = (w << 16) / max * value >> 16;
		g.setColor(color);
		g.fillRect(x + 2, y + 2, fill + 2, 7);
		g.setColor(16777215);
		GameContext.drawRect(g, x, y, w + 4, 10);
		g.setColor(0);
		GameContext.drawRect(g, x + 1, y + 1, w + 2, 8);
	}

	/**
	 * True while the current team's active unit has damage waiting to be shown; callers then cut
	 * the action short and go to a damage phase.
	 */
	private boolean hasPendingDamage() {
		if (GameContext.teams[currentPlayer].activeUnit.healthChange != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether the round is over and sets roundResult, and as a side effect removes units that
	 * died or left. It may also set phase itself, to 10 or 15, while returning false, so callers
	 * leave the phase alone on false.
	 */
	private boolean checkRoundEnd() {
		// Challenge: a run fails (result -2, roundResult 3) when fewer than 5 targets were hit with a
		// stored result other than -1, when the clock ran out, or when the active unit has flag
		// 0x800, 0x1000 or 8 or under 100 health. Otherwise a result other than -1 means success
		// with roundResult 2, and -1 keeps the run going.
		if (GameContext.challengeMode) {
			if (GameContext.goalReached == 1) {
				GameContext.playerTimes[GameContext.challengePlayer] = turnTimeLeft;
			}
			if (GameContext.targetsHit < 5 && GameContext.playerTimes[GameContext.challengePlayer] != -1) {
				GameContext.playerTimes[GameContext.challengePlayer] = -2;
				phase = 10;
				roundResult = 3;
				return false;
			}
			if ((GameContext.teams[currentPlayer].activeUnit.flags & 0x800) != 2048
					&& (GameContext.teams[currentPlayer].activeUnit.flags & 0x1000) != 4096
					&& (GameContext.teams[currentPlayer].activeUnit.flags & 8) != 8
					&& GameContext.teams[currentPlayer].activeUnit.health >= 100) {
				if (turnTimeLeft <= 0) {
					GameContext.playerTimes[GameContext.challengePlayer] = -2;
					phase = 10;
					roundResult = 3;
					return false;
				}
				if (GameContext.playerTimes[GameContext.challengePlayer] != -1) {
					phase = 10;
					roundResult = 2;
					return true;
				}
				return false;
			}
			GameContext.playerTimes[GameContext.challengePlayer] = -2;
			phase = 10;
			roundResult = 3;
			return false;
		}
		// Training levels 1 and 2 end with roundResult 2 as soon as team 0 holds ammo in slot 48.
		if (GameContext.trainingMode && GameContext.trainingLevel - 1 < 2 && GameContext.teams[0].ammo[48] > 0) {
			roundResult = 2;
			return true;
		}
		// The elimination check runs outside bonus and mission rounds, and within them while team
		// 0 still has units; otherwise the player's team is gone and roundResult 3 is returned.
		if (!GameContext.bonusMode && !GameContext.missionMode || GameContext.teams[0].aliveCount >= 1) {
			int aliveTeams = 0;
			boolean oneSide = true;
			int side = -1;
			for (int team = 0; team < GameContext.teamCount; team++) {
				int removed = 0;
				for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
					Sprite2 unit;
					// A unit is gone when it has flag 0x800 or 8 or no health left; flag 0x1000
					// marks it as already removed, so each unit is removed and counted only once.
					if ((((unit = (Sprite2) GameContext.teams[team].units.elementAt(member)).flags & 0x800) == 2048
							|| (unit.flags & 8) == 8 || unit.health <= 0) && (unit.flags & 0x1000) != 4096) {
						unit.flags |= 0x1000;
						GameContext.teams[team].clearSlot(member);
						removed++;
						// Losing the acting unit stops the check at once; phase 15 lets its death
						// play out, and later teams are checked on a later call.
						if (currentPlayer == team && GameContext.teams[currentPlayer].activeIndex == member) {
							GameContext.teams[team].aliveCount -= removed;
							phase = 15;
							return false;
						}
					}
				}
				GameContext.teams[team].aliveCount -= removed;
			}
			// Counts teams with any living member, one per team thanks to the break, and clears
			// oneSide as soon as two of them differ in side.
			for (int team = 0; team < GameContext.teamCount; team++) {
				for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
					if ((GameContext.teams[team].aliveMask & 1 << member) == 1 << member) {
						aliveTeams++;
						if (side == -1) {
							side = GameContext.teams[team].side;
						}
						if (GameContext.teams[team].side != side) {
							oneSide = false;
						}
						break;
					}
				}
			}
			if (oneSide && aliveTeams != 0) {
				roundResult = 2;
				return true;
			}
			if (aliveTeams == 1) {
				roundResult = 2;
				return true;
			}
			if (aliveTeams == 0) {
				roundResult = 1;
				return true;
			}
			return false;
		}
		roundResult = 3;
		return true;
	}

	/**
	 * Draws one world frame in fixed order: background, camera placement, effects and map, then
	 * physics is stepped, cleaned and drawn, then the target marker. Drawing advances the
	 * simulation too, so paint must call it exactly once per frame. In action phases it then
	 * checks for damage or a round end and jumps to phase 8, or 32 in CPU phases, with the idle
	 * wait.
	 */
	private void drawWorld(Graphics g) {
		if (!data.arena.coversScreen) {
			drawBackground(g);
		}
		centerCamera();
		// Scroll is read before physics moves things; the target marker uses these values while
		// physics.paintSprites reads them afresh.
		int scrollX = Arena.cameraX();
		int scrollY = Arena.cameraY();
		data.particles.update(timeStep);
		if (!hudDrawn && data.arena.coversScreen) {
			data.arena.draw(g);
		}
		data.particles.draw(g);
		physics.updateSprites(timeStep);
		physics.resolveCollisions();
		physics.paintSprites(g, Arena.cameraX(), Arena.cameraY());
		if (aimingAtTarget) {
			GameContext.targetSprite.paintFrame(g, 0, targetX - (GameContext.targetSprite.frameWidth >> 1) - scrollX,
					targetY - (GameContext.targetSprite.frameHeight >> 1) - scrollY);
		}
		switch (phase) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 14:
			// checkRoundEnd runs only when no damage is pending, but then on every frame, so dead
			// units are removed as soon as they appear.
			if (!hasPendingDamage() && !checkRoundEnd()) {
				break;
			}
			phase = 8;
			idleCounter = 0;
			idleWait = true;
			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 33:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				break;
			}
			phase = 32;
			idleCounter = 0;
			idleWait = true;
			break;
		default:
			break;
		}
		g.setFont(font);
		if (GameContext.centerText != null) {
			data.drawText(g, screen.screenWidth >> 1, screen.screenHeight >> 1, GameContext.centerText, 16777215, true);
		}
	}

	/** Moves the camera onto the focused unit, or the free camera point, with screen shake. */
	private void centerCamera() {
		// Nothing to follow before loadStep has chosen a unit.
		if (focusUnit == null) {
			return;
		}
		if (freeCamera) {
			data.arena.centerOn(cameraX, cameraY);
		} else {
			prevCameraX = cameraX;
			prevCameraY = cameraY;
			cameraX = focusUnit.body.position.x >> 12;
			cameraY = focusUnit.body.position.y >> 12;
			// A focus unit at map position (0, 0) is taken as not yet placed, so the previous
			// centre is kept.
			if (cameraX == 0 && cameraY == 0) {
				cameraX = prevCameraX;
				cameraY = prevCameraY;
			}
		}
		if (shakeDuration != 0) {
			// Shake moves the centre 2 to 8 pixels either way on each axis every frame; in follow
			// mode the next frame recomputes the centre from the unit, so the jitter does not pile
			// up.
			if (System.currentTimeMillis() - shakeStartMillis < shakeDuration) {
				cameraX = data.randomInt(0, 1) == 1 ? cameraX + data.randomInt(2, 8) : cameraX - data.randomInt(2, 8);
				if (data.randomInt(0, 1) == 1) {
					cameraY += data.randomInt(2, 8);
				} else {
					cameraY -= data.randomInt(2, 8);
				}
			} else {
				shakeDuration = 0;
			}
		}
		data.arena.centerOn(cameraX, cameraY);
	}

	/**
	 * Result screen after phase 10: win or loss text per mode, with the level's completion bit set
	 * and saved on the first win. A failed save is ignored so the result is still drawn.
	 */
	private void drawRoundResult(Graphics g) {
		if (GameContext.trainingMode) {
			if ((GameContext.teams[0].aliveMask & 1) == 1) {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[109], 16776960, true);
				// trainingUnlocks holds one bit per level, so level 3 sets the value 8; testing the
				// bit first means save runs only on the first win, not on every frame.
				if ((GameContext.trainingUnlocks & 1 << GameContext.trainingLevel) != 1 << GameContext.trainingLevel) {
					GameContext.trainingUnlocks |= 1 << GameContext.trainingLevel;
					try {
						data.saveState();
					} catch (Exception e) {
					}
				}
			} else {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[110], 16711680, true);
			}
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[112]) - 5, screen.screenHeight - 14,
					GameContext.texts[112], 16777215, false);
			return;
		}
		if (GameContext.missionMode) {
			// A mission win needs team 0 to have units left and goalReached to be 1.
			if (GameContext.teams[0].aliveCount > 0 && GameContext.goalReached == 1) {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[109], 16776960, true);
				if ((GameContext.missionUnlocks & 1 << GameContext.missionLevel) != 1 << GameContext.missionLevel) {
					GameContext.missionUnlocks |= 1 << GameContext.missionLevel;
					try {
						data.saveState();
					} catch (Exception e) {
					}
				}
			} else {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[110], 16711680, true);
			}
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[112]) - 5, screen.screenHeight - 14,
					GameContext.texts[112], 16777215, false);
			return;
		}
		if (GameContext.bonusMode) {
			if (GameContext.teams[0].aliveCount > 0) {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[109], 16776960, true);
				if ((GameContext.bonusUnlocks & 1 << GameContext.bonusLevel) != 1 << GameContext.bonusLevel) {
					GameContext.bonusUnlocks |= 1 << GameContext.bonusLevel;
					try {
						data.saveState();
					} catch (Exception e) {
					}
				}
			} else {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[110], 16711680, true);
			}
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[112]) - 5, screen.screenHeight - 14,
					GameContext.texts[112], 16777215, false);
		} else if (GameContext.challengeMode) {
			// Negative challenge results, such as -2 from a failed run, count as a loss.
			if (GameContext.playerTimes[GameContext.challengePlayer] < 0) {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[110], 16711680, true);
			} else {
				data.drawText(g, 0, screen.screenHeight - 16, GameContext.texts[109], 16776960, true);
			}
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[112]) - 5, screen.screenHeight - 14,
					GameContext.texts[112], 16777215, false);
		} else {
			// Versus: roundResult 1 means no team has a living unit and adds a line; the two soft-key
			// labels match the keys phase 11 accepts.
			if (roundResult == 1) {
				data.drawText(g, 0, screen.screenHeight - 36, GameContext.texts[70], 16777215, true);
			}
			data.drawText(g, 0, screen.screenHeight - 20, GameContext.texts[111], 16777215, true);
			data.drawText(g, 2, screen.screenHeight - 12, GameContext.texts[6], 16777215, false);
			data.drawText(g, screen.screenWidth - GameContext.textFont.measureText(GameContext.texts[5]) - 5, screen.screenHeight - 12,
					GameContext.texts[5], 16777215, false);
		}
	}

	/**
	 * Draws the 7-by-7 weapon menu over the world. Each frame it first zeroes ammo for slots 28-34
	 * when extra weapons are off, slot 1 on map theme 3, and slots 43 and 45 always, so those read
	 * as empty while the menu shows.
	 */
	private void drawWeaponMenu(Graphics g) {
		if (GameContext.challengeMode) {
			GameContext.jetpackUsed = false;
		}
		if (!GameContext.extraWeapons) {
			GameContext.teams[currentPlayer].ammo[28] = 0;
			GameContext.teams[currentPlayer].ammo[29] = 0;
			GameContext.teams[currentPlayer].ammo[30] = 0;
			GameContext.teams[currentPlayer].ammo[31] = 0;
			GameContext.teams[currentPlayer].ammo[32] = 0;
			GameContext.teams[currentPlayer].ammo[33] = 0;
			GameContext.teams[currentPlayer].ammo[34] = 0;
		}
		if (data.arena.theme == 3) {
			GameContext.teams[currentPlayer].ammo[1] = 0;
		}
		GameContext.teams[currentPlayer].ammo[43] = 0;
		GameContext.teams[currentPlayer].ammo[45] = 0;
		g.drawImage(GameContext.weaponIcons, 9, 15, 0);
		g.setColor(0);
		for (int i = 0; i < 49; i++) {
			if (GameContext.teams[currentPlayer].ammo[i] == 0) {
				// Empty slots are blacked out; a cell's corner is 12 + 15 * column, 18 + 15 * row,
				// so slot 10 sits at (57, 33).
				g.fillRect(12 + (i - 7 * (i / 7)) * 15, 18 + i / 7 * 15, 14, 14);
			} else {
				// A slot whose weaponInfo unlock round is not reached yet is shaded, with
				// turnCount / teamCount counting full rounds; training and challenges have no such
				// lock.
				if (GameContext.turnCount / GameContext.teamCount < GameContext.weaponInfo[GameContext.weaponSlot(i)][1]
						&& !GameContext.trainingMode && !GameContext.challengeMode) {
					GameContext.tileSprite.paintFrame(g, 0, 12 + (i - 7 * (i / 7)) * 15, 18 + i / 7 * 15);
				}
				if (i == 0 && GameContext.jetpackUsed) {
					GameContext.tileSprite.paintFrame(g, 0, 12 + (i - 7 * (i / 7)) * 15, 18 + i / 7 * 15);
				}
			}
		}
		// Odd or even millisecond time picks the cursor colour, so it flickers between yellow and
		// white from frame to frame.
		if (System.currentTimeMillis() % 2L == 1L) {
			g.setColor(16776960);
		} else {
			g.setColor(16777215);
		}
		g.drawRect(11 + (cursorIndex - 7 * (cursorIndex / 7)) * 15, 17 + cursorIndex / 7 * 15, 15, 15);
		if (GameContext.teams[currentPlayer].ammo[cursorIndex] != 0) {
			GameContext.textFont.drawText(g, GameContext.itemNames[cursorIndex],
					119 - GameContext.smallFont.measureText(GameContext.itemNames[cursorIndex]) - 2, 127);
			// Negative ammo is shown as 99.
			if (GameContext.teams[currentPlayer].ammo[cursorIndex] < 0) {
				GameContext.textFont.drawText(g, "99", 11, 127);
			} else {
				GameContext.textFont.drawText(g, "" + GameContext.teams[currentPlayer].ammo[cursorIndex], 11, 127);
			}
		}
		if (!GameContext.challengeMode && !GameContext.bonusMode && !GameContext.missionMode && !GameContext.trainingMode
				&& matchTimeLeft > 0) {
			// Match clock as minutes:seconds with a leading zero; 125 seconds gives 2:05.
			byte minutes = (byte) (matchTimeLeft / 60);
			byte seconds = (byte) (matchTimeLeft - minutes * 60);
			String label = GameContext.texts[26].toUpperCase() + " ";
			String clock;
			if (seconds < 10) {
				clock = label + minutes + ":0" + seconds;
			} else {
				clock = label + minutes + ":" + seconds;
			}
			data.drawText(g, 1, 3, clock, 16777215, false);
		}
	}

	/**
	 * Loads a match in steps; the caller repeats it until it returns true. Stage 0 clears the old
	 * world and starts the map, stages below 89 run the map loaders, and stage 89 builds teams,
	 * scores and the first turn once, moving Arena.stage to 100; the result then waits for
	 * LoadingPanel.progress to reach 100. Nothing here raises Arena.stage below 89, so that progress
	 * comes from the loader calls.
	 */
	public final boolean loadStep() {
		if (Arena.stage == 0) {
			freeCameraBlocked = false;
			if (physics != null) {
				int count = physics.sprites.size;
				for (int i = 0; i < count; i++) {
					physics.sprites.remove(i);
				}
			}
			physics = new SpriteWorld(screen, data);
			if (data.particles != null) {
				data.particles.clear();
			}
			GameContext.lowGravityUsed = false;
			GameContext.specialActive = false;
			// Versus maps are generated from GameContext.mapIndex, with 1 or 0 passed for extra
			// weapons on or off; the other modes load a fixed map.
			if (GameContext.extraWeapons) {
				if (GameContext.trainingMode || GameContext.missionMode || GameContext.challengeMode) {
					data.arena.loadMap();
				} else {
					data.arena.generate((byte) GameContext.mapIndex, 1);
				}
			} else if (GameContext.trainingMode || GameContext.missionMode || GameContext.challengeMode) {
				data.arena.loadMap();
			} else {
				data.arena.generate((byte) GameContext.mapIndex, 0);
			}
		}
		if (Arena.stage < 89) {
			if (data.arena.loadMode == 0) {
				if (GameContext.trainingMode) {
					data.arena.loadTraining();
				} else if (!GameContext.missionMode && !GameContext.challengeMode) {
					data.arena.loadRandom();
				} else {
					Arena.loadFixed();
				}
			} else if (data.arena.loadMode == 1) {
				if (GameContext.trainingMode) {
					data.arena.loadTraining();
				} else if (!GameContext.missionMode && !GameContext.challengeMode) {
					data.arena.loadCustom();
				} else {
					Arena.loadFixed();
				}
			}
			return false;
		}
		if (Arena.stage == 89) {
			Arena.stage = 100;
			GameContext.teamCount = 0;
			// Only the four slots whose rowTypes value is below 9 become teams, packed into
			// GameContext.teams from index 0, so teamCount ends between 0 and 4.
			for (int i = 0; i < 4; i++) {
				if (GameContext.rowTypes[i] < 9) {
					GameContext.teams[GameContext.teamCount] = new LevelLayout(screen, data, data.arena, GameContext.rowTypes[i],
							GameContext.rowColors[i], GameContext.rowCounts[i]);
					GameContext.teamCount++;
				}
			}
			if (GameContext.missionMode) {
				GameContext.setupMission((byte) (GameContext.missionLevel - 1));
			}
			if (GameContext.challengeMode) {
				GameContext.setupChallenge((byte) (GameContext.challengeStage - 1));
			}
			if (GameContext.missionMode) {
				GameContext.teams[0].ammo[17]++;
				GameContext.teams[0].ammo[18]++;
			}
			if (GameContext.rowColors[0] == GameContext.rowColors[1]) {
				for (int i = 0, team = 0; i < 4; i++) {
					if (GameContext.rowTypes[i] < 9) {
						GameContext.teams[team++].hasPlayed = false;
					}
				}
			}
			for (int i = 0; i < GameContext.teamCount; i++) {
				GameContext.teams[i].canPlayAgain = GameContext.teams[i].isAloneOnSide();
			}
			// Adds every unit to physics with its member and team indices and sums health per team
			// and per side.
			int[] sideHealth = new int[4];
			for (int team = 0; team < GameContext.teamCount; team++) {
				int total = 0;
				for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
					Sprite2 unit = (Sprite2) GameContext.teams[team].units.elementAt(member);
					physics.addSprite(unit);
					unit.unitIndex = member;
					unit.ownerIndex = team;
					total += unit.health;
				}
				GameContext.teams[team].totalHealth = total;
				sideHealth[GameContext.teams[team].side] += total;
			}
			// One score row per side with health: side totals 400 and 300 give scores {{400, 0},
			// {300, 1}}, and maxSideHealth becomes 400 unless an earlier match left it higher.
			int sides = 0;
			for (int side = 0; side < 4; side++) {
				int health;
				if ((health = sideHealth[side]) != 0) {
					sides++;
				}
				if (health > maxSideHealth) {
					maxSideHealth = health;
				}
			}
			scores = new int[sides][2];
			int n = 0;
			for (int side = 0; side < 4; side++) {
				if (sideHealth[side] != 0) {
					scores[n][0] = sideHealth[side];
					scores[n][1] = side;
					n++;
				}
			}
			// Versus and mission maps get up to four units each of types 12 and 21, placed by
			// spawnObjects.
			if (!GameContext.trainingMode && !GameContext.challengeMode) {
				spawnObjects(4, 12);
			}
			if (!GameContext.trainingMode && !GameContext.challengeMode) {
				spawnObjects(4, 21);
			}
			// Training levels 1-2 and some mission and challenge levels get a type-6 unit with
			// item 48 at a fixed map position; the missions treated this way set goalReached 0, the
			// others 1.
			if (GameContext.trainingMode && GameContext.trainingLevel - 1 < 2) {
				physics.addSprite(new Sprite2(screen, data, 6, 704, 150, 0, (byte) 48));
			}
			if (GameContext.missionMode) {
				switch (GameContext.missionLevel - 1) {
				case 1:
					GameContext.goalReached = 0;
					physics.addSprite(new Sprite2(screen, data, 6, 722, 306, 0, (byte) 48));
					break;
				case 3:
					GameContext.goalReached = 0;
					physics.addSprite(new Sprite2(screen, data, 6, 530, 338, 0, (byte) 48));
					break;
				case 5:
					GameContext.goalReached = 0;
					physics.addSprite(new Sprite2(screen, data, 6, 530, 338, 0, (byte) 48));
					break;
				case 6:
					GameContext.goalReached = 0;
					physics.addSprite(new Sprite2(screen, data, 6, 306, 82, 0, (byte) 48));
					break;
				case 8:
					GameContext.goalReached = 0;
					physics.addSprite(new Sprite2(screen, data, 6, 306, 82, 0, (byte) 48));
					break;
				case 10:
					GameContext.goalReached = 0;
					physics.addSprite(new Sprite2(screen, data, 6, 306, 34, 0, (byte) 48));
					break;
				default:
					GameContext.goalReached = 1;
					break;
				}
			}
			// targetsHit starts at 5 so levels without targets pass checkRoundEnd's target test;
			// challenge levels 3 and 4 place five type-31 targets and start it at 0.
			GameContext.targetsHit = 5;
			if (GameContext.challengeMode) {
				switch (GameContext.challengeStage - 1) {
				case 0:
					physics.addSprite(new Sprite2(screen, data, 6, 720, 84, 0, (byte) 48));
					break;
				case 1:
					physics.addSprite(new Sprite2(screen, data, 6, 732, 160, 0, (byte) 48));
					break;
				case 2:
					physics.addSprite(new Sprite2(screen, data, 6, 228, 298, 0, (byte) 48));
					physics.addSprite(new Sprite2(screen, data, 31, 75, 97, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 255, 50, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 251, 124, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 421, 171, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 301, 320, 0, (byte) 0));
					GameContext.targetsHit = 0;
					break;
				case 3:
					physics.addSprite(new Sprite2(screen, data, 6, 78, 304, 0, (byte) 48));
					physics.addSprite(new Sprite2(screen, data, 31, 55, 127, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 406, 110, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 321, 224, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 395, 260, 0, (byte) 0));
					physics.addSprite(new Sprite2(screen, data, 31, 487, 210, 0, (byte) 0));
					GameContext.targetsHit = 0;
					break;
				case 4:
					physics.addSprite(new Sprite2(screen, data, 6, 614, 320, 0, (byte) 48));
					break;
				default:
					break;
				}
			}
			// Per-match reset; pressedKey -99 stands for no key held.
			pressedKey = -99;
			tickCounter = 0;
			lastTickMillis = System.currentTimeMillis();
			cameraX = 0;
			cameraY = 0;
			freeCamera = false;
			hudDrawn = false;
			aimAngle = 0;
			cursorIndex = GameContext.lastWeapon;
			roundResult = 0;
			idleCounter = 0;
			idleWait = false;
			turnTimeLeft = getTurnSeconds();
			timeUp = false;
			strikeFromRight = false;
			actionCount = 0;
			GameContext.turnCount = 0;
			matchTimeLeft = getMatchSeconds();
			timeOver = false;
			GameContext.jetpackUsed = false;
			SpriteWorld.wind.x = 0;
			// On a rematch, with firstTurn already cleared, the starting team moves on by one,
			// wrapping at teamCount.
			if (!firstTurn && ++currentPlayer >= GameContext.teamCount) {
				currentPlayer = 0;
			}
			GameContext.teams[currentPlayer].hasPlayed = true;
			GameContext.teams[currentPlayer].selectNextUnit();
			for (int team = 0; team < GameContext.teamCount; team++) {
				GameContext.sideCounts[GameContext.teams[team].side]++;
			}
			// Collects garbage before play, after the old world has been dropped.
			System.gc();
			timeStep = 0;
			phase = 1;
			// Phase 1 then waits for the world to settle before the first turn begins.
			focusUnit = (Sprite2) GameContext.teams[currentPlayer].units.elementAt(GameContext.teams[currentPlayer].activeIndex);
			if (GameContext.soundEnabled) {
				data.soundManager.playEvent(20);
			}
			GameContext.timeOffset = 0L;
			Image backdrop;
			switch (data.arena.theme) {
			case 0:
				backdrop = GameContext.backdrop0;
				break;
			case 1:
				backdrop = GameContext.backdrop1;
				break;
			case 2:
				backdrop = GameContext.backdrop2;
				break;
			case 3:
				backdrop = GameContext.backdrop3;
				break;
			default:
				backdrop = GameContext.backdrop0;
				break;
			}
			GameContext.backdrop = backdrop;
			if (GameContext.challengeMode) {
				GameContext.goalReached = 0;
			}
		}
		if (LoadingPanel.progress < 100) {
			return false;
		}
		return true;
	}

	/**
	 * Match length in seconds from menu option 0..5, meaning 5 to 30 minutes in steps of 5; any
	 * other value gives 30 minutes. Option 2 gives 900.
	 */
	private int getMatchSeconds() {
		int minutes = 30;
		switch (GameContext.matchTimeOption) {
		case 0:
			minutes = 5;
			break;
		case 1:
			minutes = 10;
			break;
		case 2:
			minutes = 15;
			break;
		case 3:
			minutes = 20;
			break;
		case 4:
			minutes = 25;
			break;
		case 5:
			minutes = 30;
			break;
		default:
			break;
		}
		return minutes * 60;
	}

	/**
	 * Turn length in seconds from option 0..5 (15, 20, 30, 45, 60, 90), 45 for other values;
	 * challenges always get 120.
	 */
	private int getTurnSeconds() {
		int seconds = 45;
		switch (GameContext.turnTimeOption) {
		case 0:
			seconds = 15;
			break;
		case 1:
			seconds = 20;
			break;
		case 2:
			seconds = 30;
			break;
		case 3:
			seconds = 45;
			break;
		case 4:
			seconds = 60;
			break;
		case 5:
			seconds = 90;
			break;
		default:
			break;
		}
		if (GameContext.challengeMode) {
			seconds = 120;
		}
		return seconds;
	}

	/**
	 * Steps the fuse 3000, 4000, 5000, then back to 1000 and 2000 ms, and announces it for three
	 * seconds.
	 */
	private void cycleFuse() {
		fuseMillis += 1000;
		if (fuseMillis > 5000) {
			fuseMillis = 1000;
		}
		showMessage("" + fuseMillis / 1000 + " " + GameContext.texts[108], (byte) 3);
	}

	/**
	 * Handles one key press. While not paused it first reads keys 7 and 9 from
	 * GameEngine.lastKeyCode (view mode cycling 0..3, name display), lets key 11 pause except in
	 * the listed phases, then lets the current phase react. While paused, keys 10 and 11 drive the
	 * quit prompt.
	 */
	public final void keyPressed(int key) {
		if (!GameScreen.paused) {
			if (!freeCamera) {
				// lastKeyCode is zeroed after use so a press acts only once.
				if (GameEngine.lastKeyCode == Canvas.KEY_NUM7) {
					GameEngine.lastKeyCode = 0;
					GameContext.labelMode++;
					if (GameContext.labelMode > 3) {
						GameContext.labelMode = 0;
					}
				}
				if (GameEngine.lastKeyCode == Canvas.KEY_NUM9) {
					GameEngine.lastKeyCode = 0;
					GameContext.showNames = !GameContext.showNames;
				}
			}
			if (key == 11) {
				switch (phase) {
				case 11:
				case 17:
				case 18:
				case 19:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 32:
				case 33:
				case 34:
					break;
				default:
					screen.pause();
					break;
				}
			}
			switch (phase) {
			case 0:
			case 1:
			case 5:
			case 6:
			case 10:
			case 12:
			case 13:
				return;
			case 2:
				if (!GameContext.specialActive) {
					// Most actions need flag 2 on the active unit, which every launch below
					// clears.
					if (key == 10 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						aimingAtTarget = false;
						phase = 3;
					}
					// Key 1 enters the free camera (phase 4) unless freeCameraBlocked is set.
					if (GameEngine.lastKeyCode == Canvas.KEY_NUM1) {
						GameEngine.lastKeyCode = 0;
						if (!freeCameraBlocked && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
							phase = 4;
							freeCamera = true;
						}
					}
					if (GameEngine.lastKeyCode == Canvas.KEY_NUM3) {
						GameEngine.lastKeyCode = 0;
						switch (GameContext.teams[currentPlayer].weapon) {
						case 14:
						case 15:
							cycleFuse();
							break;
						default:
							break;
						}
					}
				}
				// Fire key: needs ammo other than 0, and slot 0 may be used only once per turn
				// through GameContext.jetpackUsed.
				if (!GameContext.specialActive && key == 5 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2
						&& GameContext.teams[currentPlayer].ammo[GameContext.teams[currentPlayer].weapon] != 0) {
					if (GameContext.teams[currentPlayer].weapon == 0 && !GameContext.jetpackUsed) {
						GameContext.jetpackUsed = true;
						phase = 5;
						freeCamera = false;
					} else if (GameContext.teams[currentPlayer].weapon != 0) {
						phase = 5;
						freeCamera = false;
					}
				}
				// Key 12: a first press arms jumpPending and tick launches the unit with power
				// 120 at direction 130 (flag 1) or 50 on its third tick, unless a second press
				// comes first and launches with power 90 at 70 (flag 1) or 110. Values are 12-bit
				// fixed point: 368640 is 90 << 12.
				if (key == 12 && !GameContext.teams[currentPlayer].isCpu
						&& (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
					if (jumpPending) {
						jumpPending = false;
						GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
						GameContext.teams[currentPlayer].activeUnit.setState(2);
						if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
							GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 286720);
						} else {
							GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 450560);
						}
					} else {
						jumpPending = true;
						jumpPendingTicks = 0;
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(8);
						}
					}
				}
				// Key 13: a first press launches the unit with power 120 at direction 90 and opens
				// a short window; a second press inside it launches again with power 100 at 70
				// (flag 1) or 110 and sets state 14. tick closes the window after seven ticks.
				if (key == 13 && !GameContext.teams[currentPlayer].isCpu) {
					if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
						GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 368640);
						GameContext.teams[currentPlayer].activeUnit.setState(2);
						secondJumpWindow = true;
						secondJumpTicks = 0;
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(8);
						}
						return;
					}
					if (secondJumpWindow) {
						secondJumpWindow = false;
						if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
							GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 286720);
						} else {
							GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 450560);
						}
						GameContext.teams[currentPlayer].activeUnit.setState(14);
						return;
					}
				}
				return;
			case 3:
				// Up and down move a row of seven, wrapping within 49 slots; slot 3 moved up gives
				// -4 + 49 = 45. Left and right move one slot and wrap between 0 and 48.
				if (key == 2) {
					cursorIndex -= 7;
					if (cursorIndex < 0) {
						cursorIndex += 49;
					}
				}
				if (key == 8) {
					cursorIndex += 7;
					if (cursorIndex > 48) {
						cursorIndex -= 49;
					}
				}
				if (key == 4 && --cursorIndex < 0) {
					cursorIndex = 48;
				}
				if (key == 6 && ++cursorIndex > 48) {
					cursorIndex = 0;
				}
				if (key != 10 && key != 5) {
					return;
				}
				// A slot with ammo is taken unless it is still locked this round or is slot 0 or 1
				// already used this turn; those play the refusal sound and keep the menu open.
				if (GameContext.teams[currentPlayer].ammo[cursorIndex] != 0) {
					if (GameContext.turnCount / GameContext.teamCount < GameContext.weaponInfo[GameContext.weaponSlot(cursorIndex)][1]
							&& !GameContext.trainingMode && !GameContext.challengeMode) {
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(22);
						}
						return;
					}
					if (cursorIndex == 0 && GameContext.jetpackUsed || cursorIndex == 1 && GameContext.lowGravityUsed) {
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(22);
						}
						return;
					}
					GameContext.teams[currentPlayer].weapon = cursorIndex;
					// Training remembers the choice as lastWeapon, except for the targeted and
					// special slots listed.
					if (GameContext.trainingMode && cursorIndex != 2 && cursorIndex != 9 && cursorIndex != 28
							&& cursorIndex != 43 && cursorIndex != 11 && cursorIndex != 29 && cursorIndex != 30
							&& cursorIndex != 31 && cursorIndex != 32 && cursorIndex != 34 && cursorIndex != 45) {
						GameContext.lastWeapon = cursorIndex;
					}
				}
				// Targeted slots open a cursor unit at the active unit (type 10, or type 5 for
				// placements) in phase 14; everything else returns to aiming. With no ammo in the
				// chosen slot the team's previous weapon decides.
				switch (GameContext.teams[currentPlayer].weapon) {
				case 2:
				case 9:
				case 11:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
					phase = 14;
					focusUnit = new Sprite2(screen, data, 10, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
							GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12, 0, (byte) 0);
					return;
				case 43:
				case 45:
					phase = 14;
					focusUnit = new Sprite2(screen, data, 5, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
							GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12, 0, (byte) 0);
					return;
				default:
					phase = 2;
					return;
				}
			case 4:
				if (GameEngine.lastKeyCode == Canvas.KEY_NUM1) {
					GameEngine.lastKeyCode = 0;
					// Leaving the free camera goes back to second-shot aiming if something was
					// already fired this turn.
					if (actionCount > 0) {
						phase = 9;
					} else {
						phase = 2;
					}
					freeCamera = false;
					return;
				}
				return;
			case 7:
				// During a flight the acting unit can still be launched with keys 12 and 13 as in
				// phase 2, for the listed weapons, while no damage is pending and the round goes
				// on.
				if (!hasPendingDamage() && !checkRoundEnd()) {
					switch (GameContext.teams[currentPlayer].weapon) {
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 46:
						if (key == 12 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
							focusUnit = GameContext.teams[currentPlayer].activeUnit;
							if (jumpPending) {
								jumpPending = false;
								GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
								GameContext.teams[currentPlayer].activeUnit.setState(2);
								if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
									GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 286720);
								} else {
									GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 450560);
								}
							} else {
								jumpPending = true;
								jumpPendingTicks = 0;
								if (GameContext.soundEnabled) {
									data.soundManager.onEvent(8);
								}
							}
						}
						if (key == 13) {
							if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
								focusUnit = GameContext.teams[currentPlayer].activeUnit;
								GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
								GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 368640);
								GameContext.teams[currentPlayer].activeUnit.setState(2);
								secondJumpWindow = true;
								secondJumpTicks = 0;
								if (GameContext.soundEnabled) {
									data.soundManager.onEvent(8);
								}
								return;
							}
							if (secondJumpWindow) {
								secondJumpWindow = false;
								if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
									GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 286720);
								} else {
									GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 450560);
								}
								GameContext.teams[currentPlayer].activeUnit.setState(14);
								return;
							}
						}
						return;
					default:
						return;
					}
				}
				return;
			case 8:
				if (!hasPendingDamage() && !checkRoundEnd()) {
					switch (GameContext.teams[currentPlayer].weapon) {
					case 0:
						// Slot 0 ends on the fire key, when fuel has run out or with under 2
						// seconds left, and returns to aiming with the weapon cleared.
						if (key != 5 && focusUnit.fuel >= 0 && turnTimeLeft >= 2) {
							return;
						}
						focusUnit.setState(6);
						GameContext.teams[currentPlayer].resetWeapon();
						phase = 2;
						return;
					case 1:
						GameContext.teams[currentPlayer].resetWeapon();
						phase = 2;
						return;
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 26:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 43:
					case 45:
					case 46:
						if (key == 12 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
							focusUnit = GameContext.teams[currentPlayer].activeUnit;
							if (jumpPending) {
								jumpPending = false;
								GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
								GameContext.teams[currentPlayer].activeUnit.setState(2);
								if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
									GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 286720);
								} else {
									GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 450560);
								}
							} else {
								jumpPending = true;
								jumpPendingTicks = 0;
								if (GameContext.soundEnabled) {
									data.soundManager.onEvent(8);
								}
							}
						}
						if (key == 13) {
							if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
								focusUnit = GameContext.teams[currentPlayer].activeUnit;
								GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
								GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 368640);
								GameContext.teams[currentPlayer].activeUnit.setState(2);
								secondJumpWindow = true;
								secondJumpTicks = 0;
								if (GameContext.soundEnabled) {
									data.soundManager.onEvent(8);
								}
								return;
							}
							if (secondJumpWindow) {
								secondJumpWindow = false;
								if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
									GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 286720);
								} else {
									GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 450560);
								}
								GameContext.teams[currentPlayer].activeUnit.setState(14);
								return;
							}
						}
						return;
					case 19:
						// Slot 19 while active: each fire press sets off the first type-30 unit
						// still in state 0, and the turn ends after the third.
						if (GameContext.specialActive) {
							if (key == 5 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
								boolean found = false;
								for (int i = 0; i < physics.sprites.size; i++) {
									Sprite2 unit;
									if ((unit = physics.sprites.get(i)).type == 30 && unit.state == 0) {
										found = true;
										actionCount++;
										unit.setState(2);
									}
									if (found) {
										break;
									}
								}
							}
							if (actionCount >= 3) {
								GameContext.teams[currentPlayer].useAmmo();
								phase = 15;
							}
							if (key == 12 && !GameContext.teams[currentPlayer].isCpu
									&& (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
								if (jumpPending) {
									jumpPending = false;
									GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
									GameContext.teams[currentPlayer].activeUnit.setState(2);
									if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
										GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 286720);
									} else {
										GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 450560);
									}
								} else {
									jumpPending = true;
									jumpPendingTicks = 0;
									if (GameContext.soundEnabled) {
										data.soundManager.onEvent(8);
									}
								}
							}
							if (key == 13 && !GameContext.teams[currentPlayer].isCpu) {
								if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
									GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
									GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 368640);
									GameContext.teams[currentPlayer].activeUnit.setState(2);
									secondJumpWindow = true;
									secondJumpTicks = 0;
									if (GameContext.soundEnabled) {
										data.soundManager.onEvent(8);
									}
									return;
								}
								if (secondJumpWindow) {
									secondJumpWindow = false;
									if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
										GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 286720);
									} else {
										GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 450560);
									}
									GameContext.teams[currentPlayer].activeUnit.setState(14);
									return;
								}
								return;
							}
						}
						return;
					default:
						return;
					}
				}
				return;
			case 9:
				// Phase 9, aiming the second slot-26 shot, takes the same keys as phase 2 and
				// brings the camera back to the active unit.
				if (GameEngine.lastKeyCode == Canvas.KEY_NUM1) {
					GameEngine.lastKeyCode = 0;
					if (!freeCameraBlocked && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						phase = 4;
						freeCamera = true;
					}
				}
				if (key == 5) {
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						phase = 5;
						freeCamera = false;
					}
				}
				if (key == 12) {
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						if (jumpPending) {
							jumpPending = false;
							GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
							GameContext.teams[currentPlayer].activeUnit.setState(2);
							if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
								GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 286720);
							} else {
								GameContext.teams[currentPlayer].activeUnit.setHeading(368640, 450560);
							}
						} else {
							jumpPending = true;
							jumpPendingTicks = 0;
							if (GameContext.soundEnabled) {
								data.soundManager.onEvent(8);
							}
						}
					}
				}
				if (key == 13) {
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
						GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 368640);
						GameContext.teams[currentPlayer].activeUnit.setState(2);
						secondJumpWindow = true;
						secondJumpTicks = 0;
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(8);
						}
						return;
					}
					if (secondJumpWindow) {
						secondJumpWindow = false;
						if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
							GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 286720);
						} else {
							GameContext.teams[currentPlayer].activeUnit.setHeading(409600, 450560);
						}
						GameContext.teams[currentPlayer].activeUnit.setState(14);
						return;
					}
				}
				return;
			case 11:
				// Versus result: key 10 goes to screen state 14, key 11 resets Arena.stage so the
				// next loadStep builds a new match and goes to state 11. Other modes leave through
				// key 11 only.
				if (!GameContext.trainingMode && !GameContext.missionMode && !GameContext.bonusMode && !GameContext.challengeMode) {
					if (key == 10) {
						screen.state = 14;
					}
					if (key == 11) {
						Arena.stage = 0;
						screen.state = 11;
						return;
					}
					return;
				}
				if (key == 11) {
					if (GameContext.challengeMode) {
						screen.mainGameplayScreen.showStandings();
					}
					screen.state = 15;
					return;
				}
				return;
			case 14:
				switch (GameContext.teams[currentPlayer].weapon) {
				case 2:
					if (key != 5) {
						break;
					}
					// If the map allows the cursor spot, a type-9 marker is left at the unit's old
					// position and the unit gets state 11 with the cursor position as its
					// destination; otherwise the refusal sound plays.
					if (Arena.canTeleport((short) (focusUnit.body.position.x >> 12),
							(short) (focusUnit.body.position.y >> 12))) {
						physics.addSprite(new Sprite2(screen, data, 9,
								GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
								GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12, 0, (byte) 0));
						GameContext.teams[currentPlayer].activeUnit.setState(11);
						GameContext.teams[currentPlayer].activeUnit.teleportX = focusUnit.body.position.x;
						GameContext.teams[currentPlayer].activeUnit.teleportY = focusUnit.body.position.y;
						phase = 5;
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(21);
						}
						break;
					}
					if (GameContext.soundEnabled) {
						data.soundManager.onEvent(22);
					}
					break;
				case 9:
				case 11:
					if (key != 5) {
						break;
					}
					// Slots 9 and 11 mark the cursor point as the target, drawn by drawWorld and
					// used by simulateShot's pull, then return to aiming.
					targetX = focusUnit.body.position.x >> 12;
					targetY = focusUnit.body.position.y >> 12;
					aimingAtTarget = true;
					if (GameContext.soundEnabled) {
						data.soundManager.playEvent(17);
					}
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					phase = 2;
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
					if (key == 13) {
						focusUnit.frame = 0;
						strikeFromRight = false;
					}
					if (key == 12) {
						focusUnit.frame = 1;
						strikeFromRight = true;
					}
					if (key != 5) {
						break;
					}
					targetX = focusUnit.body.position.x >> 12;
					targetY = focusUnit.body.position.y >> 12;
					// Target y is kept at 40 or more for the strike slots.
					if (targetY < 40) {
						targetY = 40;
					}
					aimingAtTarget = true;
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					phase = 6;
					break;
				case 43:
				case 45: {
					if (key == 13) {
						focusUnit.frame--;
						if (focusUnit.frame < 0) {
							focusUnit.frame = 3;
						}
					}
					if (key == 12) {
						focusUnit.frame++;
						if (focusUnit.frame > 3) {
							focusUnit.frame = 0;
						}
					}
					if (key != 5) {
						break;
					}
					// Placement needs the cursor within 100 pixels of the active unit and a
					// buildable spot; the structure is built from the chosen variant 0..3 offset
					// by 8.
					boolean canBuild = true;
					if (Vec2.distance(GameContext.teams[currentPlayer].activeUnit.body.position,
							focusUnit.body.position) >> 12 > 100) {
						canBuild = false;
					}
					if (canBuild) {
						canBuild = data.arena.canBuild((short) ((focusUnit.body.position.x >> 12) - 16),
								(short) ((focusUnit.body.position.y >> 12) - 16), (byte) (focusUnit.frame + 8));
					}
					if (canBuild) {
						data.arena.carve((short) (focusUnit.body.position.x >> 12),
								(short) (focusUnit.body.position.y >> 12), (byte) (focusUnit.frame + 8), 1);
						physics.addSprite(new Sprite2(screen, data, 9, focusUnit.body.position.x >> 12,
								(focusUnit.body.position.y >> 12) + 16, 0, (byte) 0));
						phase = 5;
						if (GameContext.soundEnabled) {
							data.soundManager.onEvent(18);
						}
						break;
					}
					if (GameContext.soundEnabled) {
						data.soundManager.onEvent(22);
					}
					break;
				}
				default:
					break;
				}
				// Key 10 returns to the menu unless an action above already started.
				if (key == 10 && phase != 5) {
					phase = 3;
				}
				return;
			case 36: {
				if (key != 5) {
					return;
				}
				Sprite2 unit;
				// Key 5 sets off the first type-33 unit once, while it is below state 10.
				if ((unit = physics.findSpriteByType(33)) != null && unit.state < 10) {
					unit.setState(10);
				}
				return;
			}
			default:
				return;
			}
		}
		// Paused: key 10 raises the quit prompt, or with it up clears it and sets screen state 13;
		// key 11 with the prompt up resets the menu, sets its screen 1 (127 in the demo) and leaves
		// for state 10, and without it sets state 13 and resumes.
		if (key == 10) {
			if (GameScreen.quitPromptShown) {
				screen.state = 13;
				GameScreen.quitPromptShown = false;
			} else {
				GameScreen.quitPromptShown = true;
			}
		}
		if (key == 11) {
			if (GameScreen.quitPromptShown) {
				screen.resume();
				screen.mainGameplayScreen.resetState();
				GameplayPanel.setScreen(1);
				if (GameScreen.appMode.equals("demo")) {
					GameplayPanel.setScreen(127);
				}
				screen.state = 10;
				GameScreen.battleActive = false;
				return;
			}
			screen.state = 13;
			screen.resume();
		}
	}

	/**
	 * Starts a screen shake lasting duration milliseconds from now; centerCamera applies it.
	 */
	public static void shake(int duration) {
		shakeDuration = duration;
		shakeStartMillis = System.currentTimeMillis();
	}

	/**
	 * Handles the key in pressedKey on every call while it is held: aiming, turning and walking,
	 * free camera, charging and firing, slot-0 thrust and cursor movement.
	 */
	public final void keyHeld() {
		// Any held key ends the phase-16 wait at the start of a human turn.
		if (showDash && phase == 16 && pressedKey != -99) {
			showDash = false;
			phase = 2;
			return;
		}
		switch (phase) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			// Keys 2 and 8 raise and lower the aim by 3 degrees per call, clamped per weapon.
			if (pressedKey == 2) {
				aimAngle += 3;
				switch (GameContext.teams[currentPlayer].weapon) {
				case 4:
					if (aimAngle > 90) {
						aimAngle = 90;
					}
					break;
				case 13:
					if (aimAngle > 45) {
						aimAngle = 45;
					}
					break;
				case 24:
					break;
				case 44:
					aimAngle = 0;
					break;
				default:
					if (aimAngle > 90) {
						aimAngle = 90;
					}
					break;
				}
			}
			if (pressedKey == 8) {
				aimAngle -= 3;
				switch (GameContext.teams[currentPlayer].weapon) {
				case 4:
					if (aimAngle < 0) {
						aimAngle = 0;
					}
					break;
				case 13:
					if (aimAngle < -45) {
						aimAngle = -45;
					}
					break;
				case 24:
					break;
				case 44:
					aimAngle = 0;
					break;
				default:
					if (aimAngle < -90) {
						aimAngle = -90;
					}
					break;
				}
			}
			// Keys 4 and 6 set or clear facing flag 1 and put the unit in state 1, only while flag
			// 2 allows it.
			if (pressedKey == 4 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
				GameContext.teams[currentPlayer].activeUnit.flags |= 1;
				GameContext.teams[currentPlayer].activeUnit.setState(1);
				focusUnit = GameContext.teams[currentPlayer].activeUnit;
			}
			if (pressedKey != 6 || (GameContext.teams[currentPlayer].activeUnit.flags & 2) != 2) {
				break;
			}
			GameContext.teams[currentPlayer].activeUnit.flags &= ~1;
			GameContext.teams[currentPlayer].activeUnit.setState(1);
			focusUnit = GameContext.teams[currentPlayer].activeUnit;
			return;
		case 3:
			return;
		case 4:
			moveCamera();
			return;
		case 5:
			// Phase 5 only passes the fire press on to phase 6, except placement slots 43 and 45,
			// which count the placement and go straight to phase 8.
			switch (GameContext.teams[currentPlayer].weapon) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 41:
			case 42:
			case 44:
			case 46:
				phase = 6;
				break;
			case 40:
				phase = 6;
				break;
			case 43:
			case 45:
				phase = 8;
				idleCounter = 0;
				idleWait = true;
				actionCount++;
				break;
			default:
				break;
			}
			// Restarts the timer that phases 7 and 8 wait on.
			actionTimer = 0;
			return;
		case 6:
			switch (GameContext.teams[currentPlayer].weapon) {
			// Slot 0 sets state 16 and 60 fuel for phase 8's thrust; positive ammo is decremented,
			// negative ammo stays unlimited.
			case 0:
				GameContext.teams[currentPlayer].activeUnit.setState(16);
				GameContext.teams[currentPlayer].activeUnit.fuel = 60;
				GameContext.teams[currentPlayer].activeUnit.frame = 22;
				if (GameContext.teams[currentPlayer].ammo[GameContext.teams[currentPlayer].weapon] > 0) {
					GameContext.teams[currentPlayer].ammo[GameContext.teams[currentPlayer].weapon]--;
				}
				phase = 8;
				return;
			case 1:
				GameContext.lowGravityUsed = true;
				data.arena.refresh();
				if (GameContext.teams[currentPlayer].ammo[GameContext.teams[currentPlayer].weapon] > 0) {
					GameContext.teams[currentPlayer].ammo[GameContext.teams[currentPlayer].weapon]--;
				}
				phase = 8;
				return;
			case 2:
				// Slot 2 waits in phase 6 until the unit reaches state 13.
				if (GameContext.teams[currentPlayer].activeUnit.state == 13) {
					phase = 8;
					idleCounter = 0;
					idleWait = true;
					break;
				}
				return;
			case 3:
				fireProjectile(13);
				return;
			// Slot 4 fires a type-32 unit with power 200 along the aim, marks the shooter with
			// flag 0x1000000 and gives the shot the shooter's health; the camera follows it in
			// phase 35.
			case 4: {
				Sprite2 shot = new Sprite2(screen, data, 32, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
						(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				shot.setHeading(819200, getAimDirection() << 12);
				physics.addSprite(shot);
				focusUnit = shot;
				phase = 35;
				GameContext.teams[currentPlayer].activeUnit.flags |= 0x1000000;
				shot.health = GameContext.teams[currentPlayer].activeUnit.health;
				actionCount++;
				if (GameContext.soundEnabled) {
					data.soundManager.onEvent(4);
				}
				return;
			}
			case 5:
			case 13:
			case 46:
				return;
			case 6:
				GameContext.teams[currentPlayer].activeUnit.setState(25);
				phase = 8;
				return;
			case 7:
				fireProjectile(13);
				return;
			case 8:
				fireProjectile(29);
				return;
			case 9:
				fireProjectile(20);
				return;
			case 10:
				fireProjectile(13);
				return;
			case 11:
				fireProjectile(13);
				return;
			case 12:
				fireProjectile(13);
				return;
			case 14:
				// The chosen fuse is applied only when fireProjectile actually fired, which shows
				// as focusUnit being the new shot of that type.
				fireProjectile(14);
				if (focusUnit.type == 14) {
					focusUnit.duration = fuseMillis;
				}
				return;
			case 15:
				fireProjectile(16);
				if (focusUnit.type == 16) {
					focusUnit.duration = fuseMillis;
				}
				return;
			case 16:
				fireProjectile(13);
				return;
			case 17:
				fireProjectile(18);
				return;
			case 18:
				fireProjectile(15);
				return;
			case 19:
				GameContext.specialActive = true;
				fireProjectile(30);
				return;
			case 20:
				equalizeHealth();
				phase = 8;
				return;
			case 21:
				GameContext.teams[currentPlayer].activeUnit.setState(15);
				phase = 8;
				return;
			case 22:
				fireProjectile(13);
				return;
			case 23:
				fireProjectile(13);
				return;
			case 24:
				fireProjectile(13);
				return;
			case 25:
				fireProjectile(13);
				return;
			case 26:
				// Slot 26: a shot leaves each time more than 1000 ms of waiting builds up in
				// fireDelayTimer, with a sound on the first frame; it has power 200 and the active
				// unit's owner.
				freeCameraBlocked = true;
				if (fireDelayTimer == 0 && GameContext.soundEnabled) {
					data.soundManager.onEvent(3);
				}
				fireDelayTimer = (int) (fireDelayTimer + screen.lastTick);
				if (fireDelayTimer > 1000) {
					fireDelayTimer = 0;
					Sprite2 shot = new Sprite2(screen, data, 1, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
							(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
					shot.label = GameContext.teams[currentPlayer].activeUnit.label;
					shot.setHeading(819200, getAimDirection() << 12);
					physics.addSprite(shot);
					focusUnit = physics.getLastSprite();
					phase = 7;
					actionCount++;
					if (GameContext.soundEnabled) {
						data.soundManager.onEvent(4);
					}
				}
				return;
			case 27:
				fireProjectile(13);
				return;
			case 28: {
				Sprite2 strike;
				// Slot 28 sends a type-22 unit across the top of the map with x velocity 300 <<
				// 12, from the side chosen in phase 14.
				if (!strikeFromRight) {
					strike = new Sprite2(screen, data, 22, -200, 30, 0, (byte) 0);
					strike.body.velocity.x = 1228800;
				} else {
					strike = new Sprite2(screen, data, 22, 968, 30, 0, (byte) 0);
					strike.body.velocity.x = -1228800;
				}
				strikeFromRight = false;
				physics.addSprite(strike);
				focusUnit = physics.getLastSprite();
				phase = 7;
				actionCount++;
				if (GameContext.soundEnabled) {
					data.soundManager.onEvent(11);
				}
				return;
			}
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				fireProjectile(13);
				return;
			case 38: {
				Sprite2 shot = new Sprite2(screen, data, 28, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
						(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				// Slots 38-40 place their unit 10 pixels along the aim from 12 pixels above the
				// active unit, without launching it; slot 40 goes straight to phase 8.
				offsetAlongAim(shot, 10);
				physics.addSprite(shot);
				focusUnit = physics.getLastSprite();
				phase = 7;
				break;
			}
			case 39: {
				Sprite2 shot = new Sprite2(screen, data, 19, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
						(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				offsetAlongAim(shot, 10);
				physics.addSprite(shot);
				focusUnit = physics.getLastSprite();
				phase = 7;
				break;
			}
			case 40: {
				Sprite2 shot = new Sprite2(screen, data, 12, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
						(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				offsetAlongAim(shot, 10);
				physics.addSprite(shot);
				focusUnit = physics.getLastSprite();
				phase = 8;
				break;
			}
			case 41:
				fireProjectile(13);
				return;
			case 42:
				fireProjectile(13);
				return;
			case 44: {
				// Slot 44 drops a type-33 unit at the active unit with the same health; phase 36
				// then waits for key 5 to set it off.
				Sprite2 decoy = new Sprite2(screen, data, 33, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
						GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12, 0, (byte) 0);
				physics.addSprite(decoy);
				focusUnit = GameContext.teams[currentPlayer].activeUnit;
				phase = 36;
				decoy.health = GameContext.teams[currentPlayer].activeUnit.health;
				break;
			}
			case 45:
				fireProjectile(13);
				return;
			default:
				return;
			}
			// Only the cases that break count a use here; fireProjectile counts its own.
			actionCount++;
			return;
		case 7:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameContext.teams[currentPlayer].weapon) {
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 26:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 46:
					if (pressedKey == 4 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						focusUnit = GameContext.teams[currentPlayer].activeUnit;
						GameContext.teams[currentPlayer].activeUnit.flags |= 1;
						GameContext.teams[currentPlayer].activeUnit.setState(1);
					}
					if (pressedKey != 6 || (GameContext.teams[currentPlayer].activeUnit.flags & 2) != 2) {
						break;
					}
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					GameContext.teams[currentPlayer].activeUnit.flags &= ~1;
					GameContext.teams[currentPlayer].activeUnit.setState(1);
					return;
				default:
					return;
				}
			}
			break;
		case 8:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameContext.teams[currentPlayer].weapon) {
				case 0:
					// Slot-0 thrust: SpriteWorld.thrust is cleared on every call and set by the held
					// key, and each thrusting call burns one fuel. From 60, fuel goes negative on
					// the 61st thrusting call, ending the flight just as a clock under 2 seconds
					// does.
					SpriteWorld.thrust.x = 0;
					SpriteWorld.thrust.y = 0;
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					focusUnit.setState(16);
					if (pressedKey == 2) {
						SpriteWorld.thrust.y = -1433600;
						focusUnit.fuel--;
						focusUnit.spawnEffect((byte) 1);
					}
					if (pressedKey == 4) {
						SpriteWorld.thrust.x = -1228800;
						focusUnit.flags |= 1;
						focusUnit.frame = 22;
						focusUnit.fuel--;
						focusUnit.spawnEffect((byte) 1);
					}
					if (pressedKey == 6) {
						SpriteWorld.thrust.x = 1228800;
						focusUnit.flags &= ~1;
						focusUnit.frame = 22;
						focusUnit.fuel--;
						focusUnit.spawnEffect((byte) 1);
					}
					if (focusUnit.fuel >= 0 && turnTimeLeft >= 2) {
						break;
					}
					focusUnit.setState(6);
					GameContext.teams[currentPlayer].resetWeapon();
					phase = 2;
					return;
				case 1:
					GameContext.teams[currentPlayer].resetWeapon();
					return;
				case 7:
				case 8:
				case 9:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 26:
				case 38:
				case 39:
				case 40:
				case 43:
				case 45:
					if (pressedKey == 4 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						focusUnit = GameContext.teams[currentPlayer].activeUnit;
						GameContext.teams[currentPlayer].activeUnit.flags |= 1;
						GameContext.teams[currentPlayer].activeUnit.setState(1);
						if (GameContext.soundEnabled) {
							data.soundManager.playEvent(9);
						}
					}
					if (pressedKey != 6 || (GameContext.teams[currentPlayer].activeUnit.flags & 2) != 2) {
						break;
					}
					focusUnit = GameContext.teams[currentPlayer].activeUnit;
					GameContext.teams[currentPlayer].activeUnit.flags &= ~1;
					GameContext.teams[currentPlayer].activeUnit.setState(1);
					return;
				default:
					return;
				}
			}
			break;
		case 9:
			// Second-shot aiming moves 2 degrees per call instead of 3.
			if (pressedKey == 2) {
				focusUnit = GameContext.teams[currentPlayer].activeUnit;
				aimAngle += 2;
				switch (GameContext.teams[currentPlayer].weapon) {
				case 4:
					if (aimAngle > 90) {
						aimAngle = 90;
					}
					break;
				case 13:
					if (aimAngle > 45) {
						aimAngle = 45;
					}
					break;
				case 24:
					break;
				case 44:
					aimAngle = 0;
					break;
				default:
					if (aimAngle > 90) {
						aimAngle = 90;
					}
					break;
				}
			}
			if (pressedKey == 8) {
				focusUnit = GameContext.teams[currentPlayer].activeUnit;
				aimAngle -= 2;
				switch (GameContext.teams[currentPlayer].weapon) {
				case 4:
					if (aimAngle < 0) {
						aimAngle = 0;
					}
					break;
				case 13:
					if (aimAngle < -45) {
						aimAngle = -45;
					}
					break;
				case 24:
					break;
				case 44:
					aimAngle = 0;
					break;
				default:
					if (aimAngle < -90) {
						aimAngle = -90;
					}
					break;
				}
			}
			if (pressedKey == 4) {
				focusUnit = GameContext.teams[currentPlayer].activeUnit;
				if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
					GameContext.teams[currentPlayer].activeUnit.flags |= 1;
					GameContext.teams[currentPlayer].activeUnit.setState(1);
				}
			}
			if (pressedKey != 6) {
				break;
			}
			focusUnit = GameContext.teams[currentPlayer].activeUnit;
			if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
				GameContext.teams[currentPlayer].activeUnit.flags &= ~1;
				GameContext.teams[currentPlayer].activeUnit.setState(1);
				if (GameContext.soundEnabled) {
					data.soundManager.playEvent(9);
					return;
				}
			}
			break;
		case 10:
			return;
		case 11:
			return;
		case 12:
			return;
		case 13:
			return;
		case 14: {
			// Moves the cursor 4 pixels per call, 2 for placement slots, in 12-bit fixed point,
			// kept within 0..512 vertically and 10..758 horizontally.
			int step = 4;
			if (GameContext.teams[currentPlayer].weapon == 43 || GameContext.teams[currentPlayer].weapon == 45) {
				step = 2;
			}
			if (pressedKey == 2) {
				focusUnit.body.position.y -= step << 12;
				if (focusUnit.body.position.y >> 12 < 0) {
					focusUnit.body.position.y = 0;
				}
			}
			if (pressedKey == 8) {
				focusUnit.body.position.y += step << 12;
				if (focusUnit.body.position.y >> 12 > 512) {
					focusUnit.body.position.y = 2097152;
				}
			}
			if (pressedKey == 4) {
				focusUnit.body.position.x -= step << 12;
				if (focusUnit.body.position.x >> 12 < 10) {
					focusUnit.body.position.x = 40960;
				}
			}
			if (pressedKey != 6) {
				break;
			}
			focusUnit.body.position.x += step << 12;
			if (focusUnit.body.position.x >> 12 > 758) {
				focusUnit.body.position.x = 3104768;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Free camera: held keys move the centre 8 pixels per call within 0..768 by 0..512 and stop
	 * following; nothing happens while freeCameraBlocked is set.
	 */
	private void moveCamera() {
		if (!freeCameraBlocked) {
			if (pressedKey == 2) {
				cameraY -= 8;
				if (cameraY < 0) {
					cameraY = 0;
				}
				freeCamera = true;
			}
			if (pressedKey == 8) {
				cameraY += 8;
				if (cameraY > 512) {
					cameraY = 512;
				}
				freeCamera = true;
			}
			if (pressedKey == 4) {
				cameraX -= 8;
				if (cameraX < 0) {
					cameraX = 0;
				}
				freeCamera = true;
			}
			if (pressedKey == 6) {
				cameraX += 8;
				if (cameraX > 768) {
					cameraX = 768;
				}
				freeCamera = true;
			}
		}
	}

	/** Runs every 100 ms: message timers, jump handling and the turn clock. */
	private void tick() {
		// The period is at least 100 ms but measured from the tick itself, so ticks follow the
		// frame rate when frames take longer.
		if (System.currentTimeMillis() - lastTickMillis >= 100L) {
			lastTickMillis = System.currentTimeMillis();
			if (!GameScreen.paused) {
				if (overlayText != null && --overlayTimer <= 0) {
					overlayText = null;
					overlayTimer = 0;
				}
				if (phase == 17 && ++thinkingFrame > 3) {
					thinkingFrame = 3;
				}
				// secondJumpTicks++ >= 6 first holds on the seventh tick, about 700 ms after the key-13
				// launch.
				if (secondJumpWindow && secondJumpTicks++ >= 6) {
					secondJumpWindow = false;
				}
				// jumpPendingTicks++ >= 2 first holds on the third tick; with no second key-12 press by
				// then the unit is launched with power 120 at 130 (flag 1) or 50.
				if (jumpPending && jumpPendingTicks++ >= 2) {
					GameContext.teams[currentPlayer].activeUnit.flags &= ~2;
					GameContext.teams[currentPlayer].activeUnit.setState(2);
					if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
						GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 532480);
					} else {
						GameContext.teams[currentPlayer].activeUnit.setHeading(491520, 204800);
					}
					jumpPending = false;
				}
				// Every tenth tick, about one second, the clocks run, but only in phases where the
				// player is acting.
				if (++tickCounter >= 10) {
					tickCounter = 0;
					switch (phase) {
					case 2:
					case 5:
					case 8:
					case 9:
					case 14:
						// At zero the turn is over, and targeted and placement weapons are cleared
						// as well.
						if (--turnTimeLeft <= 0) {
							turnTimeLeft = 0;
							timeUp = true;
							switch (GameContext.teams[currentPlayer].weapon) {
							case 2:
							case 9:
							case 11:
							case 28:
							case 29:
							case 30:
							case 31:
							case 32:
							case 34:
							case 43:
							case 45:
								GameContext.teams[currentPlayer].resetWeapon();
								break;
							default:
								break;
							}
						}
						// Only versus play uses the match clock; other modes refill it every
						// second, so sudden death never starts there.
						matchTimeLeft = !GameContext.challengeMode && !GameContext.bonusMode && !GameContext.missionMode
								&& !GameContext.trainingMode ? matchTimeLeft - 1 : getMatchSeconds();
						break;
					default:
						break;
					}
				}
				// Slot 45 keeps the idle wait off so placements are not held up.
				switch (GameContext.teams[currentPlayer].weapon) {
				case 45:
					idleCounter = 0;
					idleWait = false;
					break;
				default:
					break;
				}
				if (idleWait) {
					if (++idleCounter >= 30) {
						idleCounter = 0;
						idleWait = false;
					}
					// About one second into the idle wait, with the world settled and not between
					// slot-26 shots, a crate may drop.
					if (idleCounter == 10 && physics.allSpritesReady() && GameContext.teams[currentPlayer].weapon != 26) {
						dropCrate();
					}
				}
			}
		}
	}

	/**
	 * Drops a random crate in versus play outside the demo when data.randomInt(0, 1) returns 0, at a
	 * free spot with free space 20 pixels above; the camera then follows it.
	 */
	private void dropCrate() {
		if (!GameContext.trainingMode && !GameContext.missionMode && !GameContext.challengeMode) {
			if (GameScreen.appMode.equals("demo")) {
				return;
			}
			if (data.randomInt(0, 1) != 0) {
				return;
			}
			boolean found = false;
			int x = 0;
			int y = 0;
			int tries = 0;
			// Look for a free spot with free space above it.
			while (!found && tries < 100) {
				tries++;
				x = data.randomInt(80, 688);
				y = data.randomInt(20, 364);
				// Coordinates are made even because the terrain bitmap has one bit per 2x2 pixels
				// and 32 bits per int: x = 101 becomes 102, half 51, word 1, bit 19; y = 57
				// becomes 58, row 29, and the cell 20 pixels higher is row 19.
				if (x % 2 == 1) {
					x++;
				}
				if (y % 2 == 1) {
					y++;
				}
				int row = y >> 1;
				int rowAbove = y - 20 >> 1;
				int column = (x >> 1) / 32;
				int bit = (x >> 1) - 32 * column;
				if (Arena.isInGrid(column, row, bit) && (Arena.collisionMap[row][column] & 1 << bit) != 1 << bit
						&& Arena.isInGrid(column, rowAbove, bit)
						&& (Arena.collisionMap[rowAbove][column] & 1 << bit) != 1 << bit && y < Arena.waterLevel - 4) {
					found = true;
				}
			}
			if (found) {
				// Rolls 0..9: below 2 a tool crate (type 7), below 9 a weapon crate (type 6),
				// otherwise a type-8 crate; a type-9 marker is added just below the crate's spawn
				// point.
				byte roll = (byte) data.randomInt(0, 9);
				Sprite2 crate;
				Sprite2 marker;
				if (roll < 2) {
					byte item;
					if ((item = pickWeighted(CRATE_TOOLS)) < 0) {
						return;
					}
					crate = new Sprite2(screen, data, 7, x, y - 20, 0, item);
					marker = new Sprite2(screen, data, 9, x, y - 20 + 8, 0, (byte) 0);
					if (GameContext.soundEnabled) {
						data.soundManager.onEvent(19);
					}
				} else if (roll < 9) {
					byte item;
					if ((item = pickWeighted(CRATE_WEAPONS)) < 0) {
						return;
					}
					// Extra-weapon slots are not dropped while extra weapons are off; the crate is
					// skipped for this tick.
					if (!GameContext.extraWeapons && (item == 28 || item == 29 || item == 30 || item == 31 || item == 32
							|| item == 33 || item == 34)) {
						return;
					}
					crate = new Sprite2(screen, data, 6, x, y - 20, 0, item);
					marker = new Sprite2(screen, data, 9, x, y - 20 + 6, 0, (byte) 0);
					if (GameContext.soundEnabled) {
						data.soundManager.onEvent(19);
					}
				} else {
					crate = new Sprite2(screen, data, 8, x, y - 20, 0, (byte) 0);
					marker = new Sprite2(screen, data, 9, x, y - 20 + 8, 0, (byte) 0);
					if (GameContext.soundEnabled) {
						data.soundManager.onEvent(19);
					}
				}
				physics.addSprite(crate);
				physics.addSprite(marker);
				focusUnit = crate;
			}
		}
	}

	/**
	 * Picks a slot at random in proportion to its weaponInfo weight, or -1 when all weights are 0
	 * or the roll falls on a band edge. Bands are (start, start + weight * scale) with open ends
	 * and scale = 1000 / total; weights 2, 3, 5 give scale 100 and bands (0,200), (200,500),
	 * (500,1000), so a roll of 350 picks the second slot and 200 picks none.
	 */
	private byte pickWeighted(byte[] items) {
		int total = 0;
		for (int i = 0; i < items.length; i++) {
			total += GameContext.weaponInfo[GameContext.weaponSlot(items[i])][2];
		}
		if (total == 0) {
			return -1;
		}
		int scale = 1000 / total;
		int start = 0;
		byte picked = -1;
		int roll = data.randomInt(0, 1000);
		for (int i = 0; i < items.length; i++) {
			if (roll > start && roll < start + GameContext.weaponInfo[GameContext.weaponSlot(items[i])][2] * scale) {
				picked = items[i];
				break;
			}
			start += GameContext.weaponInfo[GameContext.weaponSlot(items[i])][2] * scale;
		}
		return picked;
	}

	/**
	 * Ends a challenge turn: team 0 always plays again, and the result is checked by the same
	 * rules as checkRoundEnd's challenge branch; if the run goes on, a new human turn waits in
	 * phase 16.
	 */
	private void endChallengeTurn() {
		currentPlayer = 0;
		actionCount = 0;
		timeUp = false;
		freeCamera = false;
		freeCameraBlocked = false;
		GameContext.teams[currentPlayer].hasPlayed = false;
		GameContext.teams[currentPlayer].resetWeapon();
		GameContext.teams[currentPlayer].selectNextUnit();
		if (GameContext.teams[currentPlayer].activeUnit.state == 1) {
			GameContext.teams[currentPlayer].activeUnit.setState(0);
			GameContext.teams[currentPlayer].activeUnit.body.velocity.x = 0;
		}
		// goalReached 1 stores the remaining seconds as the challenge result.
		if (GameContext.goalReached == 1) {
			GameContext.playerTimes[GameContext.challengePlayer] = turnTimeLeft;
		}
		if (GameContext.targetsHit < 5 && GameContext.playerTimes[GameContext.challengePlayer] != -1) {
			GameContext.playerTimes[GameContext.challengePlayer] = -2;
			phase = 10;
			roundResult = 3;
			return;
		}
		if ((GameContext.teams[currentPlayer].activeUnit.flags & 0x800) != 2048
				&& (GameContext.teams[currentPlayer].activeUnit.flags & 0x1000) != 4096
				&& (GameContext.teams[currentPlayer].activeUnit.flags & 8) != 8
				&& GameContext.teams[currentPlayer].activeUnit.health >= 100) {
			if (turnTimeLeft <= 0) {
				GameContext.playerTimes[GameContext.challengePlayer] = -2;
				phase = 10;
				roundResult = 3;
				return;
			}
			if (GameContext.playerTimes[GameContext.challengePlayer] != -1) {
				phase = 10;
				roundResult = 2;
				return;
			}
			showDash = true;
			phase = 16;
			return;
		}
		GameContext.playerTimes[GameContext.challengePlayer] = -2;
		phase = 10;
		roundResult = 3;
	}

	/**
	 * Moves play to the next team: resets per-turn state, draws new wind, removes dead units, ends
	 * the round when at most one team has living units, and otherwise picks the next eligible team
	 * and starts its turn.
	 */
	private void nextTurn() {
		int aliveTeams = 0;
		boolean picked = false;
		int next = currentPlayer;
		boolean wrapped = false;
		GameContext.lowGravityUsed = false;
		GameContext.specialActive = false;
		data.arena.refresh();
		GameContext.teams[currentPlayer].cpuWalked = false;
		GameContext.jetpackUsed = false;
		GameContext.turnCount++;
		GameContext.teams[currentPlayer].resetWeapon();
		// Wind is up to 280 pixels either way in 12-bit fixed point; training level 6 always blows
		// 280 one way and level 5 has none.
		if (GameContext.trainingMode) {
			if (GameContext.trainingLevel == 6) {
				SpriteWorld.wind.x = 1146880;
			} else if (GameContext.trainingLevel == 5) {
				SpriteWorld.wind.x = 0;
			} else {
				SpriteWorld.wind.x = data.randomInt(0, 280) << 12;
				if (data.randomInt(0, 1) == 0) {
					SpriteWorld.wind.x = -SpriteWorld.wind.x;
				}
			}
		} else {
			SpriteWorld.wind.x = data.randomInt(0, 280) << 12;
			if (data.randomInt(0, 1) == 0) {
				SpriteWorld.wind.x = -SpriteWorld.wind.x;
			}
		}
		actionCount = 0;
		turnTimeLeft = getTurnSeconds();
		timeUp = false;
		// A unit still walking (state 1) is stopped.
		if (GameContext.teams[currentPlayer].activeUnit.state == 1) {
			GameContext.teams[currentPlayer].activeUnit.setState(0);
			GameContext.teams[currentPlayer].activeUnit.body.velocity.x = 0;
		}
		freeCamera = false;
		freeCameraBlocked = false;
		for (int team = 0; team < GameContext.teamCount; team++) {
			int removed = 0;
			for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
				Sprite2 unit;
				if ((((unit = (Sprite2) GameContext.teams[team].units.elementAt(member)).flags & 0x800) == 2048
						|| (unit.flags & 8) == 8 || unit.health <= 0) && (unit.flags & 0x1000) != 4096) {
					unit.flags |= 0x1000;
					GameContext.teams[team].clearSlot(member);
					removed++;
				}
			}
			GameContext.teams[team].aliveCount -= removed;
		}
		for (int team = 0; team < GameContext.teamCount; team++) {
			GameContext.teams[team].canPlayAgain = GameContext.teams[team].isAloneOnSide();
		}
		for (int team = 0; team < GameContext.teamCount; team++) {
			for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
				if ((GameContext.teams[team].aliveMask & 1 << member) == 1 << member) {
					aliveTeams++;
					break;
				}
			}
		}
		if (!GameContext.bonusMode && !GameContext.missionMode || GameContext.teams[0].aliveCount >= 1) {
			if (aliveTeams == 1) {
				phase = 10;
				roundResult = 2;
				return;
			}
			if (aliveTeams == 0) {
				phase = 10;
				roundResult = 1;
				return;
			}
			// Round-robin from the current team, skipping teams with no units, teams on the
			// current team's side (which includes itself) and teams that have played and cannot
			// play. Once all have played, hasPlayed resets; reaching the current team a second
			// time ends the round with roundResult 2.
			while (!picked) {
				next++;
				if (next == GameContext.teamCount) {
					next = 0;
				}
				int played = 0;
				for (int team = 0; team < GameContext.teamCount; team++) {
					if (GameContext.teams[team].hasPlayed) {
						played++;
					}
				}
				if (played == GameContext.teamCount) {
					for (int team = 0; team < GameContext.teamCount; team++) {
						GameContext.teams[team].hasPlayed = false;
					}
				}
				if (next == currentPlayer) {
					if (wrapped) {
						phase = 10;
						roundResult = 2;
						return;
					}
					wrapped = true;
					for (int team = 0; team < GameContext.teamCount; team++) {
						GameContext.teams[team].hasPlayed = false;
					}
				}
				if (GameContext.teams[next].hasPlayed && !GameContext.teams[next].canPlayAgain
						|| GameContext.teams[next].aliveCount <= 0
						|| GameContext.teams[next].side == GameContext.teams[currentPlayer].side) {
					continue;
				}
				currentPlayer = next;
				GameContext.teams[currentPlayer].hasPlayed = true;
				GameContext.teams[currentPlayer].selectNextUnit();
				// CPU teams start at phase 17; human teams wait in phase 16 for a held key.
				if (GameContext.teams[currentPlayer].isCpu) {
					startCpuTurn();
				} else {
					showDash = true;
					phase = 16;
				}
				picked = true;
			}
			for (int team = 0; team < GameContext.teamCount; team++) {
				GameContext.teams[team].updateTotalHealth();
			}
			return;
		}
		phase = 10;
		roundResult = 3;
	}

	/**
	 * Draws the crosshair 40 pixels along the aim from 4 pixels inside the unit's screen corner,
	 * for aimable weapons only and while the active unit is in state 0.
	 */
	private void drawCrosshair(Graphics g) {
		if (GameContext.teams[currentPlayer].activeUnit.state != 0) {
			return;
		}
		switch (GameContext.teams[currentPlayer].weapon) {
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 24:
		case 26:
			g.drawImage(GameContext.crosshair,
					GameContext.teams[currentPlayer].activeUnit.screenX + 4
							+ (FixedMath.multiply(163840, FixedMath.cos(FixedMath.multiply((getAimDirection() << 12) / 360 * 2,
									GameContext.PI))) >> 12),
					GameContext.teams[currentPlayer].activeUnit.screenY + 4
							+ (FixedMath.multiply(163840, -FixedMath.sin(FixedMath.multiply((getAimDirection() << 12) / 360 * 2,
									GameContext.PI))) >> 12),
					Graphics.TOP | Graphics.LEFT);
			return;
		default:
			return;
		}
	}

	/**
	 * Moves a freshly made unit distance pixels along the current aim direction, in 12-bit fixed
	 * point, so it starts ahead of the active unit.
	 */
	private void offsetAlongAim(Sprite2 unit, int distance) {
		int angle = FixedMath.multiply((getAimDirection() << 12) / 360 * 2, GameContext.PI);
		int length = distance << 12;
		int dx = FixedMath.multiply(length, FixedMath.cos(angle));
		int dy = FixedMath.multiply(length, -FixedMath.sin(angle));
		unit.body.position.x += dx;
		unit.body.position.y += dy;
	}

	/** Aim angle in degrees (0-359), mirrored when the unit faces left. */
	private int getAimDirection() {
		// Negative angles become 180..359, and facing left (flag 1) mirrors about the vertical:
		// aimAngle -30 gives 330, and facing left 180 + 30 = 210; aimAngle 30 facing left gives
		// 150.
		int angle = aimAngle < 0 ? 360 + aimAngle : aimAngle;
		if ((GameContext.teams[currentPlayer].activeUnit.flags & 1) == 1) {
			angle = angle < 180 ? 180 - angle : 180 + (360 - angle);
		}
		return angle;
	}

	/**
	 * Turns an absolute direction into a signed elevation for aimAngle: 0..90 stays, 91..180
	 * mirrors to 89..0, 181..270 gives -1..-90, 271..359 gives -89..-1, and 360 or more counts as
	 * 0. So 150 gives 30 and 210 gives -30, which getAimDirection turns back into 150 and 210 once
	 * chooseCpuWeapon has set flag 1 for directions over 90 up to 270.
	 */
	private static int toAimAngle(int degrees) {
		int angle = 0;
		if (degrees >= 360) {
			degrees = 0;
		}
		if (degrees >= 0 && degrees <= 90) {
			angle = degrees;
		}
		if (degrees > 90 && degrees <= 180) {
			angle = FixedMath.abs(degrees - 180);
		}
		if (degrees > 180 && degrees <= 270) {
			angle = -(degrees - 180);
		}
		if (degrees > 270 && degrees <= 359) {
			angle = degrees - 360;
		}
		return angle;
	}

	/**
	 * Fires or charges a shot of the given unit type for the player, called on every keyHeld in
	 * phase 6. While key 5 is held it adds 10 to shotPower and returns until that reaches 400,
	 * then fires at full power 400; on release it fires at the power reached, so 25 held calls and
	 * a release launch at power 250. Type 29 starts at 400 and fires on the first call.
	 */
	private void fireProjectile(int type) {
		if (type == 29) {
			shotPower = 400;
		}
		Sprite2 shot;
		if (pressedKey != 5) {
			if (GameContext.soundEnabled) {
				data.soundManager.stopAll();
				// Types 13, 20 and 29 get sound loop 1 in flight, other types loop 14.
				if (type != 13 && type != 20 && type != 29) {
					data.soundManager.playEvent(14);
				} else {
					data.soundManager.playEvent(1);
				}
			}
			focusUnit = shot = new Sprite2(screen, data, type,
					GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
					(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
			// Those same types start 15 pixels along the aim on release, and 40 at full charge.
			if (type == 13 || type == 20 || type == 29) {
				offsetAlongAim(shot, 15);
			}
		} else {
			// The fire key is held: charge up to full power.
			shotPower += 10;
			// The charge sound loop starts once per charge; paint phase 7 clears chargeSoundPlayed.
			if (type != 29 && GameContext.soundEnabled && chargeSoundPlayed == 0) {
				chargeSoundPlayed = 1;
				data.soundManager.playEvent(0);
			}
			if (shotPower < 400) {
				return;
			}
			if (GameContext.soundEnabled) {
				data.soundManager.stopAll();
				if (type != 13 && type != 20 && type != 29) {
					data.soundManager.playEvent(14);
				} else {
					data.soundManager.playEvent(1);
				}
			}
			shotPower = 400;
			focusUnit = shot = new Sprite2(screen, data, type,
					GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
					(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
			if (type == 13 || type == 20 || type == 29) {
				offsetAlongAim(shot, 40);
			}
		}
		// Power and direction are passed in 12-bit fixed point.
		shot.setHeading(shotPower << 12, getAimDirection() << 12);
		physics.addSprite(shot);
		phase = 7;
		actionCount++;
	}

	/** Shows pending damage one unit at a time; true once nothing is left to show. */
	private boolean showDamage(Graphics g) {
		for (int team = 0; team < GameContext.teamCount; team++) {
			for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
				Sprite2 unit;
				// Only living units with a sprite are shown, the first one found each call.
				if ((GameContext.teams[team].aliveMask & 1 << member) == 1 << member
						&& (unit = (Sprite2) GameContext.teams[team].units.elementAt(member)).animation != null
						&& unit.healthChange != 0) {
					focusUnit = unit;
					freeCamera = false;
					// First frame: score the damage, apply it with health clamped at 0 so
					// buildLabel can update the unit, then take it off again; the lasting
					// change comes when the popup ends.
					if (popupStart == 0L) {
						popupStart = System.currentTimeMillis();
						applyScoreDamage(unit, team);
						unit.health += unit.healthChange;
						if (unit.health < 0) {
							unit.health = 0;
						}
						unit.buildLabel();
						unit.health -= unit.healthChange;
					} else if (System.currentTimeMillis() - popupStart <= 2000L) {
						int textWidth = GameContext.smallFont.measureText("" + unit.healthChange);
						// For 2000 ms the number rises from 13 to 60 pixels above the unit,
						// interpolated by elapsed time.
						data.drawText(g, unit.screenX + (unit.animation.frameWidth >> 1) - (textWidth >> 1) - 4,
								GameContext.interpolate(System.currentTimeMillis(), popupStart, 2000, unit.screenY - 13,
										unit.screenY - 60),
								"" + unit.healthChange, 16777215, false);
					} else {
						// Afterwards the damage is applied for good, a unit at or below 0 goes to
						// state 4, and popupStart 0 lets the next unit's popup start.
						unit.health += unit.healthChange;
						if (unit.health <= 0) {
							unit.setState(4);
						}
						unit.healthChange = 0;
						popupStart = 0L;
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Updates the unit's side score for its pending damage. A hit that would kill takes only the
	 * remaining health, so a unit with 30 health and damage -50 lowers the score by 30; otherwise
	 * the damage is added, negative or positive.
	 */
	public final void applyScoreDamage(Sprite2 unit, int team) {
		for (int i = 0; i < scores.length; i++) {
			if (scores[i][1] == GameContext.teams[team].side) {
				if (unit.health + unit.healthChange <= 0) {
					scores[i][0] = scores[i][0] - unit.health;
				} else {
					scores[i][0] = scores[i][0] + unit.healthChange;
				}
			}
		}
	}

	/**
	 * Places up to count units of a type at random spots on the ground: an empty cell with a solid
	 * cell below and 3 empty cells above (31 for type 21, about 62 pixels), where physics.isAreaClear
	 * agrees. Each unit gives up after 100 tries, so fewer may be placed.
	 */
	private void spawnObjects(int count, int type) {
		for (int n = 0; n < count; n++) {
			boolean placed = false;
			int tries = 0;
			while (!placed && tries < 100) {
				tries++;
				int x = data.randomInt(20, 748);
				int y = data.randomInt(20, 364);
				if (x % 2 == 1) {
					x++;
				}
				if (y % 2 == 1) {
					y++;
				}
				int row = y >> 1;
				int column = (x >> 1) / 32;
				int bit = (x >> 1) - 32 * column;
				if (Arena.isInGrid(column, row, bit) && (Arena.collisionMap[row][column] & 1 << bit) != 1 << bit
						&& (Arena.collisionMap[row + 1][column] & 1 << bit) == 1 << bit) {
					int clearance = 4;
					if (type == 21) {
						clearance = 32;
					}
					boolean clear = true;
					for (int k = 1; k < clearance; k++) {
						if (row - k < 0 || (Arena.collisionMap[row - k][column] & 1 << bit) == 1 << bit) {
							clear = false;
						}
					}
					if (clear && physics.isAreaClear(x, y, type)) {
						physics.addSprite(new Sprite2(screen, data, type, x, y, 0, (byte) 0));
						placed = true;
					}
				}
			}
		}
	}

	/**
	 * Spreads health evenly: the average team total is split over each team's living units, and
	 * each unit gets damage of its share minus its health, which showDamage then plays out. Teams
	 * with 400 and 200 average 300; a team of 3 living units gets 100 each, so a unit at 150 takes
	 * -50. A share of 0 or less becomes 10.
	 */
	private void equalizeHealth() {
		int total = 0;
		for (int team = 0; team < GameContext.teamCount; team++) {
			total += GameContext.teams[team].totalHealth;
		}
		int average = total / GameContext.teamCount;
		for (int team = 0; team < GameContext.teamCount; team++) {
			if (GameContext.teams[team].aliveCount != 0) {
				int share = average / GameContext.teams[team].aliveCount;
				for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
					if ((GameContext.teams[team].aliveMask & 1 << member) == 1 << member) {
						Sprite2 unit = (Sprite2) GameContext.teams[team].units.elementAt(member);
						if (share <= 0) {
							share = 10;
						}
						unit.healthChange = share - unit.health;
					}
				}
			}
			GameContext.teams[team].updateTotalHealth();
		}
	}

	/**
	 * Starts a CPU turn: training CPUs use slot 47, sound is muted while the CPU plans with
	 * GameContext.soundWasOn remembering it, and phase 17 shows the thinking icon.
	 */
	private void startCpuTurn() {
		if (GameContext.trainingMode) {
			GameContext.teams[currentPlayer].weapon = 47;
		}
		GameContext.soundWasOn = false;
		if (GameContext.soundEnabled) {
			GameContext.soundWasOn = true;
			GameContext.soundEnabled = false;
		}
		phase = 17;
		thinkingFrame = 0;
	}

	private void beginCpuThinking() {
		phase = 18;
	}

	/**
	 * Turns sound back on if it was on when the CPU turn started, unless the game is paused.
	 */
	private void restoreSound() {
		if (GameContext.soundWasOn && !GameScreen.paused) {
			GameContext.soundEnabled = true;
		}
	}

	/**
	 * Plans the CPU turn once: with no enemy in reach, or in training, the turn ends through phase
	 * 15; a planned shot goes to phase 29; otherwise the CPU may walk once per turn, phase 20 for
	 * direction 1 and 21 for 0, if planWalk's simulation shows movement that way or else the other.
	 */
	private void runCpuTurn() {
		if (findNearestEnemy()) {
			if (GameContext.trainingMode) {
				phase = 15;
				restoreSound();
				return;
			}
			if (chooseCpuWeapon()) {
				phase = 29;
				restoreSound();
			} else if (!GameContext.teams[currentPlayer].cpuWalked) {
				GameContext.teams[currentPlayer].cpuWalked = true;
				Sprite2 unit = (Sprite2) GameContext.teams[currentPlayer].units
						.elementAt(GameContext.teams[currentPlayer].activeIndex);
				int direction;
				// For a stored lastDirection of 0 or 1 both branches flip it, so successive moves
				// alternate direction; the new value is stored back.
				if (GameContext.teams[currentPlayer].cpuTarget.body.position.x >> 12 < unit.body.position.x >> 12) {
					if (GameContext.teams[currentPlayer].lastDirection != 1) {
						direction = 1;
					} else {
						direction = 0;
					}
				} else if (GameContext.teams[currentPlayer].lastDirection == 0) {
					direction = 1;
				} else {
					direction = 0;
				}
				GameContext.teams[currentPlayer].lastDirection = (byte) direction;
				if (planWalk(unit, (byte) direction) == 1) {
					if (direction == 1) {
						phase = 20;
					} else {
						phase = 21;
					}
				} else if (planWalk(unit, (byte) (direction ^= 1)) == 1) {
					if (direction == 1) {
						phase = 20;
					} else {
						phase = 21;
					}
				} else {
					phase = 15;
				}
				restoreSound();
			} else {
				phase = 15;
				restoreSound();
			}
		} else {
			phase = 15;
		}
		restoreSound();
	}

	/**
	 * Finds the closest enemy unit without flag 0x1000, on another side and, in missions, on a
	 * human team; only units closer than 1000 pixels count. The result goes into the team's
	 * cpuTarget and cpuTargetDistance.
	 */
	private boolean findNearestEnemy() {
		GameContext.teams[currentPlayer].cpuTargetDistance = 1000;
		boolean found = false;
		Sprite2 self = (Sprite2) GameContext.teams[currentPlayer].units.elementAt(GameContext.teams[currentPlayer].activeIndex);
		for (int team = 0; team < GameContext.teamCount; team++) {
			if (GameContext.teams[team].side != GameContext.teams[currentPlayer].side
					&& (GameContext.missionMode && !GameContext.teams[team].isCpu || !GameContext.missionMode)) {
				for (int member = 0; member < GameContext.teams[team].units.size(); member++) {
					Sprite2 other;
					int distance;
					if (((other = (Sprite2) GameContext.teams[team].units.elementAt(member)).flags & 0x1000) != 4096
							&& (distance = FixedMath.abs(Vec2.distance(self.body.position,
									other.body.position) >> 12)) < GameContext.teams[currentPlayer].cpuTargetDistance) {
						GameContext.teams[currentPlayer].cpuTargetDistance = distance;
						found = true;
						GameContext.teams[currentPlayer].cpuTarget = other;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Simulates a walk with a probe unit at the active unit's position facing the given way,
	 * stores where it ends in cpuWalkX, and returns 1 when that differs from the current pixel
	 * column.
	 */
	private byte planWalk(Sprite2 unit, byte direction) {
		Sprite2 probe = new Sprite2(screen, data, data.names[0], 0, unit.body.position.x >> 12,
				unit.body.position.y >> 12, 100 + 50 * GameContext.healthOption, (byte) 0);
		probe.label = unit.label;
		if (direction == 1) {
			unit.flags |= 1;
			probe.flags = probe.flags | 1;
		} else {
			unit.flags &= ~1;
			probe.flags = probe.flags & ~1;
		}
		probe.setState(1);
		GameContext.teams[currentPlayer].cpuWalkX = simulateWalk(probe, timeStep);
		if (GameContext.teams[currentPlayer].cpuWalkX >> 12 != unit.body.position.x >> 12) {
			return 1;
		}
		return 0;
	}

	/** Walks a probe until it stops and returns where it ended up. */
	private int simulateWalk(Sprite2 unit, int step) {
		// Each pass splits the step into step / GameContext.physicsStep + 1 substeps; a step 2.5 times
		// physicsStep gives 3 substeps of a third each.
		int stepTime = step;
		int lastX = unit.body.position.x;
		int stuck = 0;
		while ((unit.flags & 0x800) != 2048) {
			int dt = stepTime;
			if ((unit.flags & 1) == 1) {
				// The probe walks with x velocity 30 << 12 in its facing direction.
				unit.body.velocity.x = -122880;
			} else {
				unit.body.velocity.x = 122880;
			}
			if ((unit.flags & 8) == 8) {
				unit.flags |= 0x800;
				return unit.body.position.x;
			}
			if ((unit.flags & 0x80) != 128) {
				int steps;
				if ((steps = (FixedMath.divide(dt, GameContext.physicsStep) >> 12) + 1) != 0) {
					dt = FixedMath.divide(dt, steps << 12);
				}
				for (int s = 0; s < steps; s++) {
					unit.body.clearForce();
					if ((unit.flags & 0x40) != 64) {
						unit.body.addForce(SpriteWorld.gravity);
					}
					if (unit.body.position.x == lastX) {
						stuck++;
					}
					lastX = unit.body.position.x;
					int lastY = unit.body.position.y;
					unit.body.update(unit, dt);
					// Any of these stops the walk at the last position and sets flag 8: flag 0x80
					// after moving, falling faster than 80, flag 0x400000, or 20 substeps without
					// horizontal movement. The next pass then sets 0x800 and returns the x
					// position.
					if ((unit.flags & 0x80) == 128) {
						unit.body.position.x = lastX;
						unit.body.position.y = lastY;
						unit.flags |= 8;
						break;
					}
					if (unit.body.velocity.y >> 12 > 80) {
						unit.body.position.x = lastX;
						unit.body.position.y = lastY;
						unit.flags |= 8;
						break;
					}
					if (unit.body.position.x >> 12 == lastX >> 12 && unit.body.position.y >> 12 == lastY >> 12
							&& (unit.flags & 0x400000) == 4194304) {
						unit.body.position.x = lastX;
						unit.body.position.y = lastY;
						unit.flags |= 8;
						break;
					}
					if ((unit.flags & 0x400000) == 4194304) {
						unit.body.position.x = lastX;
						unit.body.position.y = lastY;
						unit.flags |= 8;
						break;
					}
					if (stuck >= 20) {
						unit.body.position.x = lastX;
						unit.body.position.y = lastY;
						unit.flags |= 8;
						break;
					}
				}
			}
		}
		return 0;
	}

	/** Picks weapon, angle and power for the computer player; true if a shot was planned. */
	private boolean chooseCpuWeapon() {
		LevelLayout team = GameContext.teams[currentPlayer];
		boolean chosen = false;
		int bestPriority = -1;
		int priority = 0;
		int bestDistance = 1000;
		Sprite2 self = (Sprite2) team.units.elementAt(team.activeIndex);
		int power = 0;
		int angle = 0;
		// First action of the turn: every slot with ammo (negative counts as unlimited) and
		// unlocked this round is tried, but only slots 7, 14, 21, 26 and 39 have a plan. A plan
		// replaces an earlier one when its priority is at least as high and its landing is closer
		// to the target.
		if (actionCount != 1) {
			for (byte slot = 0; slot < 49; slot++) {
				if ((team.ammo[slot] < 0 || team.ammo[slot] > 0)
						&& GameContext.turnCount / GameContext.teamCount >= GameContext.weaponInfo[GameContext.weaponSlot(slot)][1]) {
					switch (slot) {
					// Slot 7 sweeps 32 directions 5 degrees apart, from 0 when the target is to
					// the right and from 180 when to the left, each at powers 400 down to 50 in
					// steps of 50. A landing within 100 pixels of the target and over 100 from the
					// shooter qualifies, and one within 32 ends the search; targets 40 pixels away
					// or closer are skipped.
					case 7: {
						priority = 25;
						if (bestPriority > 25 || team.cpuTargetDistance <= 40) {
							break;
						}
						if (self.body.position.x <= team.cpuTarget.body.position.x) {
							self.flags &= ~1;
							angle = -5;
						} else {
							self.flags |= 1;
							angle = 185;
						}
						Sprite2 probe = new Sprite2(screen, data, 13, self.body.position.x >> 12,
								(self.body.position.y >> 12) - 12, 0, (byte) 0);
						for (int turn = 0; turn < 32; turn++) {
							if ((self.flags & 1) == 1) {
								angle -= 5;
							} else {
								angle += 5;
							}
							for (power = 400; power > 0; power -= 50) {
								probe.setHeading(power << 12, angle << 12);
								// The probe restarts from 12 pixels above the unit with its end
								// flags cleared before each simulated flight.
								probe.body.position.x = self.body.position.x;
								probe.body.position.y = self.body.position.y - 49152;
								probe.flags &= ~4;
								probe.flags &= ~8;
								probe.flags &= ~0x80;
								probe.flags &= ~0x800;
								simulateShot(probe, timeStep);
								int miss;
								if ((miss = FixedMath.abs(Vec2.distance(probe.body.position,
										team.cpuTarget.body.position) >> 12)) < bestDistance && miss < 100
										&& FixedMath.abs(Vec2.distance(probe.body.position,
												self.body.position) >> 12) > 100
										&& 25 >= bestPriority) {
									bestPriority = 25;
									bestDistance = miss;
									team.cpuAngle = angle;
									team.cpuPower = power;
									team.cpuFuse = 3000;
									team.weapon = slot;
									chosen = true;
									// The unit turns to face the way the shot goes: directions
									// over 90 up to 270 set flag 1.
									if (angle > 90 && angle <= 270) {
										self.flags = self.flags | 1;
									} else {
										self.flags = self.flags & ~1;
									}
									if (bestDistance <= 32) {
										power = 350;
										turn = 32;
										break;
									}
								}
							}
						}
						break;
					}
					// Slot 14 uses 16 directions with power steps of 20, needs a landing within 40
					// pixels of the target and over 80 from the shooter, and takes the fuse from
					// the simulated flight time, kept within 100..10000. The weapon used is drawn
					// from data.randomInt(14, 18), with 16 replaced by 15.
					case 14: {
						if (slot == 14) {
							priority = 30;
						}
						if (bestPriority > priority || team.cpuTargetDistance <= 40) {
							break;
						}
						if (self.body.position.x <= team.cpuTarget.body.position.x) {
							self.flags &= ~1;
							angle = -5;
						} else {
							self.flags |= 1;
							angle = 185;
						}
						Sprite2 probe = new Sprite2(screen, data, 14, self.body.position.x >> 12,
								(self.body.position.y >> 12) - 12, 0, (byte) 0);
						for (int turn = 0; turn < 16; turn++) {
							if ((self.flags & 1) == 1) {
								angle -= 5;
							} else {
								angle += 5;
							}
							for (power = 400; power > 0; power -= 20) {
								probe.setHeading(power << 12, angle << 12);
								probe.body.position.x = self.body.position.x;
								probe.body.position.y = self.body.position.y - 49152;
								probe.flags &= ~4;
								probe.flags &= ~8;
								probe.flags &= ~0x80;
								probe.flags &= ~0x800;
								int fuse = simulateShot(probe, timeStep);
								int miss;
								if ((miss = FixedMath.abs(Vec2.distance(probe.body.position,
										team.cpuTarget.body.position) >> 12)) < bestDistance && miss <= 40
										&& FixedMath.abs(Vec2.distance(probe.body.position,
												self.body.position) >> 12) > 80
										&& priority >= bestPriority) {
									bestPriority = priority;
									bestDistance = miss;
									team.cpuAngle = angle;
									team.cpuPower = power;
									team.cpuFuse = fuse;
									if (team.cpuFuse < 100) {
										team.cpuFuse = 100;
									}
									if (team.cpuFuse > 10000) {
										team.cpuFuse = 10000;
									}
									team.weapon = (byte) data.randomInt(14, 18);
									if (team.weapon == 16) {
										team.weapon = 15;
									}
									chosen = true;
									if (bestDistance <= 32) {
										power = 350;
										turn = 16;
										break;
									}
								}
							}
						}
						break;
					}
					// Slot 21 wins outright with priority 100 when the target is within 20 pixels.
					case 21: {
						priority = 100;
						if (bestPriority > 100 || team.cpuTargetDistance > 20) {
							break;
						}
						if (self.body.position.x <= team.cpuTarget.body.position.x) {
							self.flags = self.flags & ~1;
						} else {
							self.flags = self.flags | 1;
						}
						bestPriority = 100;
						team.cpuAngle = 0;
						team.cpuPower = power;
						team.cpuFuse = 3000;
						team.weapon = slot;
						chosen = true;
						break;
					}
					// Slot 26 aims straight at a point 10 pixels below the target's position with
					// power 200 and takes any landing over 40 pixels from the shooter that beats
					// the best so far. Merely trying it sets freeCameraBlocked, which blocks the free
					// camera for the rest of the turn.
					case 26: {
						freeCameraBlocked = true;
						priority = 31;
						if (bestPriority > 31) {
							break;
						}
						Sprite2 probe = new Sprite2(screen, data, 1, self.body.position.x >> 12,
								(self.body.position.y >> 12) - 12, 0, (byte) 0);
						angle = probe.body.position.relativeAngle(new Vec2(team.cpuTarget.body.position.x,
								team.cpuTarget.body.position.y + 40960)) >> 12;
						power = 200;
						probe.setHeading(200 << 12, angle << 12);
						simulateShot(probe, timeStep);
						int miss;
						if ((miss = FixedMath.abs(Vec2.distance(probe.body.position,
								team.cpuTarget.body.position) >> 12)) < bestDistance
								&& FixedMath.abs(Vec2.distance(probe.body.position, self.body.position) >> 12) > 40
								&& 31 >= bestPriority) {
							bestPriority = 31;
							bestDistance = miss;
							team.cpuAngle = angle;
							team.cpuPower = 200;
							team.cpuFuse = 0;
							team.weapon = slot;
							chosen = true;
							if (angle > 90 && angle <= 270) {
								self.flags |= 1;
							} else {
								self.flags &= ~1;
							}
						}
						break;
					}
					// Slot 39 simulates a type-19 unit dropped 12 pixels toward the target and,
					// when it lands closer than the best so far and over 80 pixels away, picks one
					// of slots 38..40 through data.randomInt with a 5000 ms fuse.
					case 39: {
						if (slot == 39) {
							priority = 34;
						}
						if (bestPriority > priority) {
							break;
						}
						Sprite2 probe;
						if (self.body.position.x <= team.cpuTarget.body.position.x) {
							self.flags &= ~1;
							probe = new Sprite2(screen, data, 19, (self.body.position.x >> 12) + 12,
									(self.body.position.y >> 12) - 12, 0, (byte) 0);
						} else {
							self.flags |= 1;
							probe = new Sprite2(screen, data, 19, (self.body.position.x >> 12) - 12,
									(self.body.position.y >> 12) - 12, 0, (byte) 0);
						}
						simulateShot(probe, timeStep);
						int miss;
						if ((miss = FixedMath.abs(Vec2.distance(probe.body.position,
								team.cpuTarget.body.position) >> 12)) < bestDistance
								&& FixedMath.abs(Vec2.distance(probe.body.position, self.body.position) >> 12) > 80
								&& priority >= bestPriority) {
							bestPriority = priority;
							bestDistance = miss;
							team.cpuAngle = angle;
							team.cpuPower = power;
							team.cpuFuse = 5000;
							team.weapon = (byte) data.randomInt(38, 40);
							chosen = true;
						}
						break;
					}
					default:
						break;
					}
				}
			}
			return chosen;
		}
		// Second shot of a slot-26 turn (actionCount 1): aims at the target again with power 200; if
		// the probe would land within 40 pixels of the shooter the earlier aim is kept, and either
		// way a shot is reported as planned.
		freeCameraBlocked = true;
		Sprite2 probe = new Sprite2(screen, data, 1, self.body.position.x >> 12, (self.body.position.y >> 12) - 12, 0,
				(byte) 0);
		int aimDegrees = probe.body.position.relativeAngle(new Vec2(team.cpuTarget.body.position.x,
				team.cpuTarget.body.position.y + 40960)) >> 12;
		probe.setHeading(200 << 12, aimDegrees << 12);
		simulateShot(probe, timeStep);
		if (FixedMath.abs(Vec2.distance(probe.body.position, self.body.position) >> 12) > 40) {
			team.cpuAngle = aimDegrees;
			team.cpuPower = 200;
			team.cpuFuse = 0;
			team.weapon = 26;
			chosen = true;
			if (aimDegrees > 90 && aimDegrees <= 270) {
				self.flags |= 1;
			} else {
				self.flags &= ~1;
			}
		} else {
			chosen = true;
		}
		return chosen;
	}

	private static int cpuWalkDirection() {
		return 0;
	}

	private void restartCpuTurn() {
		startCpuTurn();
	}

	/**
	 * Runs the CPU's action phases once per call: walking (20, 21), turning the planned aim into
	 * aimAngle (29), firing (30), waiting (31, 32) and restarting for a second shot (33).
	 */
	public final void updateCpu() {
		switch (phase) {
		case 19:
			return;
		case 20:
			// Walking ends when the unit gets flag 0x400000 or comes within 8 pixels of cpuWalkX;
			// it is then stopped, snapped 8 pixels from cpuWalkX, and phase 15 ends the turn.
			if ((GameContext.teams[currentPlayer].activeUnit.flags & 0x400000) == 4194304) {
				GameContext.teams[currentPlayer].activeUnit.setState(0);
				GameContext.teams[currentPlayer].activeUnit.body.position.x = GameContext.teams[currentPlayer].cpuWalkX + 32768;
				GameContext.teams[currentPlayer].activeUnit.body.velocity.x = 0;
				GameContext.teams[currentPlayer].activeUnit.body.velocity.y = 0;
				phase = 15;
				return;
			}
			if (GameContext.teams[currentPlayer].activeUnit.body.position.x > GameContext.teams[currentPlayer].cpuWalkX + 32768) {
				if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
					GameContext.teams[currentPlayer].activeUnit.flags |= 1;
					GameContext.teams[currentPlayer].activeUnit.setState(1);
					return;
				}
				break;
			}
			GameContext.teams[currentPlayer].activeUnit.setState(0);
			GameContext.teams[currentPlayer].activeUnit.body.position.x = GameContext.teams[currentPlayer].cpuWalkX + 32768;
			GameContext.teams[currentPlayer].activeUnit.body.velocity.x = 0;
			GameContext.teams[currentPlayer].activeUnit.body.velocity.y = 0;
			phase = 15;
			return;
		case 21:
			if ((GameContext.teams[currentPlayer].activeUnit.flags & 0x400000) == 4194304) {
				GameContext.teams[currentPlayer].activeUnit.setState(0);
				GameContext.teams[currentPlayer].activeUnit.body.position.x = GameContext.teams[currentPlayer].cpuWalkX - 32768;
				GameContext.teams[currentPlayer].activeUnit.body.velocity.x = 0;
				GameContext.teams[currentPlayer].activeUnit.body.velocity.y = 0;
				phase = 15;
				return;
			}
			if (GameContext.teams[currentPlayer].activeUnit.body.position.x < GameContext.teams[currentPlayer].cpuWalkX - 32768) {
				if ((GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
					GameContext.teams[currentPlayer].activeUnit.flags &= ~1;
					GameContext.teams[currentPlayer].activeUnit.setState(1);
					return;
				}
				break;
			}
			GameContext.teams[currentPlayer].activeUnit.setState(0);
			GameContext.teams[currentPlayer].activeUnit.body.position.x = GameContext.teams[currentPlayer].cpuWalkX - 32768;
			GameContext.teams[currentPlayer].activeUnit.body.velocity.x = 0;
			GameContext.teams[currentPlayer].activeUnit.body.velocity.y = 0;
			phase = 15;
			return;
		case 22:
		case 23:
		case 24:
		case 25:
			return;
		case 26:
			aimAngle += 3;
			switch (GameContext.teams[currentPlayer].weapon) {
			case 4:
				if (aimAngle > 90) {
					aimAngle = 90;
				}
				break;
			case 13:
				if (aimAngle > 45) {
					aimAngle = 45;
				}
				break;
			case 24:
				break;
			case 44:
				aimAngle = 0;
				break;
			default:
				if (aimAngle > 90) {
					aimAngle = 90;
				}
				break;
			}
			break;
		case 27:
			aimAngle -= 3;
			switch (GameContext.teams[currentPlayer].weapon) {
			case 4:
				if (aimAngle < 0) {
					aimAngle = 0;
				}
				break;
			case 13:
				if (aimAngle < -45) {
					aimAngle = -45;
				}
				break;
			case 24:
				break;
			case 44:
				aimAngle = 0;
				break;
			default:
				if (aimAngle < -90) {
					aimAngle = -90;
				}
				break;
			}
			break;
		case 28:
			return;
		case 29:
			// The planned absolute direction becomes aimAngle through toAimAngle, so
			// getAimDirection, with the facing flag chooseCpuWeapon set, gives the same direction
			// back.
			aimAngle = toAimAngle(GameContext.teams[currentPlayer].cpuAngle);
			switch (GameContext.teams[currentPlayer].weapon) {
			case 2:
			case 7:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 21:
			case 26:
			case 38:
			case 39:
			case 40:
				phase = 30;
				break;
			default:
				break;
			}
			actionTimer = 0;
			return;
		case 30: {
			Sprite2 shot;
			switch (GameContext.teams[currentPlayer].weapon) {
			case 2:
				if (GameContext.teams[currentPlayer].activeUnit.state == 13) {
					phase = 32;
					idleCounter = 0;
					idleWait = true;
					break;
				}
				return;
			case 7:
				cpuFire(13);
				return;
			case 14:
				cpuFire(14);
				return;
			case 15:
				cpuFire(16);
				return;
			case 17:
			case 19:
				cpuFire(18);
				return;
			case 18:
				cpuFire(15);
				return;
			case 21:
				cpuMelee();
				return;
			case 26:
				cpuFire(1);
				return;
			case 38:
				// Slots 38..40 drop their unit 12 pixels toward the target's side and 12 pixels
				// above the shooter, without launching it.
				shot = GameContext.teams[currentPlayer].activeUnit.body.position.x
						<= GameContext.teams[currentPlayer].cpuTarget.body.position.x
						? new Sprite2(screen, data, 28,
								(GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12) + 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0)
						: new Sprite2(screen, data, 28,
								(GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12) - 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				physics.addSprite(shot);
				focusUnit = physics.getLastSprite();
				phase = 31;
				break;
			case 39:
				shot = GameContext.teams[currentPlayer].activeUnit.body.position.x
						<= GameContext.teams[currentPlayer].cpuTarget.body.position.x
						? new Sprite2(screen, data, 19,
								(GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12) + 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0)
						: new Sprite2(screen, data, 19,
								(GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12) - 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				physics.addSprite(shot);
				focusUnit = physics.getLastSprite();
				phase = 31;
				break;
			case 40:
				shot = GameContext.teams[currentPlayer].activeUnit.body.position.x
						<= GameContext.teams[currentPlayer].cpuTarget.body.position.x
						? new Sprite2(screen, data, 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12) + 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0)
						: new Sprite2(screen, data, 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12) - 12,
								(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
				physics.addSprite(shot);
				focusUnit = physics.getLastSprite();
				phase = 31;
				break;
			default:
				return;
			}
			actionCount++;
			return;
		}
		case 31:
		case 32:
			if (!hasPendingDamage() && !checkRoundEnd()) {
				switch (GameContext.teams[currentPlayer].weapon) {
				case 7:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 26:
				case 38:
				case 39:
				case 40: {
					int direction;
					if ((direction = cpuWalkDirection()) == -1
							&& (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						focusUnit = GameContext.teams[currentPlayer].activeUnit;
						GameContext.teams[currentPlayer].activeUnit.flags |= 1;
						GameContext.teams[currentPlayer].activeUnit.setState(1);
					}
					if (direction == 1 && (GameContext.teams[currentPlayer].activeUnit.flags & 2) == 2) {
						focusUnit = GameContext.teams[currentPlayer].activeUnit;
						GameContext.teams[currentPlayer].activeUnit.flags &= ~1;
						GameContext.teams[currentPlayer].activeUnit.setState(1);
					}
					return;
				}
				default:
					break;
				}
			}
			break;
		case 33:
			// Phase 33 follows the first slot-26 shot; a fresh CPU turn then plans the second shot
			// with actionCount at 1.
			restartCpuTurn();
			break;
		default:
			break;
		}
	}

	/** Flies a probe shot until it lands; returns an estimated flight time. */
	private int simulateShot(Sprite2 unit, int step) {
		int rounds = 0;
		if (unit == null) {
			return 3000;
		}
		int stepTime = step;
		while ((unit.flags & 0x800) != 2048) {
			int dt = stepTime;
			if ((unit.flags & 8) == 8) {
				unit.flags |= 0x800;
				// On landing the flight time is stepTime times rounds, cut to whole units and
				// multiplied by 1000; a step of 2048 (0.5) over 7 rounds gives 3 units, so 3000.
				return (FixedMath.multiply(stepTime, rounds << 12) >> 12) * 1000;
			}
			if ((unit.flags & 0x80) != 128) {
				int steps;
				// Substeps as in simulateWalk: step / GameContext.physicsStep + 1 of them.
				if ((steps = (FixedMath.divide(dt, GameContext.physicsStep) >> 12) + 1) != 0) {
					dt = FixedMath.divide(dt, steps << 12);
				}
				for (int s = 0; s < steps; s++) {
					unit.body.clearForce();
					// Gravity acts unless flag 0x40, wind unless flag 0x20, and with flag 0x40000
					// a pull of four times the offset to targetX/targetY.
					if ((unit.flags & 0x40) != 64) {
						unit.body.addForce(SpriteWorld.gravity);
					}
					if ((unit.flags & 0x20) != 32) {
						unit.body.addForce(SpriteWorld.wind);
					}
					if ((unit.flags & 0x40000) == 262144) {
						Vec2 pull = new Vec2();
						pull.x = (targetX << 12) - unit.body.position.x << 2;
						pull.y = (targetY << 12) - unit.body.position.y << 2;
						unit.body.addForce(pull);
					}
					// Only these probe types move: types 1, 12, 13 and 19 land on flag 0x80 or 4,
					// types 14 and 16 only on 0x80. Any other type never lands and reaches the
					// 200-round limit, which returns 3000.
					switch (unit.type) {
					case 1:
					case 12:
					case 13:
					case 19:
						unit.body.updateStatic(unit, dt);
						if ((unit.flags & 0x80) == 128 || (unit.flags & 4) == 4) {
							unit.flags |= 8;
						}
						break;
					case 14:
					case 16:
						unit.body.updateStatic(unit, dt);
						if ((unit.flags & 0x80) == 128) {
							unit.flags |= 8;
						}
						break;
					default:
						break;
					}
				}
				if (++rounds > 200) {
					return 3000;
				}
			}
		}
		return 3000;
	}

	/**
	 * CPU action for slot 21: state 15 on the unit does the work while phase 31 waits.
	 */
	private void cpuMelee() {
		GameContext.teams[currentPlayer].activeUnit.setState(15);
		phase = 31;
		actionCount++;
	}

	/**
	 * Fires the CPU's planned shot of the given type with the cpuPower, cpuAngle and cpuFuse
	 * chosen by chooseCpuWeapon, then waits in phase 31.
	 */
	private void cpuFire(int type) {
		Sprite2 shot;
		focusUnit = shot = new Sprite2(screen, data, type, GameContext.teams[currentPlayer].activeUnit.body.position.x >> 12,
				(GameContext.teams[currentPlayer].activeUnit.body.position.y >> 12) - 12, 0, (byte) 0);
		shot.setHeading(GameContext.teams[currentPlayer].cpuPower << 12, GameContext.teams[currentPlayer].cpuAngle << 12);
		shot.duration = GameContext.teams[currentPlayer].cpuFuse;
		physics.addSprite(shot);
		phase = 31;
		actionCount++;
	}
}
