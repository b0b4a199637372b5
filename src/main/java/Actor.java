/**
 * Sprite with a world position (worldX, worldY, posZ), velocity and acceleration, a bounded value
 * that changes at a per-second rate, and up to 27 hit-target and blocker pairs.
 */
public class Actor
        extends AnimSprite {
    public boolean active;
    public boolean frozen;
    public boolean locked;
    public boolean flagged;
    public boolean passesThrough;
    public int currentMode;
    public int savedMode;
    public int hitMask;
    public byte[] label;
    public int rate;
    public int value;
    public int minValue;
    public int maxValue;
    /**
     * Each row holds an (a, b) pair; rows 0 to hitCount-1 are filled by addHitTarget, and
     * reportCollisions sends column 1 as the first onSlotEvent argument and column 0 as the
     * second.
     */
    public int[][] hitTargets = new int[27][2];
    public int hitCount;
    /**
     * Same layout as hitTargets, filled by addBlocker and counted by blockerCount.
     */
    public int[][] blockers = new int[27][2];
    public int blockerCount;
    public int layer;
    public int index;
    /**
     * x, y and z components, allocated by the constructor; update adds velocity to the world
     * position on each motion step.
     */
    public int[] velocity;
    public int[] acceleration;
    public int worldX;
    public int worldY;
    public int posZ;
    public int worldWidth;
    public int worldHeight;
    /**
     * Box edges set by updateBounds and compared by overlaps; setPosition also uses worldRight and
     * worldTop for depth.
     */
    public int worldLeft;
    public int worldTop;
    public int worldRight;
    public int worldBottom;
    /**
     * Scratch array reused by updateBounds to receive point offsets.
     */
    public int[] offsets = new int[3];

    public Actor(int tag) {
        this.velocity = new int[3];
        this.acceleration = new int[3];
        this.tag = tag;
        // 100 shifted left by 12 bits, that is 409600.
        this.maxValue = 100 << 12;
    }

    /**
     * Any previous data is dropped first, so a null argument leaves label null.
     */
    public final void setLabel(byte[] data) {
        if (this.label != null) {
            this.label = null;
        }
        if (data != null) {
            this.label = GameApp.copyCString(data);
        }
    }

    /**
     * An id of zero or below clears label without loading anything.
     */
    public final void loadLabel(int id) {
        if (this.label != null) {
            this.label = null;
        }
        if (id > 0) {
            this.label = GameApp.getStringBytes(id);
        }
    }

    /**
     * Only value is raised to the new minimum; maxValue is not compared, so a minimum above it is
     * stored as given.
     */
    public final void setMinValue(int v) {
        this.minValue = v;
        if (this.value < this.minValue) {
            this.value = this.minValue;
        }
    }

    public final void setMaxValue(int v) {
        this.maxValue = v;
        if (this.value > this.maxValue) {
            this.value = this.maxValue;
        }
    }

    public void activate() {
        this.active = true;
    }

    public void deactivate() {
        this.active = false;
    }

    public void onStep(int steps) {
    }

    /**
     * Once 27 pairs are stored, further pairs are ignored, matching the array size.
     */
    public final void addHitTarget(int a, int b) {
        if (this.hitCount >= 27) {
            return;
        }
        this.hitTargets[this.hitCount][0] = a;
        this.hitTargets[this.hitCount][1] = b;
        ++this.hitCount;
    }

    public final void addBlocker(int a, int b) {
        if (this.blockerCount >= 27) {
            return;
        }
        this.blockers[this.blockerCount][0] = a;
        this.blockers[this.blockerCount][1] = b;
        ++this.blockerCount;
    }

    /**
     * Hit targets are reported before blockers, each pair only if canHit or canBlock accepts its
     * first entry, with the entries passed in swapped order: addHitTarget(3, 7) leads to
     * onSlotEvent(7, 3). The closing onSlotEvent(9, -1) is sent even when both lists are empty.
     */
    public final void reportCollisions(PetScreen screen) {
        if (screen == null) {
            return;
        }
        for (int k = 0; k < this.hitCount; ++k) {
            if (!this.canHit(this.hitTargets[k][0])) continue;
            screen.onSlotEvent(this.hitTargets[k][1], this.hitTargets[k][0]);
        }
        for (int k = 0; k < this.blockerCount; ++k) {
            if (!this.canBlock(this.blockers[k][0])) continue;
            screen.onSlotEvent(this.blockers[k][1], this.blockers[k][0]);
        }
        screen.onSlotEvent(9, -1);
    }

    /**
     * The base versions accept every entry; subclasses can override them to filter what
     * reportCollisions sends.
     */
    public boolean canHit(int a) {
        return true;
    }

    public boolean canBlock(int a) {
        return true;
    }

    public final void setVelocity(int x, int y, int z) {
        this.velocity[0] = x;
        this.velocity[1] = y;
        this.velocity[2] = z;
    }

    public final void setAcceleration(int x, int y, int z) {
        this.acceleration[0] = x;
        this.acceleration[1] = y;
        this.acceleration[2] = z;
    }

    // Normalizes the given direction, then scales it by the fixed-point factor.
    public final void setVelocityScaled(int x, int y, int z, int scale) {
        this.velocity[0] = x;
        this.velocity[1] = y;
        this.velocity[2] = z;
        GameApp.normalize(this.velocity, this.velocity);
        this.velocity[0] = GameApp.mulFixed(this.velocity[0], scale);
        this.velocity[1] = GameApp.mulFixed(this.velocity[1], scale);
        this.velocity[2] = GameApp.mulFixed(this.velocity[2], scale);
    }

    public final void resetMotion() {
        this.setVelocity(0, 0, 0);
        this.setAcceleration(0, 0, 0);
    }

    /**
     * Acceleration alone counts as moving, so an actor at rest with nonzero acceleration still
     * gets its motion step in update.
     */
    public final boolean isMoving() {
        if (this.velocity[0] == 0 && this.velocity[1] == 0 && this.velocity[2] == 0 && this.acceleration[0] == 0 && this.acceleration[1] == 0 && this.acceleration[2] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a viewport or when the position is unchanged. The screen y is raised by
     * posZ. The worldRight/worldTop corner is the one from the last updateBounds(), not from this move.
     */
    public final void setPosition(int newX, int newY, int newZ) {
        int[] pos;
        if (this.viewport == null) {
            return;
        }
        // Skipping an unchanged position avoids a second transform and depth change.
        if (this.worldX != newX || this.worldY != newY || this.posZ != newZ) {
            this.worldX = newX;
            this.worldY = newY;
            this.posZ = newZ;
            pos = ((GameScene) this.viewport).transformPoint(this.worldX, this.worldY);
            // The two-argument setPosition takes the transformed screen point; a larger posZ moves
            // the sprite up on screen.
            this.setPosition(pos[0], pos[1] - this.posZ);
            // Depth order is the screen y of the box's world corner (worldRight, worldTop).
            this.setZOrder(((GameScene) this.viewport).transformPoint(this.worldRight, this.worldTop)[1]);
        }
    }

    public final void setPosZ(int z) {
        this.setPosition(this.worldX, this.worldY, z);
    }

    /**
     * Ignored without a viewport; updateBounds overwrites worldWidth, and worldHeight likewise,
     * when the sprite has two or more points.
     */
    public final void setWorldWidth(int w) {
        if (this.viewport == null) {
            return;
        }
        this.worldWidth = w;
    }

    public final void setWorldHeight(int h) {
        if (this.viewport == null) {
            return;
        }
        this.worldHeight = h;
    }

    /**
     * These four return sprite edges relative to the viewport's posX/posY, and 0 without a
     * viewport, which matches a real zero offset.
     */
    public final int getLocalX() {
        if (this.viewport != null) {
            return this.left - this.viewport.posX;
        }
        return 0;
    }

    public final int getLocalY() {
        if (this.viewport != null) {
            return this.top - this.viewport.posY;
        }
        return 0;
    }

    public final int getLocalRight() {
        if (this.viewport != null) {
            return this.right - this.viewport.posX;
        }
        return 0;
    }

    public final int getLocalBottom() {
        if (this.viewport != null) {
            return this.bottom - this.viewport.posY;
        }
        return 0;
    }

    /**
     * The hook methods here do nothing or return false by default; subclasses supply behaviour.
     */
    public boolean onCollideTile(int[] a) {
        return false;
    }

    public void onPushed(int[] a) {
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap: a worldRight of
     * 51200 against another worldLeft of 51200 gives false. other must not be null.
     */
    public final boolean overlaps(Actor other) {
        if (this.worldLeft < other.worldRight && this.worldRight > other.worldLeft && this.worldTop < other.worldBottom && this.worldBottom > other.worldTop) {
            return true;
        }
        return false;
    }

    public void onCollide(Actor actor) {
    }

    /**
     * Motion is applied first, then value changes by rate, and super.update runs last in every
     * case.
     */
    public void update(int ms) {
        if (this.isMoving() && this.visible && !this.locked) {
            int[] saved = new int[3];
            saved[0] = this.velocity[0];
            saved[1] = this.velocity[1];
            saved[2] = this.velocity[2];
            // ms << 2 followed by >> 12 adds acceleration * ms / 1024: with ms 256 and
            // acceleration 4096, velocity grows by 4096 * 1024 >> 12 = 1024. The updated velocity,
            // not the old one, then moves the position.
            long scaled = ms << 2;
            this.velocity[0] += (int) (this.acceleration[0] * scaled >> 12);
            this.velocity[1] += (int) (this.acceleration[1] * scaled >> 12);
            this.velocity[2] += (int) (this.acceleration[2] * scaled >> 12);
            this.setPosition(this.worldX + this.velocity[0], this.worldY + this.velocity[1], this.posZ + this.velocity[2]);
        }
        if (!this.frozen && this.rate != 0) {
            // rate is per second: rate 4096 over ms 250 adds 1024. Integer division truncates, so
            // a rate * ms under 1000 in magnitude adds nothing.
            this.value += this.rate * ms / 1000;
            // Landing exactly on the minimum also clamps, and deactivate is called only when that
            // minimum is zero.
            if (this.value <= this.minValue) {
                this.value = this.minValue;
                if (this.value == 0) {
                    this.deactivate();
                }
            } else if (this.value > this.maxValue) {
                this.value = this.maxValue;
            }
        }
        super.update(ms);
    }

    public boolean checkTile(int[] a) {
        return false;
    }

    public void onMoved(int[] a) {
    }

    /**
     * With two or more points, the box comes from the offsets of points 0 and 1 mapped back to world
     * units. A zero or negative size falls back to 20480. The box is centred on worldX/worldY.
     */
    public final void updateBounds() {
        if (this.viewport != null) {
            if (this.getPointCount() >= 2) {
                GameScene scene = (GameScene) this.viewport;
                int startX = 0;
                int endY = 0;
                int endX = 0;
                int startY = 0;
                // Point 1 is read before point 0, and each call overwrites offsets, so each value
                // is taken out before the next call.
                this.getPointOffset(1, this.offsets);
                // When flipped, the points swap which one gives the left and right edge.
                if (this.flipped) {
                    startX = this.offsets[0];
                } else {
                    endX = this.offsets[0];
                }
                endY = this.offsets[1];
                this.getPointOffset(0, this.offsets);
                if (this.flipped) {
                    endX = this.offsets[0];
                } else {
                    startX = this.offsets[0];
                }
                startY = this.offsets[1];
                // Offsets are shifted left 12 bits before mapping back to world units; the size is
                // the end corner minus the start corner.
                int[] corner = scene.inverseTransformPoint(endX << 12, endY << 12);
                this.worldWidth = corner[0];
                this.worldHeight = corner[1];
                corner = scene.inverseTransformPoint(startX << 12, startY << 12);
                this.worldWidth -= corner[0];
                this.worldHeight -= corner[1];
            }
            if (this.worldWidth < 0) {
                this.worldWidth = 0;
            }
            if (this.worldHeight < 0) {
                this.worldHeight = 0;
            }
            if (this.worldWidth == 0) {
                this.worldWidth = 20480;
            }
            if (this.worldHeight == 0) {
                this.worldHeight = 20480;
            }
            // With worldX 40960 and width 20480, worldLeft is 30720 and worldRight is 51200.
            this.worldLeft = this.worldX - (this.worldWidth >> 1);
            this.worldTop = this.worldY - (this.worldHeight >> 1);
            this.worldRight = this.worldLeft + this.worldWidth;
            this.worldBottom = this.worldTop + this.worldHeight;
        }
        // super.updateBounds runs even without a viewport, in which case the world box keeps its
        // old values.
        super.updateBounds();
    }
}
