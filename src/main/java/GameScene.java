/*
 * Runs one isometric play area in fixed point, with 4096 as 1.0. loadStep builds it over many
 * calls: first the object lists, the tile map and the world/screen transform pair, then the home,
 * the controller and the player spot, then one map row of objects per call, and finally
 * toWorldSpace converts the collected rectangles to world space. Each frame, update ages the
 * pooled effect sprites, updates the children, moves the camera toward the selection, re-sorts and
 * resolves collisions. handleCommand and handleAction reveal hidden flagged pets, move the
 * selection and hand scoring to petController, which many methods use without a null check.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Main game scene: tile map, actors, pets, camera following and effect sprites.
 */
public final class GameScene extends SpriteGroup {
    /**
     * Set in screen space by map object 110, then converted to world space by toWorldSpace.
     */
    public int focusX;
    public int focusY;

    /**
     * clipRect stays in screen space; limitRect and boundsRect are screen space while the map
     * loads and world space after toWorldSpace.
     */
    public int[] clipRect = new int[6];   // (left, top, right, bottom) in fixed-point
    /**
     * Filled by map objects 101 and 102. scatterActor clamps to it and isInLimits tests actor
     * centres against it, so both need it already in world space.
     */
    public int[] limitRect = new int[6];  // playable area limit (left, top, right, bottom) in fixed-point
    /**
     * Filled by map objects 201 and 202. isInBounds tests actor boxes against it, and toWorldSpace
     * centres the kind 2 pet on it after conversion.
     */
    public int[] boundsRect = new int[6]; // bounds (left, top, right, bottom) in fixed-point

    /**
     * Used by loadStep in two ways: drawn as the lowest z order sprite, and read tile by tile
     * through collisionAt for the object codes that placeMapObject places.
     */
    public TileSheet map;
    public int rowCount;
    public int columnCount;
    /**
     * Row cursor for loadStep: it advances by one row per call during phases 30..89 and starts at
     * the field default of 0.
     */
    public int nextRow;

    /**
     * Built as rot times scl by buildTransform. The point transforms read only its top-left 2x2
     * entries, treating a point as a row vector multiplied by the matrix.
     */
    public int[][] transform    = new int[4][4]; // coordinate transform matrix
    public int[][] invTransform = new int[4][4]; // inverse of transform
    /**
     * Both point transforms return this same array. A caller must read or copy both entries before
     * the next transform call overwrites them.
     */
    public int[] scratch = new int[4]; // result buffer for point transforms

    /**
     * Filled by toWorldSpace from clipRect: indices 0 and 3 come from the bottom-centre point,
     * indices 2 and 1 from the top-centre point. resolveCollisions hands it to onCollideTile and
     * onPushed.
     */
    public int[] worldExtent = new int[6];

    /**
     * Set by each selection change through markFocusChanged; nothing in this class clears it.
     */
    public boolean focusChanged;

    /**
     * The camera follows this actor. selectNext, selectPrevious and trySelect change it, and
     * update forces it to petController while the kind 3 pet is held.
     */
    public Actor selected;
    /**
     * Created in loadStep phase 20. Many methods here dereference it without a null check, so they
     * must not run before that phase.
     */
    public PetController petController;


    /**
     * When true, the next followTarget call jumps straight to the target instead of moving at most
     * 36864 per axis, then clears the flag.
     */
    public boolean cameraReset;
    public int selectedSlot = -1; // selected item slot

    /**
     * Selectable actors: selectNext and selectPrevious walk it, trySelect requires membership and
     * findNearestTarget scores it.
     */
    public ObjectList activeEntities;
    /**
     * Actors tested by resolveCollisions; registerEntity adds to it without duplicates.
     */
    public ObjectList allEntities;
    /**
     * findPetOfType searches it from the end, so when two pets share a kind, the one added later
     * is found.
     */
    public ObjectList pets;
    /**
     * Both arrows are shown around petController by command 2300 and hidden again by resolveAction
     * for scoredActionKind 3.
     */
    public AnimSprite leftArrow;
    public AnimSprite rightArrow;
    /**
     * Created by map object 26. Shown by the slot commands 1300..1800, hidden by removeDead and by
     * handleAction for actions other than 8 and 9.
     */
    public AnimSprite foodMarker;
    /**
     * Pool of hidden indicator sprites. spawnEffectAt moves one to activeEffects, and
     * updateEffects returns it here when its lifetime runs out, so the sprites are reused instead
     * of being added to the scene again.
     */
    public ObjectList freeEffects;
    public ObjectList activeEffects;

    /**
     * Builds transform as rot times scl, then invTransform by cofactors. With mulFixed as a
     * product in the 4096 scale, the rows come out as (2896, -724) and (2896, 724), so world
     * (4096, 0) maps to screen (2896, -724) and world (4096, 4096) maps to (5792, 0). It must run
     * before any inverseTransformPoint call; loadStep phase 10 calls it before any map row is
     * placed.
     */
    public final void buildTransform() {
        // 45 degree rotation
        int[][] rot = new int[][]{
            new int[]{ 2896, -2896, 0,    0},
            new int[]{ 2896,  2896, 0,    0},
            new int[]{ 0,     0,    4096, 0},
            new int[]{ 0,     0,    0,    4096}
        };
        // vertical axis scaled by 1/4
        int[][] scl = new int[][]{
            new int[]{ 4096, 0,    0,    0},
            new int[]{ 0,    1024, 0,    0},
            new int[]{ 0,    0,    4096, 0},
            new int[]{ 0,    0,    0,    4096}
        };
        // transform[i][j] sums rot[i][k] times scl[k][j], the ordinary product rot times scl. The
        // third and fourth rows stay identity.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                this.transform[i][j] = 0;
                for (int k = 0; k < 4; k++) {
                    this.transform[i][j] += GameApp.mulFixed(scl[k][j], rot[i][k]);
                }
            }
        }
        // invert the matrix by cofactors
        int[] pairs = new int[12];
        // The matrix is flattened row-major, so index r*4+c is row r, column c, which is how the
        // cofactor formulas below index it.
        int[] src = new int[16];
        int[] cofactors = new int[16];
        for (int idx = 0; idx < 4; idx++) {
            for (int jdx = 0; jdx < 4; jdx++) {
                src[idx * 4 + jdx] = this.transform[idx][jdx];
            }
        }
        // The twelve 2x2 products of rows 2 and 3 combine with the entries of row 1 to give
        // cofactors 0..3 and with the entries of row 0 to give cofactors 4..7.
        pairs[0]  = GameApp.mulFixed(src[10], src[15]);
        pairs[1]  = GameApp.mulFixed(src[11], src[14]);
        pairs[2]  = GameApp.mulFixed(src[9],  src[15]);
        pairs[3]  = GameApp.mulFixed(src[11], src[13]);
        pairs[4]  = GameApp.mulFixed(src[9],  src[14]);
        pairs[5]  = GameApp.mulFixed(src[10], src[13]);
        pairs[6]  = GameApp.mulFixed(src[8],  src[15]);
        pairs[7]  = GameApp.mulFixed(src[11], src[12]);
        pairs[8]  = GameApp.mulFixed(src[8],  src[14]);
        pairs[9]  = GameApp.mulFixed(src[10], src[12]);
        pairs[10] = GameApp.mulFixed(src[8],  src[13]);
        pairs[11] = GameApp.mulFixed(src[9],  src[12]);
        cofactors[0]  =  GameApp.mulFixed(pairs[0], src[5])  + GameApp.mulFixed(pairs[3], src[6])  + GameApp.mulFixed(pairs[4], src[7]);
        cofactors[0] -= (GameApp.mulFixed(pairs[1], src[5])  + GameApp.mulFixed(pairs[2], src[6])  + GameApp.mulFixed(pairs[5], src[7]));
        cofactors[1]  =  GameApp.mulFixed(pairs[1], src[4])  + GameApp.mulFixed(pairs[6], src[6])  + GameApp.mulFixed(pairs[9], src[7]);
        cofactors[1] -= (GameApp.mulFixed(pairs[0], src[4])  + GameApp.mulFixed(pairs[7], src[6])  + GameApp.mulFixed(pairs[8], src[7]));
        cofactors[2]  =  GameApp.mulFixed(pairs[2], src[4])  + GameApp.mulFixed(pairs[7], src[5])  + GameApp.mulFixed(pairs[10], src[7]);
        cofactors[2] -= (GameApp.mulFixed(pairs[3], src[4])  + GameApp.mulFixed(pairs[6], src[5])  + GameApp.mulFixed(pairs[11], src[7]));
        cofactors[3]  =  GameApp.mulFixed(pairs[5], src[4])  + GameApp.mulFixed(pairs[8], src[5])  + GameApp.mulFixed(pairs[11], src[6]);
        cofactors[3] -= (GameApp.mulFixed(pairs[4], src[4])  + GameApp.mulFixed(pairs[9], src[5])  + GameApp.mulFixed(pairs[10], src[6]));
        cofactors[4]  =  GameApp.mulFixed(pairs[1], src[1])  + GameApp.mulFixed(pairs[2], src[2])  + GameApp.mulFixed(pairs[5], src[3]);
        cofactors[4] -= (GameApp.mulFixed(pairs[0], src[1])  + GameApp.mulFixed(pairs[3], src[2])  + GameApp.mulFixed(pairs[4], src[3]));
        cofactors[5]  =  GameApp.mulFixed(pairs[0], src[0])  + GameApp.mulFixed(pairs[7], src[2])  + GameApp.mulFixed(pairs[8], src[3]);
        cofactors[5] -= (GameApp.mulFixed(pairs[1], src[0])  + GameApp.mulFixed(pairs[6], src[2])  + GameApp.mulFixed(pairs[9], src[3]));
        cofactors[6]  =  GameApp.mulFixed(pairs[3], src[0])  + GameApp.mulFixed(pairs[6], src[1])  + GameApp.mulFixed(pairs[11], src[3]);
        cofactors[6] -= (GameApp.mulFixed(pairs[2], src[0])  + GameApp.mulFixed(pairs[7], src[1])  + GameApp.mulFixed(pairs[10], src[3]));
        cofactors[7]  =  GameApp.mulFixed(pairs[4], src[0])  + GameApp.mulFixed(pairs[9], src[1])  + GameApp.mulFixed(pairs[10], src[2]);
        cofactors[7] -= (GameApp.mulFixed(pairs[5], src[0])  + GameApp.mulFixed(pairs[8], src[1])  + GameApp.mulFixed(pairs[11], src[2]));
        // pairs is reused for the products of rows 0 and 1; these combine with row 3 for cofactors
        // 8..11 and with row 2 for cofactors 12..15.
        pairs[0]  = GameApp.mulFixed(src[2], src[7]);
        pairs[1]  = GameApp.mulFixed(src[3], src[6]);
        pairs[2]  = GameApp.mulFixed(src[1], src[7]);
        pairs[3]  = GameApp.mulFixed(src[3], src[5]);
        pairs[4]  = GameApp.mulFixed(src[1], src[6]);
        pairs[5]  = GameApp.mulFixed(src[2], src[5]);
        pairs[6]  = GameApp.mulFixed(src[0], src[7]);
        pairs[7]  = GameApp.mulFixed(src[3], src[4]);
        pairs[8]  = GameApp.mulFixed(src[0], src[6]);
        pairs[9]  = GameApp.mulFixed(src[2], src[4]);
        pairs[10] = GameApp.mulFixed(src[0], src[5]);
        pairs[11] = GameApp.mulFixed(src[1], src[4]);
        cofactors[8]  =  GameApp.mulFixed(pairs[0], src[13]) + GameApp.mulFixed(pairs[3], src[14]) + GameApp.mulFixed(pairs[4], src[15]);
        cofactors[8] -= (GameApp.mulFixed(pairs[1], src[13]) + GameApp.mulFixed(pairs[2], src[14]) + GameApp.mulFixed(pairs[5], src[15]));
        cofactors[9]  =  GameApp.mulFixed(pairs[1], src[12]) + GameApp.mulFixed(pairs[6], src[14]) + GameApp.mulFixed(pairs[9], src[15]);
        cofactors[9] -= (GameApp.mulFixed(pairs[0], src[12]) + GameApp.mulFixed(pairs[7], src[14]) + GameApp.mulFixed(pairs[8], src[15]));
        cofactors[10]  =  GameApp.mulFixed(pairs[2], src[12]) + GameApp.mulFixed(pairs[7], src[13]) + GameApp.mulFixed(pairs[10], src[15]);
        cofactors[10] -= (GameApp.mulFixed(pairs[3], src[12]) + GameApp.mulFixed(pairs[6], src[13]) + GameApp.mulFixed(pairs[11], src[15]));
        cofactors[11]  =  GameApp.mulFixed(pairs[5], src[12]) + GameApp.mulFixed(pairs[8], src[13]) + GameApp.mulFixed(pairs[11], src[14]);
        cofactors[11] -= (GameApp.mulFixed(pairs[4], src[12]) + GameApp.mulFixed(pairs[9], src[13]) + GameApp.mulFixed(pairs[10], src[14]));
        cofactors[12]  =  GameApp.mulFixed(pairs[2], src[10]) + GameApp.mulFixed(pairs[5], src[11]) + GameApp.mulFixed(pairs[1], src[9]);
        cofactors[12] -= (GameApp.mulFixed(pairs[4], src[11]) + GameApp.mulFixed(pairs[0], src[9]) + GameApp.mulFixed(pairs[3], src[10]));
        cofactors[13]  =  GameApp.mulFixed(pairs[8], src[11]) + GameApp.mulFixed(pairs[0], src[8]) + GameApp.mulFixed(pairs[7], src[10]);
        cofactors[13] -= (GameApp.mulFixed(pairs[6], src[10]) + GameApp.mulFixed(pairs[9], src[11]) + GameApp.mulFixed(pairs[1], src[8]));
        cofactors[14]  =  GameApp.mulFixed(pairs[6], src[9]) + GameApp.mulFixed(pairs[11], src[11]) + GameApp.mulFixed(pairs[3], src[8]);
        cofactors[14] -= (GameApp.mulFixed(pairs[10], src[11]) + GameApp.mulFixed(pairs[2], src[8]) + GameApp.mulFixed(pairs[7], src[9]));
        cofactors[15]  =  GameApp.mulFixed(pairs[10], src[10]) + GameApp.mulFixed(pairs[4], src[8]) + GameApp.mulFixed(pairs[9], src[9]);
        cofactors[15] -= (GameApp.mulFixed(pairs[8], src[9]) + GameApp.mulFixed(pairs[11], src[10]) + GameApp.mulFixed(pairs[5], src[8]));
        // Expands along row 0 using cofactors 0..3. For this matrix det is about 1024 (0.25): the
        // quarter vertical scale times the rotation's determinant of about 1.0.
        int det = GameApp.mulFixed(src[0], cofactors[0]) + GameApp.mulFixed(src[1], cofactors[1]) + GameApp.mulFixed(src[2], cofactors[2]) + GameApp.mulFixed(src[3], cofactors[3]);
        // A singular matrix returns here and leaves invTransform unchanged, which is all zeros on
        // the first call.
        if (det == 0) {
            return;
        }
        // The reciprocal of det, about 16384 (4.0) here; every cofactor is then scaled by it.
        det = GameApp.divFixed(4096, det);
        for (int idx = 0; idx < 16; idx++) {
            cofactors[idx] = GameApp.mulFixed(cofactors[idx], det);
        }
        // cofactors is in row-major order and the inverse is their transpose divided by
        // det, hence the swapped index. For the current matrix the 2x2 part comes out near (2896,
        // 2896) / (-11585, 11585); fixed-point rounding can leave a round trip about one unit off.
        for (int idx = 0; idx < 4; idx++) {
            for (int jdx = 0; jdx < 4; jdx++) {
                this.invTransform[idx][jdx] = cofactors[idx + jdx * 4];
            }
        }
    }

    /**
     * Maps world to screen: x' = t00*x + t10*y and y' = t01*x + t11*y. The sums use long
     * intermediates before the >> 12 shift. Returns scratch, not a new array.
     */
    public final int[] transformPoint(int worldX, int worldY) {
        scratch[0] = (int)(((long)this.transform[0][0] * worldX + (long)this.transform[1][0] * worldY) >> 12);
        scratch[1] = (int)(((long)this.transform[0][1] * worldX + (long)this.transform[1][1] * worldY) >> 12);
        return scratch;
    }

    /**
     * Maps screen to world in the same way with invTransform. For example, screen (5792, 0) gives
     * 2896*5792 >> 12 = 4095 for both axes, about the (4096, 4096) that transformPoint started
     * from.
     */
    public final int[] inverseTransformPoint(int screenX, int screenY) {
        scratch[0] = (int)(((long)this.invTransform[0][0] * screenX + (long)this.invTransform[1][0] * screenY) >> 12);
        scratch[1] = (int)(((long)this.invTransform[0][1] * screenX + (long)this.invTransform[1][1] * screenY) >> 12);
        return scratch;
    }

    /**
     * followTarget clears the flag only when there is a selection. Without one the flag stays set,
     * and the first later followTarget with a selection jumps instead of sliding.
     */
    public final void resetCamera() {
        cameraReset = true;
        followTarget(0);
    }

    /**
     * Both offsets come from one nextRandom value. Each has magnitude 409600 (100.0) plus a whole
     * number of units from % 25. The X sign comes from bit 12, the Y size from rnd >> 13 and the Y
     * sign from bit 25. For rnd = 4099: 4099 % 25 = 24, so offsetX is 507904 (124.0), made
     * negative because bit 12 is set; rnd >> 13 is 0, so offsetY stays 409600 and positive.
     * limitRect must already be in world space.
     */
    public final void scatterActor(Actor actor) {
        // moves the actor by a random offset, clamped to the limit rectangle
        int rnd = GameApp.nextRandom();
        int offsetX = 409600 + (rnd % 25 << 12);
        int rv = rnd>>12;
        if ((rv & 1) != 0) offsetX = -offsetX;
        rv=rv>>1;
        int offsetY = 409600 + (rv % 25 << 12);
        rv=rv>>12;
        if ((rv & 1) != 0) offsetY = -offsetY;
        int px = offsetX + actor.worldX;
        int py = offsetY + actor.worldY;
        // Each axis is clamped separately, so an offset that passes an edge ends on that edge
        // rather than bouncing back. posZ is kept as it was.
        if (px < limitRect[0])  px = limitRect[0];
        if (px > limitRect[2])  px = limitRect[2];
        if (py > limitRect[3])  py = limitRect[3];
        if (py < limitRect[1]) py = limitRect[1];
        actor.setPosition(px, py, actor.posZ);
    }

    /**
     * Strict overlap of the actor's world box with boundsRect: boxes that only touch at an edge
     * count as outside, and a null actor counts as outside.
     */
    public final boolean isInBounds(Actor a) {
        if (a == null) return false;
        if (boundsRect[0] < a.worldRight && boundsRect[2] > a.worldLeft && boundsRect[1] < a.worldBottom && boundsRect[3] > a.worldTop) {
            return true;
        }
        return false;
    }

    /**
     * Tests only the actor's centre point, strictly inside limitRect, whereas isInBounds tests the
     * whole box against boundsRect.
     */
    public final boolean isInLimits(Actor a) {
        if (a == null) return false;
        if (limitRect[0] < a.worldX && limitRect[2] > a.worldX && limitRect[1] < a.worldY && limitRect[3] > a.worldY) {
            return true;
        }
        return false;
    }

    /**
     * Adds one hidden sprite from resource 60 to the scene and to the free pool; after this the
     * class only changes its visibility, position and z order.
     */
    private final void spawnIndicator() {
        AnimSprite anim = new AnimSprite();
        Entity indicator = anim;
        anim.load(60);
        addSprite(indicator);
        indicator.visible = false;
        freeEffects.add(indicator);
    }

    /**
     * Adds at most one sprite to the pool per call until free plus active reaches 16, then ages
     * each active effect by step. A living effect rises by moveAmount and its z order grows by the
     * same amount, so zOrder goes up exactly as far as posY goes down. An effect whose lifetime
     * reaches 0 or less is hidden and put back in freeEffects.
     */
    public final void updateEffects(int step) {
        if (freeEffects == null || activeEffects == null) {
            return;
        }
        int freeCount = freeEffects.size;
        int activeCount = activeEffects.size;
        if (freeCount + activeCount < 16 && freeCount + activeCount < 20) {
            spawnIndicator();
        }
        if (activeCount <= 0) {
            return;
        }
        // Simplifies to 60 units per unit of step: (7680 * 8 * step) >> 10 = 60 * step, so step 50
        // moves an effect up by 3000.
        int moveAmount = (7680 * 8 * step) >> 10;
        int idx = activeCount;
        // Walks backwards so removeAt does not skip the next item. param holds the remaining
        // lifetime.
        while (--idx >= 0) {
            AnimSprite anim = (AnimSprite)activeEffects.items[idx];
            if (anim != null) {
                int remaining = anim.param;
                remaining -= step;
                if (remaining > 0) {
                    anim.param = remaining;
                    anim.setPosition(anim.posX, anim.posY - moveAmount);
                    anim.setZOrder(anim.zOrder + moveAmount);
                } else {
                    activeEffects.removeAt(idx);
                    anim.visible = false;
                    freeEffects.add(anim);
                }
            } else {
                // A null slot is dropped from the list so it is not visited again.
                activeEffects.removeAt(idx);
            }
        }
    }

    /**
     * Creates a sprite only when the pool is empty and fewer than 20 exist in total. It then takes
     * the last free sprite, gives it a lifetime of 3000 in the same units as updateEffects' step,
     * and places it in screen coordinates. With 20 active and none free, the call does nothing.
     */
    public final void spawnEffectAt(int screenX, int screenY) {
        if (freeEffects == null || activeEffects == null) {
            return;
        }
        int freeCount = freeEffects.size;
        int activeCount = activeEffects.size;
        if (freeCount < 1 && freeCount + activeCount < 20) {
            spawnIndicator();
        }
        // The size is read again because spawnIndicator may have just added a sprite.
        if ((freeCount = freeEffects.size) > 0) {
            AnimSprite anim = (AnimSprite)freeEffects.items[--freeCount];
            freeEffects.removeAt(freeCount);
            anim.param = 3000;
            anim.setPosition(screenX, screenY);
            // A larger screenY gives a smaller z order; updateEffects keeps that relation while it
            // moves the sprite.
            anim.setZOrder(8192000 - screenY);
            anim.visible = true;
            activeEffects.add(anim);
        }
    }

    /**
     * scoredActionKind picks a base delta (307200 = 75.0, 81920 = 20.0, 327680 = 80.0) and a stat slot;
     * any other value leaves slot -1 and skips changeStat.
     */
    public final void resolveAction(int score) {
        PetsApp game = (PetsApp)GameApp.instance;
        int statDelta = 0;
        int slot = -1;
        int cost = -1;
        switch (petController.scoredActionKind) {
            case 1: 
                statDelta = 307200;
                slot = 2;
                break;
            case 2: 
                statDelta = 81920;
                slot = 4;
                cost = 131074;
                break;
            case 3: 
                statDelta = 327680;
                slot = 4;
                cost = 131076;
                if (leftArrow != null) leftArrow.visible = false;
                if (rightArrow != null) rightArrow.visible = false;
                break;
        }
        if (score > 0) {
            if (slot > -1) {
                // score << 10 is score/4 in fixed point, so each point is worth a quarter of the
                // base. Kind 1 with score 3 gives 307200 * 3 / 4 = 230400 (56.25). Kind 3 with
                // score 3 gives 245760, which is above 81920 and so gets frame 3; score 4 gives
                // the full base.
                statDelta = GameApp.mulFixed(statDelta, score << 10);
                petController.changeStat(slot, statDelta);
            }
            // For scoredActionKind 2 the scaled delta never exceeds 81920 for scores up to 4, so it
            // always gets bubble frame 2. setMarkerFrames is also reached with slot -1.
            if (score <= 2) petController.setMarkerFrames(slot, 2);
            else if (slot == 4 && statDelta <= 81920) petController.setMarkerFrames(slot, 2);
            else petController.setMarkerFrames(slot, 3);
            // Only a full score of 4 spends equipment, and only for kinds 2 and 3, the two cases
            // that set cost.
            if (score == 4 && cost > -1) {
                game.useEquipment(cost);
            }
        }
        // Runs for any score, 0 and negative included: the kind is cleared so later commands start
        // fresh, and the controller is put into activity 9 and sent home.
        petController.scoredActionKind = 0;
        if (petController.currentActivity != 9) {
            petController.setActivity(9);
        }
        petController.returnHome();
    }

    /**
     * Kind 0 gets a quarter of the speed, a power factor of 8.0 and gravity -5018 (about -1.23 per
     * second squared); other kinds use a factor of 21.0, gravity -40140 (about -9.8) and a 2048
     * (0.5) drag opposing each nonzero velocity axis. A null actor is ignored.
     */
    public final void launchPet(PetActor actor, int dirX, int dirY, int dirZ, int power) {
        int ax = 0;
        int ay = 0;
        int gravity = -40140;
        if (actor != null) {
            if (actor.kind == 0) {
                // For power 4096 (1.0), the speed factor is 32768 here and 86016 in the other
                // branch; abs keeps it nonnegative even for a negative power.
                actor.setVelocityScaled(dirX, dirY, dirZ >> 2, GameApp.abs(GameApp.mulFixed(32768, power)));
                gravity = -5018;
            } else {
                actor.setVelocityScaled(dirX, dirY, dirZ, GameApp.abs(GameApp.mulFixed(86016, power)));
                // The drag signs come from the velocity just set, so drag always opposes the
                // motion and a zero component gets none.
                if (actor.velocity[0] < 0) ax = 2048;
                else if (actor.velocity[0] > 0) ax = -2048;
                if (actor.velocity[1] < 0) ay = 2048;
                else if (actor.velocity[1] > 0) ay = -2048;
            }
            actor.onStep(1);
            actor.setAcceleration(ax, ay, gravity);
        }
    }

    /**
     * selected must be non-null, since resetMotion is called on it in every case. Only when it is
     * the kind 3 pet is it also stepped with 0 and dropped to posZ 0.
     */
    public final void refreshSelection() {
        if (selected == findPetOfType(3)) {
            selected.onStep(0);
            selected.setPosZ(0);
        }
        selected.resetMotion();
    }

    private final void markFocusChanged() {
        if (!focusChanged) focusChanged = true;
    }

    /**
     * Unlike addActive and addPet, this does not null-check its list, so it needs allEntities from
     * loadStep phase 0.
     */
    public final void registerEntity(Actor actor) {
        // Add actor to the collision list if not yet present
        if (actor != null && allEntities.indexOf(actor) == -1) {
            allEntities.add(actor);
        }
    }

    public final void addActive(Actor actor) {
        // Add actor to the selectable actors list
        if (activeEntities != null && actor != null && activeEntities.indexOf(actor) < 0) {
            activeEntities.add(actor);
        }
    }

    public final void addPet(PetActor actor) {
        // Add actor to the pets list
        if (pets != null && actor != null && pets.indexOf(actor) < 0) {
            pets.add(actor);
        }
    }

    /**
     * Only visible flagged actors are removed; hidden flagged pets stay in the lists. The
     * selection is always cleared and re-picked, and petController must be non-null for the last line.
     */
    public final void removeDead() {
        if (activeEntities != null && allEntities != null) {
            for (int idx = 0; idx < activeEntities.size; idx++) {
                Actor actor = (Actor)activeEntities.items[idx];
                if (actor != null && actor.visible && actor.flagged) {
                    if (petController != null) {
                        // The controller is retargeted before the actor leaves the lists. A held
                        // actor is hidden and the controller sent home.
                        if (actor == petController.currentActor) {
                            petController.switchTarget(1, 0, null);
                        }
                        if (actor == petController.heldActor) {
                            petController.heldActor.visible = false;
                            petController.returnHome();
                        }
                    }

                    actor.visible=false;
                    activeEntities.removeAt(idx);
                    allEntities.remove(actor);
                    // Steps back so the entry that removeAt shifted into this index is still
                    // checked.
                    idx--;
                }
            }
            if (foodMarker != null) foodMarker.visible = false;
            selected = null;
            selectNext();
        }
        petController.setActivity(9);
    }

    /**
     * Removes the selection only if it is visible and in activeEntities, but once both lists exist
     * the selection is cleared and re-picked by selectNext in every case.
     */
    public final void removeSelected() {
        if (activeEntities == null || allEntities == null) return;
        // Hide and remove the selected actor if it is visible
        for (int idx = 0; idx < activeEntities.size; idx++) {
            Actor actor = (Actor)activeEntities.items[idx];
            if (actor != null && actor.visible && actor == selected) {
                actor.visible=false;
                activeEntities.removeAt(idx);
                allEntities.remove(actor);
                // Same step back as in removeDead, so the shifted entry is not skipped.
                idx--;
            }
        }
        // Pick the next selectable actor
        selected = null;
        selectNext();
    }

    /**
     * Returns false only when the list is missing or empty. Otherwise it returns true even if no
     * actor qualified and selected ended up null. With 3 entries and the selection at index 0, idx
     * goes -1, wraps to 2, then tries 1 and finally 0 itself before remaining runs out.
     */
    public final boolean selectPrevious() {
        // Select previous actor in the selectable list
        if (activeEntities == null || activeEntities.size <= 0) return false;

        Actor best = null;
        int idx = -1;
        if (selected != null) {
            idx = activeEntities.indexOf(selected);
        }
        // Wraps round the list to the previous visible actor with hitCount > 0 that is not held; a
        // null entry, or a whole round without one, ends the search and leaves selected null. If
        // selected is absent, the search starts from the last entry.
        int remaining = activeEntities.size;
        do {
            idx--;
            if (idx < 0) idx = activeEntities.size - 1;
            best = (Actor)activeEntities.items[idx];
            // petController must exist here, since its heldActor is read for every candidate.
            if (best != null && best.visible && best.hitCount > 0 && best != petController.heldActor) break;
            if (--remaining <= 0) best = null;
        } while (best != null);

        selected = best;
        markFocusChanged();
        return true;
    }

    /**
     * Same rules as selectPrevious going forward; an absent selection starts at index 0. Needs petController
     * set.
     */
    public final boolean selectNext() {
        // With 4 entries and the selection at index 3, idx 4 wraps to 0, then the search tries 1,
        // 2 and finally 3 itself. Like selectPrevious, it returns true even when nothing
        // qualified.
        if (activeEntities == null || activeEntities.size <= 0) return false;
        Actor best = null;
        int idx = -1;
        if (selected != null) {
            idx = activeEntities.indexOf(selected);
        }
        int remaining = activeEntities.size;
        do {
            idx++;
            if (idx >= activeEntities.size) idx = 0;
            best = (Actor)activeEntities.items[idx];
            if (best != null && best.visible && best.hitCount > 0 && best != petController.heldActor) break;
            if (--remaining <= 0) best = null;
        } while (best != null);

        selected = best;
        markFocusChanged();
        return true;
    }

    /**
     * activeEntities and petController must be non-null; the held actor can never be selected.
     */
    public final boolean trySelect(Actor actor) {
        // Select the specified actor if it is visible and selectable
        if (actor == null || activeEntities.indexOf(actor) <= -1 || !actor.visible || actor.hitCount <= 0 || actor == petController.heldActor)
            return false;
        selected = actor;
        markFocusChanged();
        return true;
    }

    /**
     * The player spot is the kind 2 pet; trySelect writes the selected field. The pet starts 131072
     * (32.0) above the player spot, and a zero distance passes len 0.
     */
    public final void launchTowards(Actor actor, int targetX, int targetY, int power) {
        // actor must be a PetActor, or this cast fails. Without a kind 2 pet the whole call does
        // nothing.
        PetActor pet = (PetActor)actor;

        PetActor playerSpot = findPetOfType(2);
        if (playerSpot != null) {
            // A held pet is released through event 403 instead of being selected.
            if (petController.heldActor == pet) {
                petController.onEvent(null, 403, null, 0);
            } else {
                trySelect(actor);
            }
            pet.setPosition(playerSpot.worldX, playerSpot.worldY, playerSpot.posZ + 131072);
            int dx = 0;
            int dy = 0;
            int len = 0;
            // dx and dy run from the player spot to the target, and len is their fixed-point
            // squared length. For example, 12288 (3.0) and 16384 (4.0) give 36864 + 65536 = 102400
            // (25.0). After sqrtFixed, len is passed as dirZ.
            dx = targetX - playerSpot.worldX;
            dy = targetY - playerSpot.worldY;
            len = GameApp.mulFixed(dx, dx) + GameApp.mulFixed(dy, dy);
            if (len != 0) len = GameApp.sqrtFixed(len);

            // power loses an eighth first: 4096 becomes 4096 - 512 = 3584.
            launchPet(pet, dx, dy, len, power - (power >> 3));
            petController.reduceTimer();
        }

    }

    public final PetActor findPetOfType(int kind) {
        // Find the last PetActor of the specified kind in the pets list
        PetActor result = null;
        if (pets != null) {
            // Null entries are skipped; with no match, or no list, the result is null.
            for (int idx = pets.size; --idx >= 0;) {
                result = (PetActor)pets.items[idx];
                if (result != null && result.kind == kind) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Centres the camera on the selected actor: the scene position becomes the actor's posX and
     * posY minus half the screen in fixed point. A 176-pixel-wide screen gives 176 << 12 >> 1 =
     * 360448 (88.0). Unless cameraReset is set, each axis moves at most 36864 (9.0) per call, so a
     * target 100.0 away is reached in 12 calls.
     */
    public final void followTarget(int step) {
        if (selected == null) return;
        PetsApp game = (PetsApp)GameApp.instance;
        int maxStep = 36864;
        int screenCenterX = game.screenWidth << 12 >> 1;
        int screenCenterY = game.screenHeight << 12 >> 1;
        int sx = selected.posX;
        int sy = selected.posY;
        if (selected == petController) {
            if (isInBounds(petController)) {
                // Aims higher by getHeight() << 10 while the petController is inside boundsRect, e.g. a
                // height of 32 gives 32768 (8.0).
                sy -= selected.getHeight() << 10;
            }
        }
        int px = sx - screenCenterX;
        int py = sy - screenCenterY;
        if (cameraReset) {
            cameraReset = false;
        } else {
            int dx = GameApp.abs(px - this.posX);
            int dy = GameApp.abs(py - this.posY);
            if (dx > maxStep) {
                px = this.posX + (px - this.posX > 0 ? maxStep : -maxStep);
            }
            if (dy > maxStep) {
                py = this.posY + (py - this.posY > 0 ? maxStep : -maxStep);
            }
        }
        setPosition(px, py);
    }

    /**
     * First lets each entity react to the world-space worldExtent and the screen-space clipRect,
     * then tests each unordered pair once, with j > i. For a pair, the masks are tried in one
     * direction first: if actor1's hitMask meets actor2's layer, only actor2.onCollide(actor1) can
     * fire, and the reverse test runs only when that mask check does not match.
     */
    public final void resolveCollisions() {
        Actor actor1 = null;
        Actor actor2 = null;
        // The count is read once, so entities added during callbacks are not tested until the next
        // call.
        int count = allEntities.size;
        for (int i = 0; i < count; i++) {
            actor1 = (Actor)allEntities.items[i];
            if (actor1 != null) {
                if (actor1.onCollideTile(worldExtent)) {
                    actor1.onPushed(worldExtent);
                }
                if (actor1.checkTile(clipRect)) {
                    actor1.onMoved(clipRect);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            actor1 = (Actor)allEntities.items[i];
            if (actor1 == null) continue;
            for (int j = i + 1; j < count; j++) {
                actor2 = (Actor)allEntities.items[j];
                if ((actor1.hitMask & actor2.layer) != 0) {
                    if (actor2.overlaps(actor1)) {
                        actor2.onCollide(actor1);
                    }
                } else if ((actor1.layer & actor2.hitMask) != 0 && actor1.overlaps(actor2)) {
                    actor1.onCollide(actor2);
                }
            }
        }
    }

    /**
     * Every active entity other than petController is cast to PetActor. Ties keep the earlier actor, and
     * scores of 0 or less never win.
     */
    public final Actor findNearestTarget() {
        // Find the selectable actor with the highest computeScore result,
        // excluding the controller. Returns that actor or null if none.
        Actor best = null;
        int bestScore = 0;
        int score = 0;
        if (activeEntities != null && activeEntities.size > 0) {
            for (int idx = 0; idx < activeEntities.size; idx++) {
                Actor candidate = (Actor)activeEntities.items[idx];
                // skip the controller
                if (candidate == petController) continue;
                score = ((PetActor)candidate).computeScore(petController);
                if (score > bestScore && score > 0) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Does nothing while the kind 3 or kind 0 pet is visible. Otherwise a visitor comes only when
     * the low two bits of the masked random value are 01. Equipment checks win in the order
     * 196610, 196612, 196616; failing those, (rnd >> 2) % 4 picks, and a pick whose slot bit is
     * missing falls back to 1. For rnd = 29: 29 & 3 = 1 and 7 % 4 = 3, which stays 3 only if slot
     * bit 196616 is set.
     */
    public final void spawnRandomPet() {
        PetsApp game = (PetsApp)GameApp.instance;
        PetActor petActor = null;
        AnimSprite sprite = null;

        int rnd = GameApp.nextRandom() & 0x7fffffff;
        Entity throwable = findPetOfType(3);
        Entity toy = findPetOfType(0);
        if (throwable != null && throwable.visible || toy != null && toy.visible) {
            return;
        }
        if ((rnd & 3) == 1) {
            int preferred = 0;
            int choiceBits = rnd>>2;

            if (game.containsEquipped(196610)) {
                preferred = 0;
            } else {
                if (game.containsEquipped(196612)) {
                    preferred = 2;
                } else {
                    if (game.containsEquipped(196616)) {
                        preferred = 3;
                    } else {
                        preferred = choiceBits % 4;
                        if (!game.hasSlotBit(196610) && preferred == 0
                            || !game.hasSlotBit(196612) && preferred == 2
                            || !game.hasSlotBit(196616) && preferred == 3) {

                            preferred = 1;
                        }
                    }
                }
            }
            switch (preferred) {
                case 1:
                    petActor = new PetActor(13, 0);
                    petActor.load(54);
                    break;
                case 0:
                    petActor = new PetActor(13, 0);
                    petActor.load(55);
                    break;
                case 2:
                    sprite = new AnimSprite();
                    sprite.load(61);
                    break;
                case 3:
                    sprite = new AnimSprite();
                    sprite.load(62);
                    break;
            }
            // Choices 0 and 1 add a kind 13 PetActor to the scene and to pets only, not to
            // activeEntities or allEntities, and report it with event 402. Choices 2 and 3 add a
            // plain sprite, reported with event 407.
            if (petActor != null) {
                addSprite(petActor);
                addPet(petActor);
                petController.onEvent(petActor, 402, null, 0);
            }
            if (sprite != null) {
                addSprite(sprite);
                petController.onEvent(sprite, 407, null, 0);
            }
            // The new sprite may need a new depth order before the next draw.
            sortIfNeeded();

            // The kind 2 pet must exist here. The controller is locked and told which of the four
            // choices arrived.
            PetActor playerSpot = findPetOfType(2);
            playerSpot.value = 409600;
            petController.isLocked = true;
            petController.visitorType = preferred;
            petController.onRoomEntered();
        }
    }

    public final void applyBounds(int x, int y, int x2, int y2) {
        setBounds(x, y, x2, y2);
    }

    /**
     * Reveals the hidden pet for an action: 8 and 9 the kind 5 pet, 10 kind 11, 15 kind 3, 16 kind
     * 0, 17 kind 10, 23 kind 7. A pet that is already visible is dropped, leaving only the events
     * and foodMarker hiding. The pet is placed at the kind 2 pet's spot, or at (0, 0) without one,
     * except that action 23 uses petController's spot. For any other action, pet is still the kind
     * 2 pet, so the steps below run on it at its own position.
     */
    public final void handleAction(int action) {
        int x;
        int y;
        PetsApp game = (PetsApp)GameApp.instance;
        PetActor pet = null;
        x = 0;
        y = 0;
        pet = findPetOfType(2);
        if (pet != null) {
            x = pet.worldX;
            y = pet.worldY;
        }
        switch (action) {
            case 8: 
            case 9: pet = findPetOfType(5);
                if (pet != null && pet.visible) {
                    pet = null;
                }
                break;
            case 10: 
                pet = findPetOfType(11);
                if (pet != null && pet.visible) {
                    pet = null;
                }
                break;
            case 16: 
                pet = findPetOfType(0);
                if (pet != null) {
                    if (pet.visible) {
                        pet = null;
                    } else {
                        game.triggerEvent(-2147483392);
                    }
                }
                break;
            case 17: 
                pet = findPetOfType(10);
                if (pet != null && pet.visible) {
                    pet = null;
                }
                break;
            case 15: 
                pet = findPetOfType(3);
                if (pet != null) {
                    if (pet.visible) {
                        pet = null;
                    } else {
                        game.triggerEvent(-2147483520);
                    }
                }
                break;
            case 23: 
                pet = findPetOfType(7);
                if (pet != null) {
                    if (pet.visible) {
                        pet = null;
                    } else {
                        x = petController.worldX;
                        y = petController.worldY;
                    }
                }
                // This event fires for action 23 whether or not the kind 7 pet was revealed.
                if (game.getAge() != 1) {
                    game.triggerEvent(536870912);
                }
                break;
        }
        // Only actions 8 and 9 keep the food marker on screen, because handleCommand
        // reveals kind 5 with action 8 just before showing it.
        if (action != 8 && action != 9 && foodMarker != null) {
            foodMarker.visible = false;
        }
        // removeDead runs while this pet is still hidden, so any flagged actor already showing is
        // removed first. The pet is then made visible, listed as selectable and collidable, and
        // moved.
        if (pet != null) {
            removeDead();
            selectPrevious();
            pet.visible = true;
            refreshSelection();
            addActive(pet);
            registerEntity(pet);
            pet.setPosition(x, y, pet.posZ);
            // Action 16 also selects the kind 0 pet. If petController is inside boundsRect, the
            // controller is also sent to the kind 1 home, whose value is set to 409600.
            if (action == 16) {
                trySelect(pet);
                if (isInBounds(petController)) {
                    pet = findPetOfType(1);
                    if (pet != null) {
                        petController.switchTarget(0, 0, pet);
                        pet.value = 409600;
                    }
                }
            } else {
                if (action == 15) {
                    trySelect(pet);
                }
            }
        }
    }

    public final void handleCommand(int action) {
        PetsApp game = (PetsApp)GameApp.instance;

        PetActor pet = null;
        switch (action) {
            case 1300: 
                selectedSlot = 0;
                break;
            case 1400: 
                selectedSlot = 1;
                break;
            case 1500: 
                selectedSlot = 2;
                break;
            case 1600: 
                selectedSlot = 3;
                break;
            case 1700: 
                selectedSlot = 4;
                break;
            case 1800: 
                selectedSlot = 5;
                break;
        }
        // 1300..1800 were mapped to slots 0..5 above. Cases that return here never reach
        // handleItemCommand; any code unmatched by all three switches is forwarded.
        switch (action) {
            // Targets the current selection, which must be a PetActor or null. With no selection,
            // switchTarget receives null.
            case 1200:
            pet = (PetActor)selected; 
            if (pet != null) {
                pet.value = 409600;
            }
            petController.switchTarget(0, 0, pet);
            petController.reduceTimer();
            return;
            case 1100: 
                return;
            case 2400: 
                // Commands 2400 and 2500 reveal their pet through handleAction first if it is
                // hidden. 2400 also needs a positive count of item 6 before it sets value and
                // reduces the timer; 2500 always does both.
                pet = findPetOfType(10);
                if (pet != null) {
                    if (!pet.visible) {
                        handleAction(17);
                    }
                    if (game.getItemCount(6) > 0) {
                        game.setItemCount(6, game.getItemCount(6) - 1);
                        pet.value = 409600;
                        petController.reduceTimer();
                    }
                }
                return;
            case 2500: 
                pet = findPetOfType(11);
                if (pet != null) {
                    if (!pet.visible) {
                        handleAction(10);
                    }
                    pet.value = 409600;
                    petController.reduceTimer();
                }
                return;
            case 1300: 
            case 1400: 
            case 1500: 
            case 1600: 
            case 1700: 
            case 1800: 
                pet = findPetOfType(5);
                if (pet != null) {
                    if (!pet.visible) {
                        handleAction(8);
                    }
                    // Consumes one item of the chosen slot only when its count is positive.
                    // foodMarker must already exist from map object 26.
                    if (selectedSlot != -1) {
                        if (game.getItemCount(selectedSlot) > 0) {
                            if (game.hasItemFlag(CodeTables.entryRules[9][4])) {
                                // The item flag from entryRules[9][4] chooses sequence 1 or 0 of
                                // the kind 5 pet.
                                pet.setSequence(1, 0, true);
                            } else {
                                pet.setSequence(0, 0, true);
                            }
                            game.setItemCount(selectedSlot, game.getItemCount(selectedSlot) - 1);
                            foodMarker.visible = true;
                            foodMarker.setPosition(pet.posX, pet.top);
                            // The marker sits at the pet's top edge, 4096 (1.0) above its z order.
                            // While activity 8 runs, the controller is not retargeted but the
                            // timer is still reduced.
                            foodMarker.setZOrder(pet.zOrder + 4096);
                            if (petController.currentActivity != 8) {
                                pet.value = 409600;
                                petController.switchTarget(0, 0, pet);
                            }
                            petController.reduceTimer();
                        }
                    }
                }
                return;
        }
        switch (action) {
            // 1900 and 2000 behave alike: when a kind 7 pet exists, the selected actor is removed
            // and a new one picked.
            case 1900: 
                pet = findPetOfType(7);
                if (pet != null) {
                    removeSelected();
                }
                return;
            case 2000: 
                pet = findPetOfType(7);
                if (pet != null) {
                    removeSelected();
                }
                return;
            case 2100: 
                return;
            // scoredActionKind 1..3, set by these three cases, is what resolveAction later reads. They
            // need a kind 2 pet.
            case 0: 
                pet = findPetOfType(2);
                pet.value = 409600;
                petController.scoredActionKind = 1;
                game.triggerEvent(32);
                game.triggerEvent(128);
                // Command 0 also drops the focus once focusStat reaches 5.
                if (petController.focusStat >= 5) {
                    petController.setFocus(-1);
                }
                return;
            case 2200: 
                pet = findPetOfType(2);
                pet.value = 409600;
                petController.scoredActionKind = 2;
                game.triggerEvent(-2147482624);
                game.triggerEvent(-2147481600);
                return;
            case 2300: 
                // Item 7 is spent only when one is available, but the action goes ahead either
                // way.
                if (game.getItemCount(7) > 0) {
                    game.setItemCount(7, game.getItemCount(7) - 1);
                }
                pet = findPetOfType(2);
                pet.value = 409600;
                petController.scoredActionKind = 3;
                game.triggerEvent(-2147479552);
                game.triggerEvent(-2147475456);
                petController.setActivity(7);
                // The arrows take petController's screen position and straddle its depth.
                int px = petController.posX;
                int py = petController.posY;
                int depth = petController.zOrder;
                // The arrows sit 409600 (100.0) either side of the petController's depth.
                if (leftArrow != null) {
                    leftArrow.setPosition(px, py);
                    leftArrow.setZOrder(depth + 409600);
                    leftArrow.visible = true;
                }
                if (rightArrow != null) {
                    rightArrow.setPosition(px, py);
                    rightArrow.setZOrder(depth - 409600);
                    rightArrow.visible = true;
                }
                return;
        }
        petController.handleItemCommand(action);
    }

    /**
     * Converts limitRect, boundsRect and the focus point from screen to world in place. It must
     * therefore run exactly once, after every map row is placed (loadStep phase 90); a second call
     * would convert already converted values. Each rectangle is converted as two corner points.
     */
    public final void toWorldSpace() {

        // worldExtent gets the world points under the bottom-centre and the top-centre of clipRect;
        // the arguments are read before inverseTransformPoint overwrites scratch.
        scratch[0] = (this.clipRect[0] + this.clipRect[2]) >> 1;
        scratch[1] = this.clipRect[3];
        inverseTransformPoint(scratch[0], scratch[1]);
        this.worldExtent[0] = scratch[0];
        this.worldExtent[3] = scratch[1];
        scratch[0] = (this.clipRect[0] + this.clipRect[2]) >> 1;
        scratch[1] = this.clipRect[1];
        inverseTransformPoint(scratch[0], scratch[1]);
        this.worldExtent[2] = scratch[0];
        this.worldExtent[1] = scratch[1];
        inverseTransformPoint(this.limitRect[0], this.limitRect[1]);
        this.limitRect[0] = scratch[0];
        this.limitRect[1] = scratch[1];
        inverseTransformPoint(this.limitRect[2], this.limitRect[3]);
        this.limitRect[2] = scratch[0];
        this.limitRect[3] = scratch[1];
        inverseTransformPoint(this.boundsRect[0], this.boundsRect[1]);
        this.boundsRect[0] = scratch[0];
        this.boundsRect[1] = scratch[1];
        inverseTransformPoint(this.boundsRect[2], this.boundsRect[3]);
        this.boundsRect[2] = scratch[0];
        this.boundsRect[3] = scratch[1];
        inverseTransformPoint(this.focusX, this.focusY);
        this.focusX = scratch[0];
        this.focusY = scratch[1];
        // The kind 2 pet moves to the centre of the converted boundsRect, at height 0.
        Actor playerSpot = findPetOfType(2);
        if (playerSpot != null) {
            playerSpot.setPosition((this.boundsRect[0] + this.boundsRect[2]) >> 1, (this.boundsRect[3] + this.boundsRect[1]) >> 1, 0);
        }
    }

    /**
     * Places one map object; x and y are the tile centre in screen fixed point. Actors are
     * positioned in world space (worldX/worldY), plain sprites in screen space. The rectangle
     * cases expand the tile by 32768 (8.0) on each side.
     */
    public final void placeMapObject(int objectType, int x, int y) {
        AnimSprite sprite;
        AnimSprite prop;
        PetActor pet;
        PetsApp game = (PetsApp)GameApp.instance;
        pet = null;
        // World coordinates are computed for every type before the switch, so buildTransform must
        // already have run; the rectangle and scenery cases use the raw screen x and y instead.
        inverseTransformPoint(x, y);
        int worldX = scratch[0];
        int worldY = scratch[1];
        switch (objectType) {
            case 1: 
                // Types 1/2, 101/102 and 201/202 set opposite corners of clipRect, limitRect and
                // boundsRect. A tile centre of 65536 (16.0) gives a left edge of 32768 (8.0) and a
                // right edge of 98304 (24.0).
                this.clipRect[0] = x - 32768;
                this.clipRect[1] = y - 32768;
                return;
            case 2: 
                this.clipRect[2] = x + 32768;
                this.clipRect[3] = y + 32768;
                return;
            case 3: 
                // A kind 4 pet from resource 48, made visible only for age 0, where the
                // entryRules[7][4] flag chooses sequence 1 or 0. It is selectable and collidable
                // in every case.
                PetActor bed = new PetActor(4, 0);
                bed.load(48);
                addSprite(bed);
                addPet(bed);
                bed.setPosition(worldX, worldY, 0);
                if (game.getAge() == 0) {
                    if (game.hasItemFlag(CodeTables.entryRules[7][4])) {
                        bed.setSequence(1, 0, false);
                    } else {
                        bed.setSequence(0, 0, false);
                    }
                    bed.visible = true;
                }
                bed.loadLabel(44);

                bed.setThreshold(1, 40960);
                bed.setPenalty(1, 409600);
                bed.inactiveValue = 0;
                bed.activeValue = 409600;
                addActive(bed);
                registerEntity(bed);
                return;
            case 101: 
                this.limitRect[0] = x - 32768;
                this.limitRect[1] = y - 32768;
                return;
            case 102: 
                this.limitRect[2] = x + 32768;
                this.limitRect[3] = y + 32768;
                return;
            case 110:
                focusX = x + 32768;
                focusY = y + 32768;
                return;
            case 26: 
                // The marker is created hidden; the slot commands later show and position it.
                foodMarker = new AnimSprite();
                if (foodMarker != null) {
                    foodMarker.load(57);
                    addSprite(foodMarker);
                    foodMarker.visible = false;
                }
                return;
            case 12: 
            case 13: 
            case 14: 
                // Scenery sprites stay in screen space: types 12..14 use sequences 0..2 of
                // resource 14, and types 10..11 use sequences 0..1 of resource 15. A z order of
                // Integer.MIN_VALUE plus the bottom edge sorts them among themselves by bottom
                // edge, just after the map at Integer.MIN_VALUE.
                sprite = new AnimSprite();
                sprite.load(14);
                addSprite(sprite);
                sprite.setSequence(objectType - 12, 0, false);
                sprite.setPosition(x, y);
                sprite.setZOrder(Integer.MIN_VALUE + sprite.bottom);
                return;
            case 10: 
            case 11: 
                sprite = new AnimSprite();
                sprite.load(15);
                addSprite(sprite);
                sprite.setSequence(objectType - 10, 0, false);
                sprite.setPosition(x, y);
                sprite.setZOrder(Integer.MIN_VALUE + sprite.bottom);
                return;
            case 15: 
            case 16: 
            case 17:
            case 18:
                // Visitor types 15..18 use sequences 0..3 and collide but are not selectable.
                PetActor visitor = new PetActor(8, 0);
                visitor.load(16);
                visitor.setSequence(objectType - 15, 0, false);

                addSprite(visitor);
                addPet(visitor);
                registerEntity(visitor);
                visitor.setPosition(worldX, worldY, 0);
                visitor.inactiveValue = 0;
                return;
            case 19: 
            case 20: 
                AnimSprite sign = new AnimSprite();
                sign.load(17);
                addSprite(sign);
                sign.setSequence(objectType - 19, 0, false);
                sign.setPosition(x, y);
                sign.setZOrder(Integer.MIN_VALUE + sign.bottom);
                return;
            case 22: 
                prop = new AnimSprite();
                Entity picnicTable = prop;
                prop.load(18);
                addSprite(picnicTable);
                picnicTable.setPosition(x, y);
                picnicTable.setZOrder(Integer.MIN_VALUE + picnicTable.bottom);
                return;
            case 25: 
                prop = new AnimSprite();
                Entity largeSign = prop;
                prop.load(19);
                addSprite(largeSign);
                largeSign.setPosition(x, y);
                largeSign.setZOrder(Integer.MIN_VALUE + largeSign.bottom);
                return;
            case 24: 
                // Types 24 and 27 create kind 9 and kind 12 pets that are selectable, collidable
                // and findable from the start.
                PetActor ball = new PetActor(9, 0);
                ball.load(20);
                addSprite(ball);
                registerEntity(ball);
                addActive(ball);
                addPet(ball);
                ball.setPosition(worldX, worldY, 0);
                return;
            case 27: 
                PetActor newspaper = new PetActor(12, 0);
                newspaper.load(59);
                addSprite(newspaper);
                registerEntity(newspaper);
                addActive(newspaper);
                addPet(newspaper);
                newspaper.setPosition(worldX, worldY, 0);
                return;
            case 7:
                // Type 7 puts both petController and the kind 1 home at this spot; both exist from
                // phases 15 and 20, before any row is placed.
                if (petController != null) {
                    petController.setPosition(worldX, worldY, 0);
                }
                pet = findPetOfType(1);
                if (pet != null) {
                    pet.setPosition(worldX, worldY, 0);
                }
                return;
            case 202: 
                this.boundsRect[2] = x + 32768;
                this.boundsRect[3] = y + 32768;
                return;
            case 201: 
                this.boundsRect[0] = x - 32768;
                this.boundsRect[1] = y - 32768;
                return;
            case 8:
                // Types 8, 9 and 4 create the kind 3, 0 and 5 pets hidden and flagged, and only in
                // the scene and pets lists. handleAction later makes them selectable and
                // collidable, and removeDead removes them again.
                pet = new PetActor(3, 0);
                pet.load(50);
                addSprite(pet);
                addPet(pet);
                pet.setPosition(worldX, worldY, 0);
                pet.visible = false;
                pet.loadLabel(56);
                pet.inactiveValue = 0;
                pet.flagged = true;
                pet.addHitTarget(1100, 24);
                pet.addHitTarget(1000, 220);
                return;
            case 9:
                pet = new PetActor(0, 0);
                pet.load(51);
                addSprite(pet);
                addPet(pet);
                pet.setPosition(worldX, worldY, 0);
                pet.visible = false;
                pet.loadLabel(57);
                pet.inactiveValue = 0;
                pet.flagged = true;
                pet.addHitTarget(2100, 119);
                pet.addHitTarget(1000, 220);
                return;
            case 4:
                pet = new PetActor(5, 0);
                pet.load(49);
                addSprite(pet);
                addPet(pet);
                pet.setPosition(worldX, worldY, 0);
                pet.visible = false;
                pet.loadLabel(29);
                pet.inactiveValue = 0;
                pet.activeValue = 409600;
                pet.flagged = true;
                pet.addHitTarget(1000, 220);
                return;
        }
    }

    /**
     * Advances loading by one step per call and returns the phase the caller should pass next: 0,
     * 5, 10, 15, 20, 25, then 30..89 while map rows are placed one per call, then 90, 92 and 95;
     * from 96 up it only counts. The order matters: the lists exist before anything is added,
     * buildTransform runs before any row, petController and the home exist before row object 7
     * moves them, and toWorldSpace follows the last row.
     */
    public final int loadStep(int loadingPhase) {
        PetsApp game = (PetsApp)GameApp.instance;

        switch (loadingPhase) {
            case 0:
                allEntities = new ObjectList();
                activeEntities = new ObjectList();
                pets = new ObjectList();
                loadingPhase = 5;
                break;
            case 5:
                freeEffects = new ObjectList();
                this.activeEffects = new ObjectList();
                loadingPhase = 10;
                break;
            case 10:
                // new never yields null, so the check always passes and rowCount below is read
                // from a loaded map.
                map = new TileSheet(CodeTables.sideBlocks[game.getAge()][2], CodeTables.sideBlocks[game.getAge()][3]);
                if (map != null) {
                    map.load(0);
                    map.setZOrder(Integer.MIN_VALUE);
                    addSprite(map);
                    // The scene takes the map's size as its own.
                    width = map.width;
                    height = map.height;
                }
                rowCount = map.tileRows;
                columnCount = map.tileCols;
                buildTransform();
                loadingPhase = 15;
                break;
            case 15:
                // The kind 1 home loads no resource. Its 40960 (10.0) world size, rates, value
                // range and timing are set here before it is deactivated.
                PetActor home = new PetActor(1, 0);
                addSprite(home);
                addPet(home);
                home.setWorldWidth(40960);
                home.setWorldHeight(40960);
                home.width = 4096;
                home.height = 4096;
                home.activeRate = -12288;
                home.inactiveRate = 4096;
                home.activeValue = -1;
                home.inactiveValue = -1;
                home.setMaxValue(307200);
                home.setMinValue(2048);
                home.interval =  250;
                home.delay = 2000;
                home.deactivate();
                addActive(home);
                registerEntity(home);
                loadingPhase = 20;
                break;
            case 20:
                petController = new PetController(this);
                if (petController != null) {
                    int type = game.getFlagValue(0);
                    int age = game.getFlagValue(1);
                    // The controller's variant and resource come from midTokens, indexed by game
                    // flag 0 and by flag 1 plus 2.
                    petController.variant = CodeTables.midTokens[type][2 + age][0];
                    petController.load(CodeTables.midTokens[type][0][0]);
                    // These are the 27 counters that dispose writes back.
                    for (int i = 0; i < 27; i++) {
                        petController.setItemCount(i, game.getCounter(i));
                    }
                    petController.active = false;
                    addSprite(petController);
                    addActive(petController);
                    registerEntity(petController);
                    // The kind 7 pet is selectable but hidden and flagged. It is not registered
                    // for collisions until handleAction 23 reveals it.
                    PetActor petKind7 = new PetActor(7, 0);
                    petKind7.load(52);
                    petKind7.visible = false;
                    petKind7.flagged = true;
                    addSprite(petKind7);
                    addPet(petKind7);
                    addActive(petKind7);
                    petKind7.addHitTarget(1900, 117);
                    if (game.getOwnerName() != null) {
                        petController.setLabel(game.getOwnerName());
                    }
                    petController.loadLayout();
                }
                loadingPhase = 25;
                break;
            case 25:
                PetActor playerSpot = new PetActor(2, 0);
                
                addSprite(playerSpot);
                addPet(playerSpot);
                playerSpot.setWorldWidth(40960);
                playerSpot.setWorldHeight(40960);
                playerSpot.width = 4096;
                playerSpot.height = 4096;
                addActive(playerSpot);
                playerSpot.inactiveValue = 0;
                registerEntity(playerSpot);
                loadingPhase = 30;
                break;
            case 90:
                toWorldSpace();
                loadingPhase = 92;
                break;
            case 92:
                if (game.getAge() == 0) {
                    PetActor bubble = new PetActor(10, 0);
                    bubble.load(56);
                    addSprite(bubble);
                    registerEntity(bubble);
                    addActive(bubble);
                    addPet(bubble);
                    bubble.inactiveValue = 0;
                    bubble.visible = false;
                    bubble.flagged = true;
                    bubble = new PetActor(11, 0);
                    bubble.load(58);
                    addSprite(bubble);
                    registerEntity(bubble);
                    addActive(bubble);
                    addPet(bubble);
                    bubble.inactiveValue = 0;
                    bubble.visible = false;
                    bubble.flagged = true;
                }
                loadingPhase = 95;
                break;
            case 95:
                // Runs after all active actors exist and petController is set, which selectNext needs.
                selectNext();
                leftArrow = new AnimSprite();
                if (leftArrow != null) {
                    leftArrow.load(53);
                    addSprite(leftArrow);
                    leftArrow.setSequence(0, 0, false);
                    leftArrow.visible = false;
                }
                rightArrow = new AnimSprite();
                if (rightArrow != null) {
                    rightArrow.load(53);
                    addSprite(rightArrow);
                    rightArrow.setSequence(1, 0, false);
                    rightArrow.visible = false;
                }
                loadingPhase = 96;
                break;
            default:
                // Each call places one row's objects, then maps progress onto 30..89: with 20
                // rows, after the fifth row the phase is 30 + 5 * 60 / 20 = 45. After the last row
                // the phase is left unchanged, so the next call finds nextRow == rowCount and
                // moves to 90; with 0 rows that happens at once.
                if (30 <= loadingPhase && loadingPhase < 90) {
                    if (nextRow < rowCount) {
                        if (30 <= loadingPhase && loadingPhase < 90) {
                            int objType = 0;

                            // place the map objects of one row
                            for (int j = 0; j < columnCount; j++) {
                                // A positive tile code is an object type for placeMapObject. The
                                // tile centre is shifted into fixed point.
                                objType = map.collisionAt(j, nextRow);
                                if (objType > 0) {
                                    placeMapObject(objType, map.centerX(j, nextRow) << 12, map.centerY(j, nextRow) << 12);
                                }
                            }
                            nextRow++;
                            if (nextRow < rowCount) {
                                loadingPhase = 30 + (nextRow * 60 / rowCount);
                            }
                        }
                    } else {
                        loadingPhase = 90;
                    }
                } else {
                    // Phases 1..4 and the other gaps return unchanged. From 96 the value just
                    // grows by one per call.
                    if (loadingPhase >= 96) {
                        loadingPhase++;
                    }
                }
                break;
        }
        return loadingPhase;
    }

    /**
     * Per-frame order: effects age first, then the children update, the camera follows the
     * possibly moved selection, depth is re-sorted and collisions are resolved. While the
     * controller holds the kind 3 pet, the selection is forced back to the controller.
     */
    public final void update(int elapsedTime) {
        updateEffects(elapsedTime);
        super.update(elapsedTime);
        followTarget(elapsedTime);
        sortIfNeeded();
        resolveCollisions();
        if (petController.heldActor == findPetOfType(3) && petController.heldActor != null && selected != petController) {
            selected = petController;
        }
    }

    /**
     * Writes petController state back to the game before the children are disposed.
     */
    public final int dispose() {
        PetsApp game = (PetsApp)GameApp.instance;
        // Health comes from the first stat cap, followed by the skill, five meters and 27
        // counters.
        game.setHealth(petController.statCaps[0]);
        game.setSkillLevel(petController.skillLevel);
        for (int i = 0; i < 5; i++) {
            game.setMeter(i, petController.stats[i]);
        }
        for (int i = 0; i < 27; i++) {
            game.setCounter(i, petController.itemCounts[i]);
        }
        return super.dispose();
    }

    public final int update() {
        PetsApp game = (PetsApp)GameApp.instance;
        
        // Re-applies the current bounds before raising ten events, then runs the SpriteGroup
        // update.
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]); 
        game.triggerEvent(-2147467264);
        game.triggerEvent(-2147450880);
        game.triggerEvent(-2147418112);
        game.triggerEvent(-2147352576);
        game.triggerEvent(-2147221504);
        game.triggerEvent(-2146959360);
        game.triggerEvent(-2146435072);
        game.triggerEvent(-2145386496);
        game.triggerEvent(1);
        game.triggerEvent(65536);

        return super.update();
    }

    /**
     * Clips to the bounds and clears that area to colour 0 before the children draw, converting
     * from fixed point to pixels by >> 12.
     */
    public final void paintSprites(Graphics g) {
        g.setClip(bounds[0] >> 12, bounds[1] >> 12, boundsWidth >> 12, boundsHeight >> 12);
        g.setColor(0);
        g.fillRect(bounds[0] >> 12, bounds[1] >> 12, boundsWidth >> 12, boundsHeight >> 12);
        super.paintSprites(g);
    }

    /**
     * With cameraReset set, the first followTarget jumps to the selection instead of sliding
     * there.
     */
    public GameScene() {
        cameraReset = true;
    }
}
