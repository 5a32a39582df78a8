/*
 * Loads a versus match once, with BattlePanel.loadStep, and then tests the world's rules in it.
 * Each test mostly rebuilds the collision map as flat land from a chosen height and makes a new
 * SpriteWorld. It places the match's own units or new shots, then steps frames in drawWorld's
 * order: particles, sprite update, collision resolution, paint. Positions and speeds are fixed
 * point with 12 fraction bits, so pixel p is p << 12 and a value >> 12 is back in pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the battle's world (issue 6), stepped frame by frame as BattlePanel's drawWorld
 * steps them, in the land, teams and score table of a versus match that BattlePanel.loadStep built.
 */
public class PhysicsTest {
    private static GameContext data;
    private static BattlePanel battle;
    private static Graphics g;

    @BeforeClass
    public static void versusMatchLoaded() throws Exception {
        start();
        // the first key after start can be lost to showNotify, which clears the keys
        while (game.state == 16) {
            press(LEFT_SOFT);
        }
        waitForState(7);
        // Confirming the first language leads to the main menu, state 10; the match is then built
        // by hand below.
        press(FIRE);
        waitForState(10);
        // what GameScreen's states 11 and 12 do, stepped here so that the menu's loop leaves it alone
        data = game.mainGameContext;
        // The arena is set on data before the BattlePanel is built from data. The panel is also
        // set as the game's battle screen, so the game's own references reach this one.
        data.arena = new Arena(game, data);
        battle = game.mainBattleScreen = new BattlePanel(game, data);
        BattlePanel.loadFont();
        // loadStep is called until Arena.stage reaches 100, at which point the match's land, teams
        // and scores exist.
        while (Arena.stage != 100) {
            battle.loadStep();
        }
        battle.timeStep = FixedMath.parse("0.09");
        // The off-screen graphics give paintSprites something to draw on.
        g = Image.createImage(240, 320).getGraphics();
    }

    /** A new world over level land from y = top down (384: no land), with no wind. */
    private static void land(int top) {
        // The map is 192 rows of 12 32-bit words, one bit per 2 x 2 pixel cell, so 384 x 768
        // pixels. With top 300, rows 150 to 191 are all ones (-1); with top 384, row 192 is never
        // reached, so there is no land.
        for (int row = 0; row < 192; row++) {
            for (int word = 0; word < 12; word++) {
                Arena.collisionMap[row][word] = row >= top >> 1 ? -1 : 0;
            }
        }
        // A new SpriteWorld drops the sprites of earlier tests.
        battle.physics = new SpriteWorld(game, data);
        // Wind is static and a test may have set it, so it is cleared here.
        SpriteWorld.wind.x = 0;
    }

    /** A unit of the match, put at (x, y) in the world. */
    private static Sprite2 unit(int team, int member, int x, int y) {
        Sprite2 unit = (Sprite2) GameContext.teams[team].units.elementAt(member);
        // The unit is reset at (x, y) in fixed point; for example 200 becomes 200 << 12 = 819200.
        unit.body.reset(x << 12, y << 12, unit.mass);
        battle.physics.addSprite(unit);
        return unit;
    }

    /** A weapon fired as BattlePanel.fireProjectile fires it. */
    private static Sprite2 shot(int type, int x, int y, int speed, int degrees) {
        Sprite2 shot = new Sprite2(game, data, type, x, y, 0, (byte) 0);
        // Speed and heading in degrees are shifted into fixed point before setHeading.
        shot.setHeading(speed << 12, degrees << 12);
        battle.physics.addSprite(shot);
        return shot;
    }

    /** Frames as BattlePanel.drawWorld runs them. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            data.particles.update(battle.timeStep);
            battle.physics.updateSprites(battle.timeStep);
            battle.physics.resolveCollisions();
            battle.physics.paintSprites(g, Arena.cameraX(), Arena.cameraY());
        }
    }

    private static boolean solid(int x, int y) {
        // A pixel maps to cell (x >> 1, y >> 1), then to word cell / 32 and bit cell % 32. For
        // (400, 300): cell column 200 is word 6, bit 8, in row 150.
        return (Arena.collisionMap[y >> 1][(x >> 1) / 32] & 1 << (x >> 1) % 32) != 0;
    }

    private static void assertAtRestOnLand(Sprite2 unit) {
        int x = unit.body.position.x >> 12;
        int y = unit.body.position.y >> 12;
        // Standing means the unit's own pixel is free and the pixel two below, one cell down, is
        // land.
        assertTrue("stands on land at " + x + "," + y, !solid(x, y) && solid(x, y + 2));
        assertEquals(0, unit.body.velocity.x);
        assertEquals(0, unit.body.velocity.y);
        assertEquals(0, unit.state);
        assertTrue(battle.physics.allSpritesReady());
    }

    private static int scoreTotal() {
        int total = 0;
        // Adds column 0 of each score row, so a drop in the sum shows a loss charged to the table.
        for (int i = 0; i < battle.scores.length; i++) {
            total += battle.scores[i][0];
        }
        return total;
    }

    @Test
    public void aBodyDroppedOverLandComesToRestOnIt() {
        land(300);
        Sprite2 unit = unit(0, 0, 200, 100);
        // After 8 frames it is still falling, so the world must report it busy.
        frames(8);
        assertFalse("busy while it falls", battle.physics.allSpritesReady());
        frames(40);
        assertAtRestOnLand(unit);
        assertTrue("a fall of 200 pixels hurts", unit.healthChange < 0);
    }

    @Test
    public void aBodyOverACraterFallsIntoIt() {
        land(300);
        // The unit starts one pixel above the surface at 300.
        Sprite2 unit = unit(0, 1, 400, 299);
        frames(5);
        // The land is carved under the unit once it has settled, so it must start falling again.
        data.arena.carve((short) 400, (short) 300, (byte) 3, 1);
        frames(40);
        assertAtRestOnLand(unit);
        assertTrue("down in the crater", (unit.body.position.y >> 12) > 330);
    }

    @Test
    public void windBendsAShotsPathButNotAGrenades() {
        int[] missileX = new int[2];
        int[] grenadeX = new int[2];
        // The same two shots are fired in two rounds, first with no wind and then with 100 pixels
        // of wind in fixed point, to compare where each has got to after 10 frames.
        for (int wind = 0; wind < 2; wind++) {
            land(300);
            SpriteWorld.wind.x = wind * 100 << 12;
            Sprite2 missile = shot(13, 100, 280, 200, 45);
            Sprite2 grenade = shot(14, 100, 280, 200, 45);
            frames(10);
            missileX[wind] = missile.body.position.x >> 12;
            grenadeX[wind] = grenade.body.position.x >> 12;
        }
        assertTrue("blown downwind: " + missileX[0] + " -> " + missileX[1], missileX[1] > missileX[0] + 20);
        // The grenade's x is equal in both rounds, so wind has no effect on it at all.
        assertEquals(grenadeX[0], grenadeX[1]);
    }

    @Test
    public void anExplosionsDamageFallsOffWithDistance() {
        land(300);
        // The units stand 10 and 40 pixels from where the shot will land at x 400.
        Sprite2 near = unit(1, 0, 410, 299);
        Sprite2 far = unit(1, 1, 440, 299);
        frames(3);
        // A heading of 270 degrees is straight down, as the angle test below shows, so the missile
        // strikes the land at (400, 300).
        Sprite2 missile = shot(13, 400, 250, 200, 270);
        frames(6);
        // it went off on the land: a crater, particles and a blast that hurts by distance
        assertTrue((missile.flags & 8) != 0);
        // The impact cell no longer counts as land.
        assertFalse(solid(400, 300));
        assertTrue(data.particles.liveCount > 0);
        // Both units take damage, and the nearer one takes more, which makes its healthChange the
        // more negative.
        assertTrue("near " + near.healthChange + ", far " + far.healthChange, near.healthChange < far.healthChange && far.healthChange < 0);
    }

    @Test
    public void aUnitThatFallsIntoTheWaterIsLost() {
        // With no land, the unit falls straight into the water.
        land(384);
        Sprite2 unit = unit(0, 2, 300, 300);
        int health = unit.health;
        int scores = scoreTotal();
        // The loop stops in the frame the unit reaches waterLevel, at most 30 frames, so the
        // asserts see that frame and no later one.
        for (int i = 0; i < 30 && (unit.body.position.y >> 12) < Arena.waterLevel; i++) {
            frames(1);
        }
        // lost in the frame it reaches the water
        assertTrue((unit.body.position.y >> 12) >= Arena.waterLevel);
        assertEquals(0, unit.health);
        assertEquals(5, unit.state);
        // The score total falls by exactly the health the unit had.
        assertEquals(scores - health, scoreTotal());
    }

    @Test
    public void aHealthCrateIsPickedUp() {
        land(300);
        Sprite2 unit = unit(0, 3, 500, 299);
        int health = unit.health;
        // Type 8 is dropped 100 pixels above the unit at the same x, so it falls onto the unit.
        Sprite2 crate = new Sprite2(game, data, 8, 500, 200, 0, (byte) 0);
        battle.physics.addSprite(crate);
        frames(40);
        // The pick-up adds 25 health.
        assertEquals(health + 25, unit.health);
        assertTrue((crate.flags & 8) != 0);
        // After the pick-up only the unit is left in the world.
        assertEquals(1, battle.physics.sprites.size);
    }

    @Test
    public void aBodyAtTheGridsEdgeMovesWithoutFault() {
        land(300);
        // below the last row, moving up and to the right: its step lands in the grid
        Sprite2 low = unit(0, 0, 200, 384);
        // 2048 is half a pixel in fixed point, so the unit starts just below the last row.
        low.body.position.y += 2048;
        low.body.velocity.x = 50 << 12;
        low.body.velocity.y = -50 << 12;
        // body.update is called directly with the unit; the test asks only that this step
        // completes without an exception.
        low.body.update(low, battle.timeStep);
        // just right of the grid, moving left into land three cells high: a wall
        Sprite2 right = unit(0, 1, 768, 360);
        // 1024 puts the unit a quarter pixel right of the grid's 768-pixel width.
        right.body.position.x += 1024;
        right.body.velocity.x = -50 << 12;
        right.body.update(right, battle.timeStep);
        // The wall stops the leftward move, so the unit does not end up inside the grid.
        assertTrue((right.body.position.x >> 12) >= 768);
    }

    @Test
    public void theAimAtATargetLevelLeftStraightAboveOrBelow() {
        Vec2 self = new Vec2(100 << 12, 100 << 12);
        // relativeAngle returns degrees in fixed point, with y growing downward: a target to the
        // left gives 180, above gives 90 and below gives 270.
        assertEquals(180, self.relativeAngle(new Vec2(50 << 12, 100 << 12)) >> 12);
        assertEquals(90, self.relativeAngle(new Vec2(100 << 12, 50 << 12)) >> 12);
        assertEquals(270, self.relativeAngle(new Vec2(100 << 12, 150 << 12)) >> 12);
    }

    @Test
    public void aSearchForATypeThatNoSpriteHasFindsNone() {
        land(300);
        unit(0, 0, 200, 299);
        // A type that no sprite in the world has yields null rather than some other sprite.
        assertNull(battle.physics.findSpriteByType(33));
    }

    @Test
    public void aSparkIsDrawnWithTheSheetsLastFrameBeforeItGoes() {
        data.particles.clear();
        // One kind 2 particle is spawned with zero velocity and a life of 1999.
        data.particles.spawn((byte) 2, 100, 100, 0, 0, 1999);
        data.particles.update(battle.timeStep);
        assertEquals(1, data.particles.liveCount);
        for (int i = 0; i < data.particles.particles.length; i++) {
            if (data.particles.particles[i].kind == 2) {
                // The frame index is (131 * life) >> 16. At 1999 this is 261869 >> 16 = 3, and it
                // stays 3 down to a life of about 1501, so after one step the spark still draws
                // frame 3.
                assertEquals(3, (131 * data.particles.particles[i].life) >> 16);
            }
        }
    }
}
