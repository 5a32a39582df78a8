/*
 * Keeps the list of live sprites and advances them each frame. updateSprites retires sprites
 * marked with flag 0x08 and moves the rest in equal fixed-point substeps. paintSprites converts
 * positions to screen pixels, lets each sprite update itself against this world, draws the visible
 * ones and fills renderList. resolveCollisions reads renderList and renderCount, so it only sees
 * what the latest paintSprites call put there; it filters pairs by collisionGroup and passes them
 * to small handlers that change flags, health, velocity and shared GameContext and BattlePanel
 * state. The public update methods are per-sprite state machines that set and clear the busy flag
 * 0x8000 that allSpritesReady checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Holds the world's sprites and runs their physics, drawing, collisions and state updates
public final class SpriteWorld {
    private GameScreen game;
    /**
     * Supplies the sprite pool, random numbers, sound, particles and arena that the handlers below
     * use.
     */
    private GameContext gameState;
    /**
     * Master list in insertion order; updateSprites removes entries from it, which shifts the
     * indices of the sprites after them.
     */
    public ObjectList sprites;
    /**
     * Rebuilt on every paintSprites call with each non-null sprite, drawn or not, and read pair by
     * pair by resolveCollisions.
     */
    public ObjectList renderList;
    /**
     * Number of sprites added to renderList by the last paint; resolveCollisions returns at once
     * when it is below 2.
     */
    private int renderCount;
    /**
     * Static, so every world shares it; each constructor replaces it from GameContext.gravityY.
     */
    public static Vec2 gravity;
    /**
     * Created once when the class loads and not replaced anywhere here, so a value set on it
     * carries over to new worlds.
     */
    public static Vec2 wind = new Vec2(0, 0);
    /**
     * Reset to zero by every constructor; only sprites carrying flag 0x200000, which updateState
     * sets in state 16, feel it.
     */
    public static Vec2 thrust;

    public SpriteWorld(GameScreen game, GameContext gameState) {
        this.game = game;
        this.gameState = gameState;
        // Because these are statics, the most recently built world decides the gravity and thrust
        // that every instance uses.
        gravity = new Vec2(0, GameContext.gravityY);
        thrust = new Vec2(0, 0);
        sprites = new ObjectList(40, 10);
        renderList = new ObjectList(40, 10);
    }

    public final void addSprite(Sprite2 sprite) {
        sprites.add(sprite);
    }

    public final Sprite2 getLastSprite() {
        // Returns the most recently added sprite that is still in the list.
        return sprites.get(sprites.size - 1);
    }

    public final Sprite2 findSpriteByType(int type) {
        // Scans in list order, so the first sprite of that type wins; returns null when none
        // matches.
        Sprite2 sprite = null;
        for (int i = 0; i < sprites.size; i++) {
            sprite = sprites.get(i);
            if (sprite.type == type) return sprite;
        }
        return null;
    }

    public final void updateSprites(int frameDt) {
        int physicsStep = GameContext.physicsStep;
        // Each sprite is either retired or simulated in one call, not both: flag 0x08 sends it to
        // the removal branch, otherwise it gets one or more physics substeps of equal length.
        for (int i = 0; i < sprites.size; i++) {
            Sprite2 s;
            if ((s = sprites.get(i)) != null) {
                // A type 0 sprite with flag 0x08 stays in the list, so this branch runs for it
                // again on every call.
                if ((s.flags & 0x08) == 8) {
                    // Removing the goal crate (type 6, spawnCount 48) may end the round. In a
                    // mission it is won (2) once collected (goalReached not 0) with no team from
                    // index 1 up left with units, and lost (3) if it was never collected.
                    if (s.type == 6 && s.spawnCount == 48) {
                        if (GameContext.missionMode) {
                            boolean enemiesGone = true;
                            if (GameContext.goalReached != 0) {
                                for (int p = 1; p < GameContext.teamCount; p++) {
                                    if (GameContext.teams[p].aliveCount != 0) { enemiesGone = false; break; }
                                }
                                if (enemiesGone == true) {
                                    game.mainBattleScreen.phase = 10;
                                    game.mainBattleScreen.roundResult = 2;
                                }
                            } else {
                                game.mainBattleScreen.phase = 10;
                                game.mainBattleScreen.roundResult = 3;
                            }
                        }
                        // This check comes after the mission test, so in challenge mode a loss
                        // written here replaces any mission result set above.
                        if (GameContext.challengeMode && (GameContext.goalReached == 0 || GameContext.targetsHit < 5)) {
                            game.mainBattleScreen.phase = 10;
                            game.mainBattleScreen.roundResult = 3;
                        }
                    }
                    // Flag 0x0800 marks the sprite finished, which allSpritesReady and
                    // resolveCollisions treat as inert.
                    s.flags |= 0x0800;
                    // Units (type 0) stay in the list and are put into state 5, which holds the
                    // last death frame; every other type leaves the list.
                    if (s.type != 0) {
                        sprites.remove(i);
                        // A pooled sprite is reset and marked free again when removed, so
                        // its poolIndex must be a valid index into gameState.spritePool.
                        if (s.pooled == 1) {
                            gameState.spritePool[s.poolIndex].reset();
                            gameState.spritePool[s.poolIndex].free = 1;
                        } else {
                            // A sprite not taken from the pool is only dropped from the list, and
                            // the collector is asked to run.
                            System.gc();
                        }
                    } else {
                        s.setState(5);
                    }
                } else {
                    int ticks, dt = frameDt;
                    // ticks is the whole number of physicsStep lengths in frameDt plus one, and dt
                    // becomes frameDt split evenly over them, so each substep is shorter than
                    // physicsStep. For example, a frameDt of two steps divides to 2.0, gives ticks
                    // 3 and a dt of two thirds of physicsStep.
                    if ((ticks = FixedMath.toInt(FixedMath.divide(dt, physicsStep)) + 1) != 0)
                        dt = FixedMath.divide(dt, FixedMath.fromInt(ticks));
                    for (int p = 0; p < ticks; p++) {
                        // Forces are rebuilt from nothing on each substep, so gravity, wind and
                        // the others count once per substep and do not pile up.
                        s.body.clearForce();
                        // Flag 0x40 or 0x01000000 exempts a sprite from gravity; 0x20 exempts it
                        // from wind.
                        if ((s.flags & 0x40) != 64 && (s.flags & 0x01000000) != 16777216) s.body.addForce(gravity);
                        if ((s.flags & 0x20) != 32) s.body.addForce(wind);
                        if ((s.flags & 0x200000) == 2097152) s.body.addForce(thrust);
                        // Flag 0x040000 adds a spring-like pull toward the BattlePanel target:
                        // four times the offset between that pixel point, moved into 20.12, and
                        // the sprite's position.
                        if ((s.flags & 0x040000) == 262144) s.body.addForce(FixedMath.subtract(BattlePanel.targetX << 12, s.body.position.x) << 2, FixedMath.subtract(BattlePanel.targetY << 12, s.body.position.y) << 2);
                        switch (s.type) {
                            case 0:
                                // A unit in state 4 or 5 loses its horizontal velocity and force,
                                // so it can only move vertically.
                                if (s.state == 5 || s.state == 4) {
                                    s.body.velocity.x = 0;
                                    s.body.force.x = 0;
                                }
                                s.body.update(s, dt);
                                // Clears flag 0x100000 after every unit substep; resolveCollisions
                                // clears the same bit.
                                s.flags &= 0xffefffff;
                                break;
                            case 1:
                                s.body.updateStatic(s, dt);
                                break;
                            case 34:
                                // Type 34 is integrated here instead of by its body: velocity
                                // gains force over mass times dt, then the position moves in steps
                                // of unit length.
                                s.body.velocity.x += FixedMath.multiply(FixedMath.divide(s.body.force.x, s.body.mass), dt);
                                s.body.velocity.y += FixedMath.multiply(FixedMath.divide(s.body.force.y, s.body.mass), dt);
                                int sweep;
                                // sweep is the distance to travel this substep, and the loop runs
                                // its whole-number part times, each pass adding velocity*dt/sweep.
                                // With velocity (3.0, 4.0) and dt 1.0, sweep is 5.0 and five
                                // passes add (0.6, 0.8) each, 3.0 and 4.0 in total. A sweep of 4.5
                                // gives four passes, and one under 1.0 gives none.
                                for (int iy = (sweep = FixedMath.multiply(s.body.velocity.length(), dt)) >> 12; iy > 0; iy--) {
                                    s.body.position.x += FixedMath.divide(FixedMath.multiply(s.body.velocity.x, dt), sweep);
                                    s.body.position.y += FixedMath.divide(FixedMath.multiply(s.body.velocity.y, dt), sweep);
                                }
                                break;
                            case 32:
                                // Type 32 moves only while in state 0.
                                if (s.state == 0) s.body.updateStatic(s, dt);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 28:
                            case 29:
                            case 30:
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
                                s.body.updateStatic(s, dt);
                                break;
                            // Other types still receive the forces above but are not moved here.
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public final void paintSprites(Graphics g, int offsetX, int offsetY) {
        try {
            renderList.clear();
            renderCount = 0;
            for (int i = 0; i < sprites.size; i++) {
                Sprite2 s;
                if ((s = sprites.get(i)) != null) {
                    // Screen position is the whole-pixel world position minus the sprite's anchor
                    // and the camera offset.
                    s.screenX = (s.body.position.x >> 12) - s.anchorX - offsetX;
                    s.screenY = (s.body.position.y >> 12) - s.anchorY - offsetY;
                    // update runs for each non-null sprite before any visibility test, so
                    // off-screen sprites get it too.
                    s.update(this);
                    if (s.animation != null) {
                        // visibility check
                        if ((s.screenX < -s.animation.frameWidth || s.screenX > game.screenWidth || s.screenY < -s.animation.frameHeight || s.screenY > game.screenHeight) && s.type != 32) {
                            // Outside the screen, an animated sprite is still drawn when it has
                            // flag 0x80, and an animated type 32 is drawn wherever it is. With a
                            // 240-pixel screen and 32-pixel frames, screenX from -32 to 240 counts
                            // as visible.
                            if ((s.flags & 0x80) == 128) s.draw(g, game.screenWidth, game.screenHeight);
                        } else {
                            s.draw(g, game.screenWidth, game.screenHeight);
                        }
                    } else if (s.screenX >= -s.spriteWidth && s.screenX <= game.screenWidth && s.screenY >= -s.spriteHeight && s.screenY <= game.screenHeight) {
                        s.draw(g, game.screenWidth, game.screenHeight);
                    }
                    // Every non-null sprite enters renderList whether drawn or not, so collisions
                    // also cover off-screen sprites.
                    renderList.add(s);
                    renderCount++;
                }
            }
        } catch (Exception e) {
            // An exception ends the pass, and renderList then holds only the sprites reached
            // before it.
            System.out.println("EXCEPTION IN displayObjects(): " + e);
        }
    }

    public final boolean allSpritesReady() {
        // Returns false as soon as one sprite is busy (0x8000) without also being finished
        // (0x0800); an empty list counts as ready.
        boolean ready = true;
        for (int i = 0; i < sprites.size; i++) {
            Sprite2 s;
            if (((s = sprites.get(i)).flags & 0x8000) == 32768 && (s.flags & 0x0800) != 2048) ready = false;
            if (!ready) break;
        }
        return ready;
    }

    public final boolean isAreaClear(int x, int y, int checkType) {
        // Distances run from the given pixel point to every sprite in the list, whatever its type
        // or state.
        Vec2 worldPos = new Vec2(x << 12, y << 12);
        int minDist = 0;
        for (int i = 0; i < sprites.size; i++) {
            Sprite2 s = sprites.get(i);
            switch (checkType) {
                // checkType picks the minimum spacing in pixels: 80 for 0, 50 for 12, 30 for 21.
                // Any other value leaves it at 0, so no distance is smaller and the area counts as
                // clear. For example, a sprite 60 pixels away blocks type 0 but not type 12.
                case 0: minDist = 80 << 12; break;
                case 12: minDist = 50 << 12; break;
                case 21: minDist = 30 << 12; break;
            }
            if (Vec2.distance(worldPos, s.body.position) < minDist) return false;
        }
        return true;
    }

    public final void resolveCollisions() {
        if (renderCount < 2) return;
        // Each unordered pair is visited once, with a before b in renderList order.
        for (int i = 0; i < renderList.size - 1; i++) {
            Sprite2 a;
            if ((a = renderList.get(i)).type == 0) a.flags &= 0xffefffff;
            for (int j = i + 1; j < renderCount; j++) {
                Sprite2 b = renderList.get(j);
                if (a.type == 0 && b.type == 12) {
                    // Proximity pass: a live unit within 40 pixels of a type 12 sprite marks it
                    // with 0x200. The square test skips the distance call for far pairs, and its
                    // continue also skips the collision test for this pair, as it does for a
                    // removed or dying unit.
                    int dx = a.body.position.x - b.body.position.x;
                    int dy = a.body.position.y - b.body.position.y;
                    if ((a.flags & 0x08) == 8 || a.state == 4 || a.state == 5 || dx < -40 << 12 || dx > 40 << 12 || dy < -40 << 12 || dy > 40 << 12) continue;
                    if (Vec2.distance(a.body.position, b.body.position) < 40 << 12) b.flags |= 0x200;
                }
                boolean collide = false;
                // Only the collision group pairs listed here go on to the overlap test.
                switch (a.collisionGroup) {
                    case 1:
                        switch (b.collisionGroup) { case 1: case 2: case 3: case 4: case 5: collide = true; break; }
                        break;
                    case 2:
                        switch (b.collisionGroup) { case 1: case 3: case 4: collide = true; break; }
                        break;
                    case 3:
                        switch (b.collisionGroup) { case 1: case 2: case 4: case 5: collide = true; break; }
                        break;
                    case 4:
                        switch (b.collisionGroup) { case 1: case 2: case 3: case 4: case 5: collide = true; break; }
                        break;
                    case 5:
                        switch (b.collisionGroup) { case 1: case 3: case 4: collide = true; break; }
                    case 6:
                        switch (b.collisionGroup) { case 1: case 3: case 4: collide = true; break; }
                        break;
                }
                // Sprites marked for removal or finished never reach handleCollision.
                if ((a.flags & 0x08) == 8 || (b.flags & 0x08) == 8) collide = false;
                if ((a.flags & 0x0800) == 2048 || (b.flags & 0x0800) == 2048) collide = false;
                if (a.collisionGroup == 2 && b.collisionGroup == 1 && collide == true || a.collisionGroup == 1 && b.collisionGroup == 2 && collide == true) {
                    if (a.type == 1 && b.type == 0 && a.label.equals(b.label)) collide = false;
                    // For a group 1 / group 2 pair, the group-2 sprite cannot collide until five
                    // frame intervals after its startTime. With lastTick at 50 ms that is 250 ms.
                    // A type 0 and a type 1 with equal labels are also kept apart.
                    if (a.type == 0 && b.type == 1 ? a.label.equals(b.label) : a.collisionGroup == 2 ? System.currentTimeMillis() - a.startTime < game.lastTick * 5L : System.currentTimeMillis() - b.startTime < game.lastTick * 5L) collide = false;
                }
                // collide only says the pair may interact; handleCollision still checks that the
                // boxes overlap.
                if (collide == true) handleCollision(a, b);
            }
        }
    }

    private void handleCollision(Sprite2 a, Sprite2 b) {
        // Each box starts at the whole-pixel position minus hitWidth and hitHeight and spans
        // spriteWidth by spriteHeight. Edges that only touch count as overlapping: a box from 10
        // to 30 and one starting at 30 both pass.
        int aLeft = (a.body.position.x >> 12) - a.hitWidth;
        int aTop = (a.body.position.y >> 12) - a.hitHeight;
        int bLeft = (b.body.position.x >> 12) - b.hitWidth;
        int bTop = (b.body.position.y >> 12) - b.hitHeight;
        if (aLeft + a.spriteWidth < bLeft || bLeft + b.spriteWidth < aLeft) return;
        if (aTop + a.spriteHeight < bTop || bTop + b.spriteHeight < aTop) return;
        // Each pair is handed to the helpers with the roles in a fixed order, for example the group
        // 1 sprite always as collector, whichever of a or b it is.
        switch (a.collisionGroup) {
            case 0: return;
            case 1:
                switch (b.collisionGroup) {
                    case 0: break;
                    case 1: applyKnockback(a, b); break;
                    case 2: alertOther(a, b); break;
                    case 3: collectItem(a, b); break;
                    case 4: markTouched(b); break;
                    // A group 5 sprite has an effect only on its frame 1, on either side of the
                    // pair.
                    case 5: if (b.frame == 1) applyImpact(a, b); break;
                } break;
            case 2:
                switch (b.collisionGroup) {
                    case 0: case 2: break;
                    case 1: alertOther(b, a); break;
                    case 3: markCollided(a, b); break;
                    case 4: triggerPair(a, b); break;
                } break;
            case 3:
                switch (b.collisionGroup) {
                    case 0: case 3: case 4: break;
                    case 1: collectItem(b, a); break;
                    case 2: markCollided(b, a); break;
                    case 5: if (b.frame == 1) spawnEffect(a); break;
                } break;
            case 4:
                switch (b.collisionGroup) {
                    case 0: case 3: case 4: break;
                    case 1: markTouched(a); break;
                    case 2: triggerPair(b, a); break;
                    case 5: if (b.frame == 1) triggerAttack(a, b); break;
                } break;
            case 5:
                if (a.frame == 1) {
                    switch (b.collisionGroup) {
                        case 0: break;
                        case 1: applyImpact(b, a); break;
                        case 2: break;
                        case 3: spawnEffect(b); break;
                        case 4: triggerAttack(b, a); break;
                    }
                }
                break;
        }
    }

    private static void triggerPair(Sprite2 a, Sprite2 b) {
        // A type 31 on either side switches to state 1. A trigger of type 1, 13, 20, 21 or 23 also
        // goes to state 1, and it is marked for removal when the other sprite is type 21.
        if (b.type == 31) b.setState(1);
        if (a.type == 31) a.setState(1);
        switch (a.type) {
            case 1: case 13: case 20: case 21: case 23:
                if (b.type == 21) a.flags |= 8;
                a.setState(1);
                break;
        }
    }

    private static void alertOther(Sprite2 unit, Sprite2 shot) {
        // Bit 0x0200 marks a sprite as already hit. A unit already hit triggers nothing.
        if ((unit.flags & 0x0200) == 512) return;
        // A type 1 shot hands a type 0 unit a quarter of its velocity, replacing the unit's own; a
        // shot moving at 40.0 leaves the unit at 10.0. Types 13, 20 and 23 enter state 1, type 18
        // enters state 2, and other types do nothing.
        switch (shot.type) {
            case 1:
                if (unit.type == 0 && shot.type == 1) {
                    unit.body.velocity.x = shot.body.velocity.x >> 2;
                    unit.body.velocity.y = shot.body.velocity.y >> 2;
                }
                shot.setState(1);
                break;
            case 13: case 20: case 23:
                shot.setState(1);
                break;
            case 18:
                shot.setState(2);
                break;
            default: return;
        }
    }

    private void markCollided(Sprite2 a, Sprite2 b) {
        // The second sprite is also marked for removal, and the explosion is made at the first
        // sprite's pixel position.
        a.flags |= 8;
        b.flags |= 8;
        a.explode(a.body.position.x >> 12, a.body.position.y >> 12, (byte) 2);
        BattlePanel.freeCameraBlocked = true;
    }

    private void applyKnockback(Sprite2 a, Sprite2 b) {
        // Whichever unit is in state 15 or 25 is the striker; when both are, a strikes. The
        // victim's 0x0200 flag allows one hit until updateState clears it once the victim settles
        // in state 3. The sound event is 15 when a strikes and 28 when b strikes.
        if (a.state == 15 || a.state == 25) {
            if ((b.flags & 0x0200) == 512) return;
            b.flags |= 0x0200;
            // In 20.12 fixed point, 90112 is a push of 22.0, 409600 is 100.0 and 204800 is 50.0.
            // State 25 costs 999 health and state 15 costs 30.
            if (a.state == 25) { b.healthChange -= 999; applyPush(b, a, 90112); }
            else { b.healthChange -= 30; applyPush(b, a, 409600); }
            if (GameContext.soundEnabled == false) return;
            gameState.soundManager.onEvent(15);
        } else if (b.state == 15 || b.state == 25) {
            if ((a.flags & 0x0200) == 512) return;
            a.flags |= 0x0200;
            if (b.state == 25) { a.healthChange -= 999; applyPush(a, b, 90112); }
            else { a.healthChange -= 30; applyPush(a, b, 204800); }
            if (GameContext.soundEnabled == false) return;
            gameState.soundManager.onEvent(28);
        }
    }

    private void collectItem(Sprite2 collector, Sprite2 item) {
        // Only a type 0 collector picks anything up, and the ammo slot it fills is the item's
        // spawnCount.
        if (collector.type == 0) {
            switch (item.type) {
                case 6:
                case 7:
                    // The goal crate (spawnCount 48) is collected only by a unit of a human
                    // team. It then sets goalReached to 1, and in a mission it gives the team the
                    // mission's ammunition again. A computer unit leaves it in place.
                    if (item.spawnCount == 48 && !GameContext.teams[collector.ownerIndex].isCpu) {
                        GameContext.goalReached = 1;
                        if (GameContext.missionMode) GameContext.setupMission((byte) (GameContext.missionLevel - 1));
                        item.flags |= 0x08;
                        // A slot only grows while it holds 0 to 98, so it stops at 99, and a
                        // negative count is left as it is.
                        if (GameContext.teams[collector.ownerIndex].ammo[item.spawnCount] >= 0 && GameContext.teams[collector.ownerIndex].ammo[item.spawnCount] < 99)
                            GameContext.teams[collector.ownerIndex].ammo[item.spawnCount]++;
                        BattlePanel.showMessage(GameContext.trainingMode || GameContext.missionMode || GameContext.challengeMode ? "?" : " 1 x " + GameContext.itemNames[item.spawnCount] + " ", (byte) 3);
                        if (GameContext.soundEnabled) gameState.soundManager.onEvent(3);
                        break;
                    }
                    // Crates other than the goal go to a unit of any team, human or computer.
                    if (item.spawnCount != 48) {
                        item.flags |= 0x08;
                        if (GameContext.teams[collector.ownerIndex].ammo[item.spawnCount] >= 0 && GameContext.teams[collector.ownerIndex].ammo[item.spawnCount] < 99)
                            GameContext.teams[collector.ownerIndex].ammo[item.spawnCount]++;
                        BattlePanel.showMessage(GameContext.trainingMode || GameContext.missionMode ? "?" : " 1 x " + GameContext.itemNames[item.spawnCount] + " ", (byte) 3);
                        if (GameContext.soundEnabled) gameState.soundManager.onEvent(3);
                    }
                    break;
                case 8:
                    item.flags |= 0x08;
                    collector.health += 25;
                    // Health is capped at 200. For example, 190 + 25 ends at 200.
                    if (collector.health > 200) collector.health = 200;
                    collector.buildLabel();
                    break;
            }
        }
    }

    private static void markTouched(Sprite2 sprite) {
        // Only type 12 sprites are marked, and only once.
        if ((sprite.flags & 0x0200) != 512) {
            switch (sprite.type) {
                case 12: sprite.flags |= 0x0200; break;
            }
        }
    }

    private void applyImpact(Sprite2 unit, Sprite2 blast) {
        // updateSprites passes this check only for blasts without 0x0200; updateExplosion sets
        // that bit once a sprite's frame has reached 2, after which applyImpact ignores it.
        if ((blast.flags & 0x0200) == 512) return;
        int dist;
        int ratio;
        int impact;
        // ratio is 1.0 minus dist*falloffScale divided by half the blast's width, and impact is
        // the blast's damage scaled by that ratio. A result of zero or more is replaced by a
        // random value from randomInt(4, 15), negated.
        if ((impact = FixedMath.multiply(blast.blastDamage << 12, ratio = 4096 - FixedMath.divide(FixedMath.multiply(dist = Vec2.distance(unit.body.position, blast.body.position), GameContext.falloffScale), blast.spriteWidth >> 1 << 12)) >> 12) >= 0)
            impact = -gameState.randomInt(4, 15);
        // With blastDamage 40 and a 60-pixel-wide blast, a scaled distance of 15.0 gives ratio 0.5
        // and impact 20, so a random value is used instead. A scaled distance of 45.0 gives ratio
        // -0.5 and impact -20, which is added as it is.
        unit.healthChange += impact;
        // Marking the unit hit lets updateState move it into state 3 on its next update.
        unit.flags |= 0x0200;
        switch (blast.type) {
            // In 20.12, these pushes are 10.0, 22.0 and 40.0 for explosion types 2, 3 and 4.
            case 2: applyPush(unit, blast, 40960); break;
            case 3: applyPush(unit, blast, 90112); break;
            case 4: applyPush(unit, blast, 163840); break;
        }
        BattlePanel.focusUnit = unit;
    }

    private void spawnEffect(Sprite2 target) {
        // The hit group 3 sprite is marked for removal, the arena is carved at its pixel position,
        // and a new Sprite2 is added at that same point.
        target.flags |= 0x08;
        gameState.arena.carve((short) (target.body.position.x >> 12), (short) (target.body.position.y >> 12), (byte) 2, 1);
        addSprite(new Sprite2(game, gameState, 3, target.body.position.x >> 12, target.body.position.y >> 12, 1, (byte) 0));
    }

    private void triggerAttack(Sprite2 a, Sprite2 b) {
        // a is the group 4 sprite and b the group 5 one on its frame 1. Types 31 and 21 switch to
        // state 1, and type 12 is pushed with the same forces applyImpact uses for blast types 2,
        // 3 and 4.
        switch (a.type) {
            case 31: a.setState(1); break;
            case 12:
                switch (b.type) {
                    case 2: applyPush(a, b, 40960); break;
                    case 3: applyPush(a, b, 90112); break;
                    case 4: applyPush(a, b, 163840); break;
                }
                break;
            case 21: a.setState(1); break;
        }
    }

    private void applyPush(Sprite2 pushed, Sprite2 source, int force) {
        int dy = 0, dx = 0, ny = 0, nx = 0;
        int dist;
        // Distances under 10.0 are raised to 10.0, which keeps the divisions below nonzero and
        // bounded.
        if ((dist = Vec2.distance(pushed.body.position, source.body.position)) < 40960) dist = 40960;
        // nd is the source's width over the distance, so the push weakens with distance, and the
        // change is added to the velocity the sprite already has. For a 20-pixel source 10 pixels
        // straight to the side, nd is 2.0, the x direction is 1.0, and a force of 22.0 adds 44.0
        // to vx.
        int nd = FixedMath.divide(source.spriteWidth << 12, dist);
        nx = FixedMath.multiply(nd, FixedMath.divide(pushed.body.position.x - source.body.position.x, dist));
        pushed.body.velocity.x += FixedMath.multiply(force, nx);
        // The pushed sprite's y is taken 10.0 lower before the difference, which shifts the
        // push toward smaller y.
        ny = FixedMath.multiply(nd, FixedMath.divide(pushed.body.position.y - 40960 - source.body.position.y, dist));
        pushed.body.velocity.y += FixedMath.multiply(force, ny);
    }

    /**
     * Each call makes the hit and out-of-bounds checks, then one step of the state in
     * sprite.state. Most animated states add lastTick to tick and advance animStep once it passes
     * 80 ms, dropping the remainder; with lastTick 50 the step advances every second call.
     */
    public final void updateState(Sprite2 sprite) {
        // A hit unit that is not dying (0x0400), finished (0x0800) or sliding (0x10000) uses up
        // one ammo of its team's weapon if it is the active unit. It then enters state 3.
        if ((sprite.flags & 0x0200) == 512 && (sprite.flags & 0x0400) != 1024 && (sprite.flags & 0x0800) != 2048 && (sprite.flags & 0x10000) != 65536) {
            if (sprite == GameContext.teams[BattlePanel.currentPlayer].activeUnit) GameContext.teams[BattlePanel.currentPlayer].useAmmo();
            sprite.setState(3);
        }
        // A live unit of a computer team off the grid (0x80) or at or above y 0 is set to lose
        // its whole health.
        if ((sprite.flags & 0x0400) != 1024 && (sprite.flags & 0x0800) != 2048 && ((sprite.flags & 0x80) == 128 || (sprite.body.position.y >> 12) <= 0) && GameContext.teams[sprite.ownerIndex].isCpu && sprite.health > 0)
            sprite.healthChange = -sprite.health;
        // Busy (0x8000) and thrust (0x200000) are cleared every update. Each state below sets them
        // again while it still applies.
        sprite.flags &= 0xffff7fff;
        sprite.flags &= 0xffdfffff;
        switch (sprite.state) {
            case 0:
                // Idle shows only the first idle frame.
                sprite.frameLimit = 0;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                sprite.frame = GameContext.idleFrames[sprite.animStep];
                break;
            case 1:
                sprite.flags |= 0x8000; // busy
                // Running sets vx directly to 120.0, toward negative x when facing bit 1 is set.
                if ((sprite.flags & 1) == 1) sprite.body.velocity.x = -491520;
                else sprite.body.velocity.x = 491520;
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.frameLimit = 5;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                sprite.frame = GameContext.runFrames[sprite.animStep];
                break;
            case 2:
                // Computer units skip the hop: their heading is zeroed, bit 2 is set and they
                // return to idle.
                if (GameContext.teams[sprite.ownerIndex].isCpu) {
                    sprite.setHeading(0, 0);
                    sprite.flags |= 0x02;
                    sprite.setState(0);
                    break;
                }
                sprite.flags |= 0x8000; // busy
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.frameLimit = 2;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                sprite.frame = GameContext.hopFrames[sprite.animStep];
                // Bit 2 ends the hop and returns to idle, as it also does in states 6, 14 and 15.
                if ((sprite.flags & 2) == 2) sprite.setState(0);
                break;
            case 3:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // Clears 0x10000, which state 9 sets.
                sprite.flags &= 0xfffeffff;
                if ((sprite.flags & 2) != 2) {
                    sprite.flags |= 0x8000; // busy
                    // Facing follows velocity: a zero or negative whole-pixel vx sets bit 1.
                    if (sprite.body.velocity.x >> 12 <= 0) sprite.flags |= 1;
                    else sprite.flags &= 0xfffffffe;
                    // speedRatio is |vx|/150.0. For example, vx = 150.0 with a step of 4 adds 4 to
                    // rollAccum each update, and the walk frame advances once rollAccum passes 80.
                    int speedRatio = FixedMath.divide(FixedMath.abs(sprite.body.velocity.x), 614400);
                    sprite.rollAccum += FixedMath.multiply(game.mainBattleScreen.timeStep << 12, speedRatio) >> 12;
                    if (sprite.rollAccum > 80) { sprite.animStep++; sprite.rollAccum = 0; }
                    if (sprite.animStep > 7) sprite.animStep = 0;
                    sprite.frame = GameContext.walkFrames[sprite.animStep];
                } else {
                    sprite.frameLimit = 0;
                    if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                    sprite.frame = GameContext.idleFrames[sprite.animStep];
                }
                // The sprite settles only with zero whole-pixel velocity on both axes and bit 2
                // set. A health of 0 or less sends it into state 4 and marks it for removal.
                if (sprite.body.velocity.x >> 12 == 0 && sprite.body.velocity.y >> 12 == 0 && (sprite.flags & 2) == 2) {
                    sprite.flags &= 0xfffffdff;
                    if (sprite.health <= 0) { sprite.flags |= 0x08; sprite.setState(4); }
                    else sprite.setState(0);
                }
                break;
            case 4:
                // Dying holds healthChange at 0 and shows the death animation with anchor 15, 31;
                // 0x0400 keeps later hits from entering state 3.
                sprite.healthChange = 0;
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.flags |= 0x8000; // busy
                sprite.animation = GameContext.deathAnim;
                sprite.flags &= 0xfffffffe; // facing
                sprite.flipped = 0;
                sprite.anchorX = 15;
                sprite.anchorY = 31;
                sprite.flags |= 0x0400;
                sprite.frameLimit = 13;
                if (sprite.animStep == 8) {
                    // At step 8 the explosion is placed 10 pixels below the unit. After step 13
                    // the state is assigned directly, without setState, and animStep is pinned to
                    // 13.
                    sprite.explode(sprite.body.position.x >> 12, (sprite.body.position.y >> 12) + 10, (byte) 2);
                    BattlePanel.freeCameraBlocked = true;
                    if (GameContext.soundEnabled) gameState.soundManager.onEvent(7);
                }
                if (sprite.animStep > sprite.frameLimit) { sprite.state = 5; sprite.animStep = 13; }
                sprite.frame = GameContext.explodeFrames[sprite.animStep];
                break;
            case 5:
                // Final state: busy is cleared, the finished flag is set, and 0x40 is cleared so
                // gravity acts on the body again.
                sprite.healthChange = 0;
                sprite.flags &= 0xffff7fff;
                sprite.flags |= 0x0800;
                sprite.flags &= 0xffffffbf;
                sprite.frame = GameContext.explodeFrames[13];
                break;
            case 6:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.flags |= 0x8000; // busy
                sprite.frameLimit = 2;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                sprite.frame = GameContext.hopFrames[sprite.animStep];
                if ((sprite.flags & 2) == 2) sprite.setState(0);
                break;
            case 7:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.flags |= 0x8000; // busy
                sprite.frameLimit = 7;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                sprite.frame = GameContext.walkFrames[sprite.animStep];
                // Bit 2 moves on to state 8, which picks between states 9 and 10.
                if ((sprite.flags & 2) == 2) sprite.setState(8);
                break;
            case 8:
                sprite.flags |= 0x8000; // busy
                // Frames below 7 lead to state 9, others to state 10.
                if (sprite.frame < 7) sprite.setState(9);
                else sprite.setState(10);
                break;
            case 9:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.flags |= 0x8000; // busy
                // 0x10000 keeps the hit check at the top from entering state 3.
                sprite.flags |= 0x00010000;
                sprite.frameLimit = 3;
                if (sprite.body.velocity.x >> 12 <= 0) sprite.flags |= 1;
                else sprite.flags &= 0xfffffffe;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0;
                sprite.frame = GameContext.attackFrames[sprite.animStep];
                // In the air and falling at 10 pixels or more, nothing else happens. Otherwise a
                // false active becomes true. A true active spawns a particle 4 pixels up and goes
                // false, but only when whole-pixel vx lies outside -10 to 10, so spawns come at
                // most every second call.
                if ((sprite.flags & 2) != 2 && (sprite.body.velocity.y >> 12) >= 10) break;
                if (sprite.active) {
                    if (sprite.body.velocity.x >> 12 >= -10 && sprite.body.velocity.x >> 12 <= 10) break;
                    gameState.particles.spawn((byte) 0, sprite.body.position.x >> 12, (sprite.body.position.y >> 12) - 4, 0, -1, 1500);
                    sprite.active = false;
                    break;
                }
                sprite.active = true;
                break;
            case 10:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.flags |= 0x8000; // busy
                sprite.frameLimit = 7;
                // After the eighth step the sound plays and the unit returns to idle.
                if (sprite.animStep > sprite.frameLimit) { if (GameContext.soundEnabled) gameState.soundManager.playEvent(15); sprite.animStep = 0; sprite.setState(0); }
                sprite.frame = GameContext.deathFrames[sprite.animStep];
                break;
            case 11:
                sprite.flags |= 0x8000; // busy
                sprite.frameLimit = 3;
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // After step 3 the unit moves to state 12 with no animation, 0x4000 cleared and
                // 0x40 set, so gravity stops acting on it.
                if (sprite.animStep > sprite.frameLimit) { sprite.setState(12); sprite.animation = null; sprite.flags &= 0xffffbfff; sprite.flags |= 0x0040; }
                sprite.frame = 0;
                break;
            case 12:
                sprite.flags |= 0x8000; // busy
                sprite.frameLimit = 8;
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // At step 2 the position is set directly to teleportX and teleportY, which are
                // raw 20.12 coordinates.
                if (sprite.animStep == 2) { sprite.body.position.x = sprite.teleportX; sprite.body.position.y = sprite.teleportY; }
                if (sprite.animStep > sprite.frameLimit) {
                    sprite.setState(13);
                    // After step 8 state 13 begins, and a new Sprite2 is added at the new
                    // position.
                    addSprite(new Sprite2(game, gameState, 9, sprite.body.position.x >> 12, sprite.body.position.y >> 12, 0, (byte) 0));
                }
                sprite.frame = 0;
                break;
            case 13:
                sprite.flags |= 0x8000; // busy
                sprite.frameLimit = 5;
                // The sound event fires on each call while animStep is still 0.
                if (sprite.animStep == 0 && GameContext.soundEnabled) gameState.soundManager.onEvent(19);
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // At step 3 the standing animation returns and 0x40 is cleared, so gravity acts
                // again.
                if (sprite.animStep == 3) { sprite.animation = GameContext.standAnim; sprite.flags &= 0xffffffbf; }
                if (sprite.animStep > sprite.frameLimit) sprite.setState(0);
                sprite.frame = 0;
                break;
            case 14:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.flags |= 0x8000; // busy
                if (sprite.body.velocity.y >> 12 >= 0) { sprite.frameLimit = 2; if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0; sprite.frame = GameContext.hopFrames[sprite.animStep]; }
                else { sprite.frameLimit = 7; if (sprite.animStep > sprite.frameLimit) sprite.animStep = 0; sprite.frame = GameContext.fallFrames[sprite.animStep]; }
                if ((sprite.flags & 2) == 2) sprite.setState(0);
                break;
            case 15:
                sprite.flags |= 0x8000; // busy
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // Steps 0 and 1 show frame 20. During step 2, vy is set to -160.0 on each call.
                // From step 3 on, frame 21 shows.
                if (sprite.animStep < 2) { sprite.frame = 20; break; }
                else if (sprite.animStep == 2) { sprite.body.velocity.y = -10 * 65536; break; }
                else {
                    sprite.frame = 21;
                    // While rising, once tickFire passes 20 ms, three particles spawn at the unit,
                    // shifted by half a frame width when not flipped. Each gets a direction of 1,
                    // -1 or 0 from a random pick, and a last argument of 0, 50 or 100.
                    if (sprite.body.velocity.y < 0 && (sprite.tickFire = (int) (sprite.tickFire + game.lastTick)) > 20) {
                        sprite.tickFire = 0;
                        int fireX = sprite.body.position.x >> 12;
                        if (sprite.flipped == 0) fireX -= sprite.animation.frameWidth >> 1;
                        int fireY = sprite.body.position.y >> 12;
                        int fd = 0, fs = 0;
                        fs = gameState.randomInt(0, 1);
                        switch (gameState.randomInt(0, 2)) {
                            case 0: fd = 1; break;
                            case 1: fd = -1; break;
                        }
                        gameState.particles.spawn((byte) 4, fireX, fireY, fd, fs, 0);
                        fd = 0; fs = 0;
                        fs = gameState.randomInt(0, 1);
                        switch (gameState.randomInt(0, 2)) {
                            case 0: fd = 1; break;
                            case 1: fd = -1; break;
                        }
                        gameState.particles.spawn((byte) 4, fireX, fireY, fd, fs, 50);
                        fd = 0; fs = 0;
                        fs = gameState.randomInt(0, 1);
                        switch (gameState.randomInt(0, 2)) {
                            case 0: fd = 1; break;
                            case 1: fd = -1; break;
                        }
                        gameState.particles.spawn((byte) 4, fireX, fireY, fd, fs, 100);
                    }
                }
                if ((sprite.flags & 2) == 2) sprite.setState(0);
                break;
            case 16:
                sprite.flags |= 0x8000; // busy
                sprite.flags |= 0x200000; // thrust affected
                break;
            case 25:
                sprite.flags |= 0x8000; // busy
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // Frames 23, 24 and 25 play over steps 0 to 2; at step 3 frame 0 is set and idle
                // resumes.
                sprite.frame = (byte) (23 + sprite.animStep);
                if (sprite.animStep == 3) { sprite.frame = 0; sprite.setState(0); }
                break;
            case 99:
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                // On bit 2 the flag is cleared, the animation restarts and setHeading gets 60.0
                // and 90.0 in 20.12. The last hurt frame then holds at step 2.
                if ((sprite.flags & 2) == 2) { sprite.flags &= 0xfffffffd; sprite.animStep = 0; sprite.setHeading(6 * 40960, 9 * 40960); }
                sprite.frameLimit = 2;
                if (sprite.animStep > sprite.frameLimit) sprite.animStep = 2;
                sprite.frame = GameContext.hurtFrames[sprite.animStep];
                break;
        }
    }

    public final void updateShot(Sprite2 sprite) {
        // ix and iy are read before the switch, so the clamp in state 1 uses the position at the
        // start of this call.
        int ix = sprite.body.position.x >> 12;
        int iy = sprite.body.position.y >> 12;
        switch (sprite.state) {
            case 0:
                sprite.flags |= 0x8000; // busy
                // Either bit 4 or bit 0x80 starts the explosion.
                if ((sprite.flags & 4) == 4 || (sprite.flags & 0x80) == 128) sprite.state = 1;
                break;
            case 1:
                sprite.flags |= 0x8000; // busy
                sprite.flags |= 8;
                if (ix < 0) ix = 0;
                // The explosion point is clamped to x from 0 to 765 and y of 0 or more.
                // No upper bound is applied to y.
                if (ix > 765) ix = 765;
                if (iy < 0) iy = 0;
                sprite.explode(ix, iy, (byte) 2);
                BattlePanel.freeCameraBlocked = true;
                // State 2 waits for the finished flag 0x0800 and then sets state 3, which has no
                // case in this switch.
                sprite.state = 2;
                break;
            case 2:
                sprite.flags |= 0x8000; // busy
                if ((sprite.flags & 0x0800) == 2048) sprite.state = 3;
                break;
        }
    }

    public static final void updateExplosion(Sprite2 sprite) {
        // Uses no clock: frame advances by one per call. Starting from frame 0, the sixth call
        // takes it from 5 to 6 and marks the sprite for removal. The 0x200 test reads frame before
        // the increment, so each call made at frame 2 or later sets it.
        switch (sprite.state) {
            case 0:
                sprite.flags |= 0x8000; // busy
                if (sprite.frame >= 2) sprite.flags |= 0x200;
                if (++sprite.frame > 5) { sprite.flags |= 8; sprite.state = 1; }
                break;
        }
    }

    public final void updatePickup(Sprite2 sprite) {
        switch (sprite.state) {
            case 0:
                sprite.flags |= 0x8000; // busy
                // Spawn phase: after step 3 the sprite switches to state 1 and takes the animation
                // that matches type 6, 7 or 8.
                if ((sprite.tick = (int) (sprite.tick + game.lastTick)) > 80) { sprite.tick = 0; sprite.animStep++; }
                sprite.frameLimit = 3;
                if (sprite.animStep > sprite.frameLimit) {
                    sprite.setState(1);
                    if (sprite.type == 6) sprite.animation = GameContext.healthPackAnim;
                    if (sprite.type == 7) sprite.animation = GameContext.ammoAnim;
                    if (sprite.type == 8) sprite.animation = GameContext.crateAnim;
                }
                sprite.frame = 0;
                break;
            case 1:
                sprite.flags |= 0x8000; // busy
                sprite.frame = 0;
                // Group 3 makes the sprite collectable. It pairs with group 1 sprites through
                // collectItem.
                sprite.collisionGroup = 3;
                // Clearing 0x40 lets gravity act on the pickup.
                sprite.flags &= 0xffffffbf;
                // Once bit 2 is set, busy is cleared again on each call, so allSpritesReady stops
                // waiting for this sprite.
                if ((sprite.flags & 2) == 2) { sprite.flags &= 0xffff7fff; break; }
                break;
            case 2:
                // The pickup is marked for removal and explodes at its position.
                sprite.flags |= 8;
                sprite.explode(sprite.body.position.x >> 12, sprite.body.position.y >> 12, (byte) 4);
                // State 3 has no case in this switch.
                sprite.setState(3);
                break;
        }
    }
}
