/**
 * Runs one pet each frame. update drains five stats held in fixed-point units of 4096 (0..409600),
 * and reacts to threshold crossings by raising the value of helper actors found through
 * GameScene.findPetOfType. It then runs updateMovement, a mode machine that keeps the current mode
 * in currentMode and one saved mode in savedMode, swapped through onStep, setNextMode and
 * restoreMode. Pauses in mode 2 end when delayTimer expires and fires event 401. Animations go
 * through setActivity and setActivityTarget, which park a transition's real row in queuedTarget
 * for shouldLoop to finish. Player commands reach handleItemCommand and adjustItem, which change
 * itemCounts and save.
 */
public final class PetController extends Actor {

    /**
     * Stat currently being addressed, or -1. setFocus only replaces it with a stat of lower
     * depthSteps, needsStat sets it directly, and update clears it after 5000 dt of idleTimer.
     */
    public int focusStat;
    /**
     * Actor carried by the pet. Event 402 sets it, events 403 and 405 clear it, and after each
     * super.update it is placed from animation points 2 and 3.
     */
    public PetActor heldActor;
    /**
     * Item id that commands 1 and 3 in handleItemCommand will adjust, or -1; canHit reads it
     * during the busy period.
     */
    public int targetItem;
    /**
     * Item level shown while the level animation runs; update sets it back to -1 once levelTimer
     * is 0.
     */
    public int displayedLevel;
    public int targetLevel;
    /**
     * edgeTransforms row taken from sizeAdjustments column 2 and played by activity 12; -1 when
     * nothing is pending, and shouldLoop clears it after the first counted pass.
     */
    public int pendingItemId;
    /**
     * Remaining time of the level animation. adjustItem stores it negated, so the next update only
     * flips the sign before stepping.
     */
    public int levelTimer;
    /**
     * Counts down only in mode 2, and reaching 0 sends event 401 to this controller. switchTarget
     * copies the new actor's interval into it.
     */
    public int delayTimer;
    public PetActor currentActor;
    /**
     * Number of idle picks in setActivity(0) that are forced to the default row; starting at 1
     * makes the first pick default.
     */
    public int idleCooldown;
    /**
     * Speech bubble sprite installed by event 407 and placed on animation point 4 by updateBubble.
     */
    private AnimSprite bubbleEntity;
    private Actor leftItemSprite;
    private Actor rightItemSprite;
    /**
     * Shared counter for the 350 dt request or annoyance wait and the 2000 dt bubble wait in
     * update.
     */
    public int stepCounter;
    /**
     * Set once stat 0 falls to 25 units or less, so the marker frames are set only once until
     * startSleep clears it.
     */
    public boolean wasStarving;
    /**
     * edgeTransforms row last resolved by setActivityTarget; this may be a transition row while
     * queuedTarget holds the real one.
     */
    public int currentTarget;
    public int targetCell;
    /**
     * Row to switch to once the transition animation in currentTarget ends, or -1 when there is
     * none; shouldLoop applies it.
     */
    public int queuedTarget;
    /**
     * Activity code last stored by setActivity, which never stores codes 2 and 3.
     */
    public int currentActivity;
    /**
     * Kept in 0..5. onCollide raises it every fifth toy bump and rollChance reads it.
     */
    public int skillLevel;
    public int markerIcon;
    public int markerBubble;
    /**
     * Reported for step 2600 by canHit. While set, event 402 takes the actor without dropping the
     * old one or pausing.
     */
    public boolean isLocked;
    /**
     * Set by onRoomEntered; the next arrival at a kind-2 actor freezes it at parkedIndex.
     */
    public boolean pendingReturn;
    /**
     * Five stats, each clamped to 0..409600 by changeStat, where 4096 is one unit and 409600 is
     * 100.
     */
    public int[] stats = new int[5];
    /**
     * Per-stat caps clamped to 0..409600. Stat 0 drains toward its cap, and onActorTouched
     * compares stats 1 and 3 with theirs.
     */
    public int[] statCaps = new int[5];
    /**
     * Per-stat change per update, applied as rate * dt >> 10. A rate of -54 at dt 50 gives -2700
     * >> 10, which is -3.
     */
    public int[] statRates = new int[5];
    /**
     * Level of each of the 27 item ids in 0..409600. A count of 409600 counts as owned and unlocks
     * the next keyedCodes row.
     */
    public int[] itemCounts = new int[27];
    /**
     * Counts down in update; expiry sets sleepPending and calls the kind-1 home actor to full
     * value.
     */
    public int boostTimer;
    /**
     * While nonzero, update keeps the player spot called and unfrozen, and touching the player
     * spot starts activity 7.
     */
    public int scoredActionKind;
    /**
     * Activity that update starts when the annoyance wait ends.
     */
    public int pendingAction;
    /**
     * Set wherever the home actor is called for sleep; startSleep clears it.
     */
    public boolean sleepPending;
    /**
     * Counts down to 0 in update. While it is positive, touched kind-1 and kind-8 actors stay
     * current and onCollide skips its refusal and random restart.
     */
    public int cooldown;
    /**
     * Counts down in update; on expiry, if feeding, the current sequence replays forward.
     */
    public int returnTimer;
    public int idleTimer;
    /**
     * Stat whose drop sent the pet to the player spot, or -1; on arrival there it becomes the
     * focus.
     */
    public int queuedStat;
    /**
     * Set after an item request plays. After 2000 dt, update starts a 30000 busy period, freezes
     * the current actor and pauses.
     */
    public boolean isBubbling;
    /**
     * Set when an item with a request row is accepted; after 350 dt, update starts activity 12.
     */
    public boolean isRequestingItem;
    /**
     * When set, update plays pendingAction after 350 dt; startBoost cancels it.
     */
    public boolean isAnnoyed;
    /**
     * isBlocked stops the horizontal approach and isWaiting the vertical one. onMoved sets one of
     * them, while approachActor and onActorTouched clear both.
     */
    public boolean isBlocked;
    /**
     * Busy period in dt. While it is positive, canBlock refuses every id, canHit may answer steps
     * 1 and 3, and update keeps calling the player spot.
     */
    public int busyTimer;
    /**
     * Item id consumed by the last command 1 or 3.
     */
    public int nextItemId;
    /**
     * While set, each update forces stat 1 to rate 40960 and cap 409600.
     */
    public boolean isBoosting;
    /**
     * Bumps counted by onCollide; every fifth bump resets it to 0.
     */
    public int bumpCount;
    /**
     * Follow-ups read by shouldLoop: wantsPlay repeats activity 1, wantsRest turns into activity
     * 13, and wantsTalk follows sequence 15 with activity 1.
     */
    public boolean wantsRest;
    public boolean wantsPlay;
    public boolean wantsTalk;
    public boolean bonusHintPending;
    /**
     * Set for item 20. It makes sequence 18 hold its reversed pass for returnTimer and adds 2000
     * to the finishing delay in setActivityTarget.
     */
    public boolean isFeeding;
    /**
     * Delay after touching a kind-10 actor before the pet walks to it; the wait is cancelled if
     * that actor becomes hidden.
     */
    public int nearbyCooldown;
    /**
     * Balance of all five stats in units of 4096, computed by updateBalance; a negative value
     * means the total is under half.
     */
    public int netBalance;
    /**
     * Counts down while netBalance is negative; expiry starts activity 1 and plays a sound.
     */
    public int alarmTimer;
    /**
     * Alarms fired since the last item command, capped at three.
     */
    public int alarmCount;
    /**
     * Random wait of 3000..6000 while a kind-11 actor is held. After it plays sound 15 it stays 0,
     * so the next update rolls a new wait and the sound repeats while the actor is held.
     */
    public int frustrationTimer;
    /**
     * Read by rollChance; when it is clear, the level used there is one lower.
     */
    public boolean hasFullStomach;
    public boolean isWaiting;
    /**
     * Item level at the time of the request. A full item makes update cancel the request and
     * stretches the finishing delay in setActivityTarget.
     */
    public int requestedItemLevel;
    /**
     * Set by handleItemCommand when a stat is below its lengthMaps threshold and the balance is
     * negative; arriving at the player spot then resets the target.
     */
    public boolean refusesItems;
    // Visitor type 0..3 picked by GameScene.spawnRandomPet.
    public int visitorType;
    // The index while the pet is parked at the player spot, the kind-2 actor that GameScene keeps
    // at the centre of the player zone; update resets it to 0.
    public int parkedIndex = 1;
    /**
     * Scene used for every actor lookup; when it is null, update and updateBalance do none of
     * their own work.
     */
    public GameScene world;

    public PetController(GameScene scene) {
        // Hit mask 1 and layer 2 are fixed here. -1 is the empty marker for each id-like field,
        // and the activity starts at 9.
        super(99311);
        hitMask = 1;
        layer = 2;
        world = scene;
        currentMode = 0;
        currentActor = null;
        alarmCount = 0;
        boostTimer = 0;
        idleTimer = 0;
        isBoosting = false;
        focusStat = -1;
        markerIcon = -1;
        markerBubble = -1;
        queuedStat = -1;
        sleepPending = false;
        displayedLevel = -1;
        targetItem = -1;
        pendingItemId = -1;
        currentActivity = 9;
        bumpCount = 0;
        nextItemId = -1;
        queuedTarget = -1;
        stepCounter = 0;
        pendingAction = -1;
        nearbyCooldown = 0;
        frustrationTimer = 0;
        idleCooldown = 1;
    }

    // Moves the pet towards the current target actor, faster when hungry or energetic.
    private final void approachActor() {
        boolean fast = false;
        // fast is true when stat 0 is below 10 units or stat 1 is at least 10. Fast moves use
        // scale 28672 and rows 7, 28, 6 and 29, while slow ones use 12288 and rows 4, 26, 3 and
        // 27.
        if (stats[0] < 40960 || stats[1] >= 40960) {
            fast = true;
        }

        if (currentActor != null) {
            // The horizontal gap is closed before the vertical one. distance is the signed gap
            // between facing edges, so a target whose left edge is 8192 past the pet's right edge
            // gives 8192.
            if (currentActor.worldLeft > worldRight && !isBlocked) {
                int distance = currentActor.worldLeft - worldRight;
                if (fast) {
                    setVelocityScaled(distance, 0, 0, 28672);
                    setActivityTarget(7);
                } else {
                    setVelocityScaled(distance, 0, 0, 12288);
                    setActivityTarget(4);
                }

            } else if (worldLeft > currentActor.worldRight && !isBlocked) {
                int distance = currentActor.worldRight - worldLeft;
                if (fast) {
                    setVelocityScaled(distance, 0, 0, 28672);
                    setActivityTarget(28);
                } else {
                    setVelocityScaled(distance, 0, 0, 12288);
                    setActivityTarget(26);
                }

            } else if (worldBottom < currentActor.worldTop && !isWaiting) {
                int distance = currentActor.worldTop - worldBottom;
                if (fast) {
                    setVelocityScaled(0, distance, 0, 28672);
                    setActivityTarget(6);
                } else {
                    setVelocityScaled(0, distance, 0, 12288);
                    setActivityTarget(3);
                }

            } else if (worldTop > currentActor.worldBottom && !isWaiting) {
                int distance = currentActor.worldBottom - worldTop;
                if (fast) {
                    setVelocityScaled(0, distance, 0, 28672);
                    setActivityTarget(29);
                } else {
                    setVelocityScaled(0, distance, 0, 12288);
                    setActivityTarget(27);
                }

            } else {
                // Once the boxes overlap, both blocking flags are cleared so the next approach may
                // use either axis.
                if (worldBottom >= currentActor.worldTop || worldTop <= currentActor.worldBottom) {
                    isBlocked = false;
                    isWaiting = false;
                }

            }
        }
    }

    /**
     * Reads points 2 and 3, hence the point count check. Point offsets are pixels relative to the
     * pivot and are shifted into fixed point. The vertical gap between points 3 and 2 becomes
     * the held actor's depth, and the screen delta is mapped back to world space.
     */
    private final void positionHeldActor() {
        if (heldActor != null && getPointCount() >= 4) {
            getPointOffset(3, offsets);
            int baseY = offsets[1];
            getPointOffset(2, offsets);
            // For example, point 3 at y 10 and point 2 at y 4 give a depth of -6 << 12, which is
            // -24576.
            int depth = offsets[1] - baseY << 12;
            int[] delta = world.inverseTransformPoint(offsets[0] - getPivotX() << 12, offsets[1] - getPivotY() << 12);
            heldActor.setPosition(worldX + delta[0], worldY + delta[1], posZ + depth);
        }
    }

    public final void reduceTimer() {
        // Cuts an active busy period to 1, so the next update with a dt of at least 1 ends it and
        // resets index.
        if (this.busyTimer > 0) {
            this.busyTimer = 1;
        }

    }

    public final void setMarkerFrames(int iconFrame, int bubbleFrame) {
        markerIcon = iconFrame;
        markerBubble = bubbleFrame;
    }

    public final void setStat(int index, int value) {
        stats[index] = value;
    }

    public final void setStatRate(int index, int value) {
        statRates[index] = value;
    }

    public final void setItemCount(int index, int value) {
        itemCounts[index] = value;
    }

    public final void setStatCap(int index, int value) {
        // Clamps the cap to the stat range 0..409600.
        if (value > 409600) {
            value = 409600;
        } else if (value < 0) {
            value = 0;
        }

        statCaps[index] = value;
    }

    /**
     * Clamps the stat, then acts on downward crossings of 50, 25, 10 and 0 units by firing app
     * events or calling helper actors. updateBalance runs even when the stat index is out of
     * range.
     */
    public final void changeStat(int stat, int delta) {
        PetsApp app = (PetsApp) GameApp.instance;
        if (stat >= 0 && stat < 5) {
            int previous = stats[stat];
            stats[stat] += delta;
            if (stats[stat] <= 0) {
                stats[stat] = 0;
            }

            if (stats[stat] >= 409600) {
                stats[stat] = 409600;
            }

            // Rising above 25 cancels a pending player spot visit queued for this stat.
            if (stats[stat] > 102400 && queuedStat == stat) {
                queuedStat = -1;
            }

            // Both events fire only on the call that crosses 50 units downward, not while the stat
            // stays below.
            if (stats[stat] <= 204800 && previous > 204800) {
                app.triggerEvent(262144);
                app.triggerEvent(-2139095040);
            }

            // Unlike the crossings, this test holds on every call at age 1 while stat 0 is at or
            // below 50, so the home actor keeps being called.
            if (stat == 0 && app.getAge() == 1 && stats[stat] <= 204800) {
                sleepPending = true;
                world.findPetOfType(1).value = 409600;
            }

            // Only one switch runs per call, even when a single change crosses both 25 and 10, for
            // example from 30 units down to 5.
            if (stats[stat] <= 102400 && previous > 102400 || stats[stat] <= 40960 && previous > 40960) {
                switch (stat) {
                    case 0: {
                        // itemCounts[22] decides whether a stat-0 drop sends the pet to the player
                        // spot or home. applyStatRate(0) resets the rate to -54.
                        int foodLevel = itemCounts[22];
                        applyStatRate(0);
                        if (app.getAge() != 1) {
                            app.triggerEvent(67108864);
                        }

                        // A full food level always sends the pet to the player spot.
                        if (foodLevel >= 409600 && app.getAge() != 1) {
                            world.findPetOfType(2).value = 409600;
                            queuedStat = stat;
                            break;
                        }

                        // At age 1, or with itemCounts[22] at 0, the pet is sent home for sleep at
                        // the end of this case.
                        if (foodLevel != 0 && app.getAge() != 1) {
                            if (foodLevel > 0 && app.getAge() != 1) {
                                boolean goToPlayerSpot = false;
                                // roll is 0..99 in fixed point; for example, 37 gives 151552.
                                // goToPlayerSpot is set when roll <= foodLevel, so a foodLevel of
                                // 204800 (50) passes 51 of the 100 rolls. At or below 10, the
                                // halved test is tried first.
                                int roll = (GameApp.nextRandom() & Integer.MAX_VALUE) % 100 << 12;
                                if (stats[stat] <= 40960 && roll <= foodLevel >> 1) {
                                    goToPlayerSpot = true;
                                } else if (stats[stat] <= 102400 && roll <= foodLevel) {
                                    goToPlayerSpot = true;
                                }

                                if (goToPlayerSpot) {
                                    queuedStat = stat;
                                    world.findPetOfType(2).value = 409600;
                                    break;
                                }

                                sleepPending = true;
                                world.findPetOfType(1).value = 409600;
                            }
                            break;
                        }

                        sleepPending = true;
                        world.findPetOfType(1).value = 409600;
                        break;
                    }
                    case 1: {
                        app.triggerEvent(16777216);
                        // The player spot is only called while the kind-4 actor exists but is
                        // hidden; the stat is queued in either case.
                        Entity bed = world.findPetOfType(4);
                        if (bed != null && !bed.visible) {
                            world.findPetOfType(2).value = 409600;
                        }

                        queuedStat = stat;
                        break;
                    }
                    // Stats 2 and 3 fire different events, but both call the player spot and queue
                    // the stat.
                    case 2:
                    case 3:
                        if (stat == 2) {
                            app.triggerEvent(4194304);
                        } else if (stat == 3) {
                            app.triggerEvent(1048576);
                        }

                        world.findPetOfType(2).value = 409600;
                        queuedStat = stat;
                        break;
                    case 4:
                        app.triggerEvent(134217728);
                        break;
                    default:
                        break;
                }
            }

            // Reaching 0 from above is handled apart from the 25 and 10 crossings, so a single
            // drop to 0 can run both switches.
            if (stats[stat] <= 0 && previous > 0) {
                switch (stat) {
                    case 0:
                        sleepPending = true;
                        world.findPetOfType(1).value = 409600;
                        break;
                    case 1:
                        app.triggerEvent(33554432);
                        break;
                    case 2:
                        world.findPetOfType(2).value = 409600;
                        break;
                    case 3:
                        app.triggerEvent(2097152);
                        world.findPetOfType(2).value = 409600;
                        break;
                    case 4:
                        app.triggerEvent(268435456);
                        break;
                    default:
                        break;
                }
            }

        }
        updateBalance();
    }

    public final void updateBalance() {
        if (world == null) {
            return;
        }
        // maxTotal ends at 2048000, five full stats, and half of it is the balance point.
        int maxTotal = 0;
        int total = 0;

        for (int i = 0; i < 5; ++i) {
            maxTotal += 409600;
            total += stats[i];
        }

        // In units this is (sum of units minus 250) / 3, truncated toward zero. A total of 200
        // units gives -16 units, which is -65536, and five full stats give 83 units.
        netBalance = (total - (maxTotal >> 1)) / 12288 << 12;
        // At most one alarm is armed at a time, and none after three; handleItemCommand clears alarmCount.
        if (netBalance < 0 && alarmTimer == 0 && alarmCount < 3) {
            alarmTimer = 15000;
        }

    }

    /**
     * Sets the base rate of one stat: -54 for stat 0, -153 for stats 1 and 3, -352 for stat 2, and
     * for stat 4 either -409 at age 1 or 0 otherwise. At dt 1024 a full stat 2 empties after about
     * 1164 updates.
     */
    public final void applyStatRate(int stat) {
        PetsApp app = (PetsApp) GameApp.instance;
        if (stat >= 0 && stat < 5) {
            if (stat == 1) {
                statRates[stat] = -153;
                return;
            }

            if (stat == 3) {
                statRates[stat] = -153;
                return;
            }

            if (stat == 2) {
                statRates[stat] = -352;
                return;
            }

            if (stat == 0) {
                statRates[stat] = -54;
                return;
            }

            if (stat == 4) {
                if (app.getAge() == 1) {
                    statRates[stat] = -409;
                    return;
                }

                statRates[stat] = 0;
            }
        }

    }

    /**
     * Restores all five base rates; startSleep uses this to undo the -6144 or -12288 drains on
     * stat 0.
     */
    public final void resetRates() {
        for (int i = 0; i < 5; ++i) {
            applyStatRate(i);
        }

    }

    // An item is unlocked once the item before it in the code map is maxed out.
    public final boolean isUnlocked(int itemId) {
        // Item 5 and ids absent from keyedCodes are always unlocked. keyedCodes ends at the first row
        // with a negative id.
        if (itemId != 5) {
            for (int i = 0; CodeTables.keyedCodes[i][0] > -1; i++) {
                if (CodeTables.keyedCodes[i][0] == itemId) {
                    if (itemCounts[CodeTables.keyedCodes[i - 1][0]] >= 409600) {
                        return true;
                    }

                    return false;
                }
            }

            return true;
        }

        return true;
    }

    public final void setFocus(int stat) {
        // stat -1 is tested before depthSteps is indexed, so clearing never reads depthSteps[-1].
        // Otherwise a new focus replaces the current one only when its depthSteps is lower.
        if ((focusStat == -1 || stat == -1 || focusStat > -1 && CodeTables.depthSteps[stat] < CodeTables.depthSteps[focusStat]) && stat != focusStat) {
            focusStat = stat;
            // Focusing stat 0 drops a current kind-5 actor through switchTarget(1).
            if (focusStat == 0 && currentActor != null && currentActor.kind == 5) {
                switchTarget(1, 0, null);
            }

        }
    }

    /**
     * index stays at parkedIndex for 30000 dt, until busyTimer expiry in update resets it to 0.
     */
    public final void resetTarget() {
        index = parkedIndex;
        busyTimer = 30000;
        setFocus(-1);
    }

    /**
     * Returns whether the touched actor stays current, and updateMovement in mode 1 drops it on
     * false. An actor with a positive delay is kept and nothing else changes.
     */
    public final boolean onActorTouched(PetActor actor) {
        PetsApp app = (PetsApp) GameApp.instance;
        boolean handled = true;
        int kind = actor.kind;
        if (actor.delay > 0) {
            return true;
        } else {
            isBlocked = false;
            isWaiting = false;
            int newValue;
            switch (kind) {
                case 0:
                case 3:
                case 10:
                case 11:
                    // Kinds 0, 3, 10 and 11 are carried. An actor already held is given up, a
                    // visible one is picked up through event 402 and given onStep(2), and any
                    // other is given up. A kind-0 actor is only picked up outside the scene
                    // bounds.
                    if (heldActor != null && heldActor == actor) {
                        Actor home;
                        if ((home = world.findPetOfType(1)) != null) {
                            // Sets the actor's value one unit (4096) below the home actor's.
                            // Dropping via event 403 sets it one unit above instead.
                            newValue = home.value;
                            newValue -= 4096;
                            actor.value = newValue;
                            actor.frozen = false;
                        }

                        handled = false;
                    } else if (actor.kind == 0 && !world.isInBounds(actor) && actor.visible || actor.kind == 3 && actor.visible || actor.kind == 10 && actor.visible || actor.kind == 11 && actor.visible) {
                        onEvent(actor, 402, null, 0);
                        actor.onStep(2);
                        // Touching kind 10 also starts a 5000 dt countdown, after which update
                        // sends the pet to the kind-10 actor.
                        if (kind == 10 && nearbyCooldown <= 0) {
                            nearbyCooldown = 5000;
                        }
                    } else {
                        Actor home;
                        if ((home = world.findPetOfType(1)) != null) {
                            newValue = home.value;
                            newValue -= 4096;
                            actor.value = newValue;
                            actor.frozen = false;
                        }

                        handled = false;
                    }
                    break;
                case 1: {
                    PetActor toy = world.findPetOfType(0);
                    // When this kind-1 actor is within limits and the held actor is the visible,
                    // resting toy inside the bounds, the player spot is called at 99 units and
                    // switchTarget(2) stops the pet on row 0.
                    if (world.isInLimits(actor) && toy != null && toy.visible && !toy.isMoving() && world.isInBounds(toy) && heldActor != null && heldActor == toy) {
                        world.findPetOfType(2).value = 405504;
                        switchTarget(2, 0, null);
                        break;
                    }

                    // Otherwise, once the cooldown is over, the actor is scattered and dropped;
                    // during a cooldown it stays current.
                    if (cooldown == 0) {
                        world.scatterActor(actor);
                        handled = false;
                    }
                    break;
                }
                case 2: {
                    Entity toy = world.findPetOfType(0);
                    // The player spot rate is -1474560 while the toy is visible, otherwise -8192.
                    newValue = -8192;
                    if (toy != null && toy.visible) {
                        newValue = -1474560;
                    }

                    Actor playerSpot;
                    // The rate is rewritten and the spot unfrozen unless the rate is already -8192
                    // while the toy is hidden.
                    if ((playerSpot = world.findPetOfType(2)).rate != newValue || playerSpot.rate != -8192) {
                        playerSpot.frozen = false;
                        playerSpot.rate = newValue;
                    }

                    // Arriving with a held actor drops it through event 403.
                    if (heldActor != null) {
                        heldActor.onStep(0);
                        onEvent(null, 403, null, 0);
                    } else if (scoredActionKind != 0 && currentActivity != 7) {
                        setActivity(7);
                    }
                    break;
                }
                case 4:
                    // Pays only when stat 1 has reached its cap. Each such touch raises mood, and
                    // the second pays levelSpecs[level][1] coins and resets mood: mood 1 becomes
                    // 2, pays, and is stored as 0.
                    if (stats[1] >= statCaps[1]) {
                        newValue = app.getMood();
                        if (++newValue >= 2) {
                            int reward = CodeTables.levelSpecs[app.getLevelIndex()][1];
                            app.startNegatedMessage(224);
                            app.appendValue(reward);
                            app.commitMessage();
                            app.addCoins(reward);
                            app.convertCoins();
                            newValue = 0;
                        }

                        app.setMood(newValue);
                        applyStatRate(0);
                        setActivity(9);
                        handled = false;
                    }
                    break;
                case 5:
                    // With a positive stat 3 cap, the actor stays current until stat 3 reaches
                    // that cap, and then a random activity starts. With a cap of 0 it is dropped
                    // at once.
                    if (statCaps[3] > 0) {
                        if (stats[3] >= statCaps[3]) {
                            handled = false;
                            chooseRandomActivity();
                        }
                    } else {
                        handled = false;
                    }
                    break;
                case 8:
                    if (cooldown == 0) {
                        handled = false;
                    }
                    break;
                case 9:
                    // Kinds 9 and 12 both add 20 units to stat 2, set item 13 for a 30000 busy
                    // period and call the home actor. Kind 9 also advances its own sequence and
                    // zeroes its value, while kind 12 hides the kind-12 actor.
                    actor.setSequence(actor.sequenceId + 1, 0, false);
                    actor.value = 0;
                    changeStat(2, 81920);
                    targetItem = 13;
                    busyTimer = 30000;
                    world.findPetOfType(1).value = 409600;
                    app.vibrate();
                    handled = false;
                    break;
                case 12:
                    world.findPetOfType(12).visible = false;
                    changeStat(2, 81920);
                    targetItem = 13;
                    busyTimer = 30000;
                    world.findPetOfType(1).value = 409600;
                    app.vibrate();
                    handled = false;
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    }

    /**
     * Maps an activity code to an edgeTransforms row and starts it through setActivityTarget
     * unless that row is already current. Codes 2 and 3 return at once and leave currentActivity
     * unchanged, and unknown codes only store the code.
     */
    public final void setActivity(int activity) {
        int target = -1;
        switch (activity) {
            case 0: {
                int random = GameApp.nextRandom() & Integer.MAX_VALUE;
                int ownedCount = 0;
                int choice = 0;
                boolean isDefault = false;

                // Counts full items among the keyedCodes rows; the table ends at the first
                // negative id.
                for (int i = 0; CodeTables.keyedCodes[i][0] > -1; ++i) {
                    if (itemCounts[CodeTables.keyedCodes[i][0]] >= 409600) {
                        ++ownedCount;
                    }
                }

                // While idleCooldown is positive, the choice stays 0, the default row.
                if (idleCooldown > 0) {
                    --idleCooldown;
                } else if (heldActor == null) {
                    choice = random & 7;
                }

                // Turning choice 4 into 0 when no item is owned keeps random % ownedCount below
                // from dividing by zero.
                if (ownedCount == 0 && choice == 4) {
                    choice = 0;
                }

                // choice comes from random & 7. Choices 0, 5 and 6 play the current row's idle row
                // from column 4, 1..3 play fixed rows and 4 plays an item row. Choice 7 starts a
                // random activity when netBalance is at least 75 units (a stat total of 475);
                // otherwise it falls through to the idle row.
                switch (choice) {
                    case 7:
                        if (netBalance >= 307200) {
                            chooseRandomActivity();
                            return;
                        }
                    case 0:
                    case 5:
                    case 6:
                        target = CodeTables.edgeTransforms[currentTarget][4];
                        isDefault = true;
                        break;
                    case 1:
                        target = 12;
                        break;
                    case 2:
                        target = 19;
                        break;
                    case 3:
                        target = 14;
                        break;
                    case 4: {
                        // slot indexes keyedCodes directly, so it lands in the first ownedCount
                        // rows; item 20 also marks feeding.
                        int slot = random % ownedCount;
                        int itemId = CodeTables.keyedCodes[slot][0];
                        target = CodeTables.sizeAdjustments[itemId][2];
                        if (itemId == 20) {
                            isFeeding = true;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Saves the current mode and pauses in mode 2; delayTimer below decides when event
                // 401 resumes it.
                setNextMode(currentMode);
                onStep(2);
                // After a non-default pick, idleCooldown becomes 2..5 from bits 16 and 17 of
                // random; for example, bits 10 give 4.
                if (idleCooldown <= 0 && !isDefault) {
                    idleCooldown = 2 + (random >> 16 & 3);
                }

                delayTimer = 3000 + GameApp.nextRandom() % 2000;
                break;
            }
            case 1:
                target = 8;
                break;
            case 2:
            case 3:
                return;
            case 4:
                target = 5;
                break;
            case 5:
                target = 16;
                break;
            case 7:
                target = 9;
                break;
            case 8:
                target = 10;
                break;
            case 9:
                // Activity 9 plays row 0 while engaged with an active kind-2 actor, otherwise the
                // idle row of the current row.
                if (currentActor != null && currentActor.kind == 2 && currentActor.active) {
                    target = 0;
                } else {
                    target = CodeTables.edgeTransforms[currentTarget][4];
                }
                break;
            case 10:
                target = 17;
                break;
            case 12:
                target = this.pendingItemId;
                break;
            case 13:
                target = 15;
                break;
            case 14:
                target = 21;
                break;
            case 15:
                target = 11;
                break;
            default:
                break;
        }

        // Starting row 8 also plays a sound from set 0.
        if (target > -1 && currentTarget != target) {
            if (target == 8) {
                PetsApp app = (PetsApp) GameApp.instance;
                app.playRandomSound(0);
            }

            setActivityTarget(target);
        }

        this.currentActivity = activity;
    }

    /**
     * Rolls 0..99. Under 30 plays activity 1, 30..59 plays activity 1 with wantsPlay, 60..79 plays
     * activity 13, 80..89 plays activity 1 with wantsRest, and 90 and up plays activity 13 with
     * wantsTalk. shouldLoop later consumes the flags.
     */
    public final void chooseRandomActivity() {
        int roll = GameApp.nextRandom() & Integer.MAX_VALUE;
        if ((roll %= 100) < 30) {
            setActivity(1);
        } else if (roll >= 30 && roll < 60) {
            setActivity(1);
            wantsPlay = true;
        } else if (roll >= 60 && roll < 80) {
            setActivity(13);
        } else if (roll >= 80 && roll < 90) {
            setActivity(1);
            wantsRest = true;
        } else if (roll >= 90) {
            setActivity(13);
            wantsTalk = true;
        }

    }

    /**
     * During activity 6, for rows whose column 3 is nonzero, restarts a sound from set 1 whenever
     * channel 1 is silent.
     */
    private final void updateActivity() {
        switch (this.currentActivity) {
            case 6:
                if (CodeTables.edgeTransforms[currentTarget][3] != 0) {
                    PetsApp app = (PetsApp) GameApp.instance;
                    if (!app.isSoundPlaying(1)) {
                        app.playRandomSound(1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * roll is 0..99 in fixed point, and level is skillLevel, one less without a full stomach. Level 1
     * passes rolls up to 20 (21 in 100), and below 1 never passes. From 2 up, the threshold is 20
     * per point, taken from skillLevel itself: level 3 gives 245760 (60), passing 61 in 100, and level 5
     * always passes.
     */
    private final boolean rollChance() {
        int roll = (GameApp.nextRandom() & Integer.MAX_VALUE) % 100 << 12;
        int level = skillLevel;
        if (!hasFullStomach) {
            level--;
        }

        int threshold;
        if (level == 1) {
            threshold = 81920;
        } else {
            if (level < 2) {
                return false;
            }

            // The threshold uses skillLevel rather than level, so a missing full stomach only
            // changes the result at skill levels 1 and 2.
            threshold = 81920 * skillLevel;
        }

        if (roll <= threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads point 4, hence the point count check. Target 25 falls through to target 2's handling
     * with looping on, and sprite 62 hides the bubble for those targets.
     */
    private final void updateBubble() {
        if (getPointCount() >= 5) {
            int target = CodeTables.edgeTransforms[currentTarget][4];
            int sequence = 0;
            boolean loop = false;
            boolean show = true;
            getPointOffset(4, offsets);
            // The origin is the pet's top-left corner: its position minus the pivot in fixed
            // point.
            int originX = posX - (getPivotX() << 12);
            int originY = posY - (getPivotY() << 12);
            bubbleEntity.setPosition(originX + (offsets[0] << 12), originY + (offsets[1] << 12));
            // Sorts the bubble one unit past the screen y of the pet's top-right corner.
            bubbleEntity.setZOrder(world.transformPoint(worldRight, worldTop)[1] + 4096);
            switch (target) {
                case 0:
                    sequence = 0;
                    break;
                case 1:
                    sequence = 1;
                    break;
                case 25:
                    loop = true;
                case 2:
                    if (bubbleEntity.spriteId == 62) {
                        show = false;
                    } else {
                        sequence = 2;
                    }
                    break;
                case 24:
                    loop = true;
                    break;
                default:
                    break;
            }

            bubbleEntity.setSequence(sequence, 0, loop);
            bubbleEntity.visible = show;
        }

    }

    /**
     * The count decreases when the item's category matches the mode: category 0 with mode 1, or
     * category 1 with mode 3. Item 22 at age 1 is inverted. Items without a category decrease only
     * in mode 3. The step comes from leafLimits[row][column].
     */
    public final void adjustItem(int itemId, int column, int row, int mode) {
        boolean increase = true;
        PetsApp app = (PetsApp) GameApp.instance;
        int current = itemCounts[itemId];
        // For example, a step of 40960 takes a count of 389120 to 430080, which the clamp below
        // turns into 409600 and treats as a crossing.
        int step = CodeTables.leafLimits[row][column];
        int category;
        if ((category = CodeTables.sizeAdjustments[itemId][4]) > -1) {
            if (category == 0 && mode == 1 || category == 1 && mode == 3) {
                if (itemId != 22 || app.getAge() != 1) {
                    increase = false;
                }
            } else if (itemId == 22 && app.getAge() == 1) {
                increase = false;
            }
        } else if (mode == 3) {
            increase = false;
        }

        int updated;
        if (increase) {
            updated = current + step;
        } else {
            updated = current - step;
        }

        // Reaching 409600 from below fires once per crossing. Other items use the equipment bit of
        // their keyedCodes row, 1 << i.
        if (updated >= 409600) {
            updated = 409600;
            if (409600 > current) {
                if (itemId == 22) {
                    app.triggerEvent(-2147483584);
                    app.useEquipment(131073);
                } else if (itemId != 13) {
                    app.queueItemMessage(itemId);

                    for (int i = 0; CodeTables.keyedCodes[i][0] > -1; ++i) {
                        if (CodeTables.keyedCodes[i][0] == itemId) {
                            app.useEquipment(1 << i);
                            break;
                        }
                    }
                } else {
                    app.triggerEvent(-2147483632);
                    app.useEquipment(131080);
                }
            }
        } else if (updated < 0) {
            updated = 0;
        }

        // Starts the level animation from the old value; the negative timer makes the next update
        // only flip it to 2500.
        if (updated != current) {
            levelTimer = -2500;
            displayedLevel = current;
            targetLevel = updated;
        }

        // Calls the player spot unless it is already the current actor.
        Actor playerSpot = world.findPetOfType(2);
        if (currentActor != playerSpot) {
            playerSpot.value = 409600;
        }

        setItemCount(itemId, updated);
        // Stores the new count and saves on every call, even when the count did not change.
        app.writeSave();
    }

    /**
     * Points 2 and 4 carry the left and right item sprites. When flipped, the point offset is
     * mirrored using getWidth() - getPivotX().
     */
    public final void positionItemSprites(int dt) {
        if (leftItemSprite != null) {
            getPointOffset(2, offsets);
            if (flipped) {
                leftItemSprite.setPosition(worldX + (offsets[0] - (getWidth() - getPivotX()) << 12), worldY + (offsets[1] - getPivotY() << 12), leftItemSprite.posZ);
            } else {
                leftItemSprite.setPosition(worldX + (offsets[0] - getPivotX() << 12), worldY + (offsets[1] - getPivotY() << 12), leftItemSprite.posZ);
            }
        }

        if (rightItemSprite != null) {
            getPointOffset(4, offsets);
            if (flipped) {
                rightItemSprite.setPosition(worldX + (offsets[0] - (getWidth() - getPivotX()) << 12), worldY + (offsets[1] - getPivotY() << 12), rightItemSprite.posZ);
                return;
            }
            rightItemSprite.setPosition(worldX + (offsets[0] - getPivotX() << 12), worldY + (offsets[1] - getPivotY() << 12), rightItemSprite.posZ);
        }

    }

    public final void loadLayout() {
        // Both tables end at the first row with a negative id. canHit answers action 2600 with
        // isLocked.
        for (int i = 0; CodeTables.leafCursors[i][0] >= 0; ++i) {
            addHitTarget(CodeTables.leafCursors[i][0], CodeTables.leafCursors[i][1]);
        }

        for (int i = 0; CodeTables.keyedCodes[i][0] >= 0; ++i) {
            addBlocker(CodeTables.keyedCodes[i][0], CodeTables.keyedCodes[i][1]);
        }

        addHitTarget(2600, 0);
        visible = true;
    }

    /**
     * Handles controller events: 401 resumes after a pause, 402 takes an actor, 403 drops it, 404
     * starts activity 10 with a pause, 405 throws it, and 407 swaps the bubble sprite.
     */
    public final void onEvent(Entity source, int eventId, Object data, int arg) {
        switch (eventId) {
            case 401:
                // Returns to the saved mode, after which the saved mode is 0.
                restoreMode();
                switch (currentMode) {
                    case 0:
                        // Back in mode 0, the item-request and idle activities give way to
                        // activity 9.
                        if (currentActivity == 12 || currentActivity == 0) {
                            setActivity(9);
                        }
                        break;

                    case 3: {
                        PetActor found;
                        // switchTarget(0) pauses again and saves mode 3; setting mode 1 below
                        // replaces that saved mode for when the pet arrives.
                        if (currentActor == null && (found = (PetActor) world.findNearestTarget()) != null) {
                            switchTarget(0, 0, found);
                        }

                        if (currentActor != null) {
                            currentActor.frozen = false;
                            setVelocityScaled(currentActor.worldX - worldX, currentActor.worldY - worldY, 0, 24576);
                        }

                        setNextMode(1);
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 402:
                // Unless locked, a different held actor is dropped first and the player spot
                // targeted; then the scene selects this pet and it pauses in mode 2.
                if (!isLocked) {
                    if (heldActor != null && heldActor != source) {
                        onEvent(null, 403, null, 0);
                        Actor playerSpot = world.findPetOfType(2);
                        switchTarget(0, 0, playerSpot);
                        playerSpot.value = 409600;
                    }

                    if (world != null) {
                        world.trySelect(this);
                    }

                    setNextMode(currentMode);
                    onStep(2);
                }

                // source is held even while locked, and setActivity(2) only returns.
                heldActor = (PetActor) source;
                setActivity(2);
                return;

            case 403:
                if (heldActor != null) {
                    heldActor.passesThrough = false;
                    heldActor.deactivate();
                    setActivity(3);
                    Actor home = world.findPetOfType(1);
                    // Kind 0 hands control back to the home actor instead of the player spot.
                    if (heldActor.kind != 0) {
                        int newValue = home.value;
                        newValue += 4096;
                        heldActor.value = newValue;
                        heldActor.frozen = false;
                        Actor playerSpot;
                        (playerSpot = world.findPetOfType(2)).frozen = false;
                        playerSpot.value = 409600;
                    } else {
                        switchTarget(0, 0, home);
                        home.value = 409600;
                        heldActor.value = 0;
                    }

                    // The dropped actor is put at depth 0.
                    heldActor.setPosition(heldActor.worldX, heldActor.worldY, 0);
                    heldActor = null;
                    cooldown = 0;
                    returnTimer = 0;
                    PetActor toy;
                    // A visible toy receives the selection; otherwise mode 0 is saved for the next
                    // restore.
                    if ((toy = world.findPetOfType(0)) != null && toy.visible) {
                        world.trySelect(toy);
                        return;
                    }

                    setNextMode(0);
                    return;
                }
                break;

            case 404:
                setActivity(10);
                setNextMode(currentMode);
                onStep(2);
                return;

            case 405:
                if (heldActor != null) {
                    heldActor.passesThrough = false;
                    heldActor.deactivate();
                    // Adds a random launch offset of less than one unit on each axis before
                    // handing the actor to the scene at full value.
                    int offsetX = GameApp.nextRandom() % 4096;
                    int offsetY = GameApp.nextRandom() % 4096;
                    world.launchPet(heldActor, offsetX, offsetY, 0, 1024);
                    heldActor.value = 409600;
                    heldActor = null;
                }

                // Only a paused pet resumes its saved mode after a throw.
                if (currentMode == 2) {
                    restoreMode();
                    return;
                }
                break;

            case 407:
                // The old bubble is hidden before a new source replaces it, and a null source only
                // removes it.
                if (bubbleEntity != null) {
                    bubbleEntity.visible = false;
                    bubbleEntity = null;
                }

                if (source != null) {
                    bubbleEntity = (AnimSprite) source;
                }
                break;

            default:
                break;
        }

    }

    /**
     * Action 0 engages target, 1 releases the current actor, 2 stops on row 0 and 3 stops motion
     * in mode 4. Actions 0..2 return true.
     */
    public final boolean switchTarget(int action, int arg, Actor target) {
        boolean switched = false;
        switch (action) {
            case 0:
                // A new target first releases the old one, which also saves mode 0. The new one
                // then gets event 401 and its interval becomes the pause length.
                delayTimer = 0;
                if (currentActor != null) {
                    switchTarget(1, arg, null);
                }

                currentActor = (PetActor) target;
                if (currentActor != null) {
                    currentActor.handleMessage(this, 401, null, 0);
                    delayTimer = currentActor.interval;
                }

                if (currentActivity == 0) {
                    setActivity(9);
                }

                // Pauses in mode 2 with mode 3 saved, so when the delay expires in update the
                // approach resumes.
                onStep(2);
                setNextMode(3);
                switched = true;
                break;
            case 1:
                // Pauses and then saves mode 0 for the next restore.
                onStep(2);
                delayTimer = 0;
                if (currentActor != null) {
                    // Active actors are deactivated, while inactive ones get event 402 instead.
                    // Releasing the player spot also resets index and focus.
                    if (currentActor.active) {
                        currentActor.deactivate();
                        if (currentActor == world.findPetOfType(2)) {
                            index = 0;
                            currentActor.frozen = false;
                            setFocus(-1);
                        }
                    } else {
                        currentActor.handleMessage(this, 402, null, 0);
                    }
                }

                currentActor = null;
                setNextMode(0);
                switched = true;
                break;
            case 2:
                switchTarget(3, 0, null);
                setActivityTarget(0);
                switched = true;
                break;
            case 3:
                // Action 3 stops motion, saves the current mode and enters mode 4, where onCollide
                // counts toy bumps.
                resetMotion();
                setNextMode(currentMode);
                onStep(4);
                setActivity(9);
                break;
            default:
                break;
        }

        return switched;
    }

    /**
     * Rates are reset before the stat 0 cap is cleared. Stat 0 is only refilled when a kind-7
     * actor exists.
     */
    public final void startSleep() {
        PetsApp app = (PetsApp) GameApp.instance;
        resetRates();
        setStatCap(0, 0);
        Entity petKind7;
        if (world != null && (petKind7 = world.findPetOfType(7)) != null) {
            if (petKind7.visible) {
                petKind7.visible = false;
            }

            world.handleAction(23);
            changeStat(0, 409600);
            wasStarving = false;
        }

        // If item 22 is not full, it becomes the target item for a 30000 busy period.
        if (itemCounts[22] < 409600) {
            targetItem = 22;
            busyTimer = 30000;
        }

        setActivity(10);
        sleepPending = false;
        // Lowers stat 4 by 30 units directly rather than through changeStat, so no clamp or
        // threshold events apply here.
        stats[4] -= 122880;
        setMarkerFrames(4, 1);
        app.vibrate();

    }

    public final boolean canWork() {
        // Column 2 of the current row decides whether mode 3 may approach; without it, mode 3
        // waits.
        if (CodeTables.edgeTransforms[currentTarget][2] != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * currentMode is the current mode. Mode 0 looks for a candidate, 1 keeps or drops the current actor,
     * 2 pauses and 3 approaches.
     */
    public final void updateMovement(int dt) {
        switch (currentMode) {
            case 0: {
                PetActor found;
                if (currentActor == null && (found = (PetActor) world.findNearestTarget()) != null) {
                    switchTarget(0, 0, found);
                    return;
                }
                break;
            }
            case 1: {
                // bestScore stays 0 without a rival candidate, so the current actor only needs a
                // nonzero score. With a rival, it must score at least as much.
                int bestScore = 0;
                PetActor found;
                if ((found = (PetActor) world.findNearestTarget()) != null && found != currentActor) {
                    bestScore = found.computeScore(this);
                }

                int drop;
                if (currentActor != null) {
                    // both parts are always evaluated
                    drop = (onActorTouched(currentActor) ? 0 : 1) | (currentActor.computeScore(this) != 0 && currentActor.computeScore(this) >= bestScore ? 0 : 1);
                } else {
                    drop = 1;
                }

                if (drop != 0) {
                    switchTarget(1, 0, null);
                }
                break;
            }
            case 2:
                // Mode 2 only sets locked on its first tick and then idles until delayTimer or an
                // event changes the mode.
                if (!locked) {
                    locked = true;
                    return;
                }
                break;
            case 3:
                // Mode 3 first switches to activity 6 and returns, so approaching starts on a
                // later tick.
                if (currentActivity != 6) {
                    setActivity(6);
                    return;
                }

                if (canWork()) {
                    PetActor found;
                    // A candidate wins when the current actor scores 0 or less, or scores lower
                    // than the candidate.
                    if (world != null && (found = (PetActor) world.findNearestTarget()) != null && found != currentActor && currentActor != null && (currentActor.computeScore(this) <= 0 || currentActor.computeScore(this) < found.computeScore(this))) {
                        switchTarget(1, 0, null);
                        return;
                    }

                    // Mode 1 is saved because arrival in onCollide restores the saved mode, which
                    // then checks the actor.
                    setNextMode(1);
                    locked = false;
                    approachActor();
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Finds the first of stats 0..3 below its lengthMaps threshold and focuses it directly,
     * bypassing setFocus; stat 4 is not checked.
     */
    public final boolean needsStat() {
        for (int i = 0; i < 4; ++i) {
            if (stats[i] < CodeTables.lengthMaps[i]) {
                focusStat = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Costs 5 units of happiness and focuses 5 if setFocus allows it. It also clears any queued
     * row and cancels a pending annoyance before starting activity 15.
     */
    public final void startBoost() {
        PetsApp app = (PetsApp) GameApp.instance;
        app.reduceHappiness(20480);
        setFocus(5);
        queuedTarget = -1;
        if (isAnnoyed) {
            isAnnoyed = false;
            stepCounter = 0;
            pendingAction = -1;
        }

        setActivity(15);
    }

    /**
     * Resets to mode 0 with mode 0 saved and zeroes the player spot value. It then releases the
     * current actor and forgets a held actor that is no longer visible.
     */
    public final void returnHome() {
        onStep(0);
        setNextMode(0);
        world.findPetOfType(2).value = 0;
        if (currentActor != null) {
            switchTarget(1, 0, null);
        }

        if (heldActor != null && !heldActor.visible) {
            heldActor = null;
        }

        setActivity(9);
    }

    /**
     * Every command first calls and unfreezes the player spot at rate -8192, and clears the
     * refusal flag and the alarm count.
     */
    public final void handleItemCommand(int itemId) {
        Actor playerSpot;
        (playerSpot = world.findPetOfType(2)).value = 409600;
        playerSpot.frozen = false;
        playerSpot.rate = -8192;
        PetsApp app = (PetsApp) GameApp.instance;
        refusesItems = false;
        alarmCount = 0;
        // An itemId of -1 only clears the player spot lock once the busy period is over.
        if (itemId == -1) {
            if (busyTimer <= 0) {
                index = 0;
                if (currentActor == world.findPetOfType(2)) {
                    currentActor.frozen = false;
                }
            }
            return;
        }

        // Foci 5 and 6 come from startBoost and from refusals; any real command clears them.
        if (focusStat == 5 || focusStat == 6) {
            setFocus(-1);
        }

        // Commands 0, 2 and 4 do nothing more. Command 1 adds 20 units to stat 2 and adjusts
        // targetItem in mode 1 with step leafLimits[0][1]. Command 3 takes 20 units and uses mode
        // 3 with leafLimits[0][0]. Both end the busy period.
        switch (itemId) {
            case 0:
            case 2:
            case 4:
                return;
            case 1:
                changeStat(2, 81920);
                adjustItem(targetItem, 1, 0, 1);
                busyTimer = 0;
                setActivity(11);
                nextItemId = targetItem;
                targetItem = -1;
                return;
            case 3:
                changeStat(2, -81920);
                setActivity(11);
                adjustItem(targetItem, 0, 0, 3);
                busyTimer = 0;
                nextItemId = targetItem;
                targetItem = -1;
                return;
            default:
                // An item is refused only when some stat 0..3 is below its lengthMaps threshold
                // and netBalance is negative.
                for (int i = 0; i < 4; ++i) {
                    if (stats[i] < CodeTables.lengthMaps[i]) {
                        refusesItems = true;
                    }
                }

                refusesItems &= netBalance < 0;
                if (!refusesItems) {
                    // An accepted item adds 10 units to stat 2 and becomes the target unless it is
                    // already full.
                    changeStat(2, 40960);
                    int level;
                    if ((level = itemCounts[itemId]) < 409600) {
                        targetItem = itemId;
                    }

                    pendingItemId = CodeTables.sizeAdjustments[itemId][2];
                    // Items with a row in sizeAdjustments column 2 start a request that update
                    // plays after 350 dt; other items add happiness and start the busy period at
                    // once.
                    if (pendingItemId != -1) {
                        isFeeding = itemId == 20;
                        isRequestingItem = true;
                    } else {
                        app.addHappiness(40960);
                        busyTimer = 30000;
                    }

                    requestedItemLevel = level;
                } else {
                    // A refusal sets focus 6, plays a sound, starts a 2000 cooldown and costs 10
                    // units of happiness.
                    setFocus(6);
                    app.playRandomSound(2);
                    cooldown = 2000;
                    targetItem = itemId;
                    app.reduceHappiness(40960);
                }

                if (currentActivity != 12) {
                    setActivity(11);
                }
                return;
        }
    }

    /**
     * Decides whether the current sequence loops, and also advances queued rows and ends pauses.
     * It returns false whenever reverse changed during the call.
     */
    public final boolean shouldLoop() {
        PetsApp app = (PetsApp) GameApp.instance;
        boolean loop = super.shouldLoop();
        boolean wasReversed = this.reverse;
        // On row 18 only the forward pass counts; the request then pays happiness once and clears
        // pendingItemId.
        if (this.currentActivity == 12 && pendingItemId != -1 && (this.currentTarget != 18 || this.currentTarget == 18 && !this.reverse)) {
            app.addHappiness(40960);
            if (targetItem != -1) {
                this.isBubbling = true;
                app.triggerEvent(2048);
            }

            if (this.currentTarget == 18) {
                this.queuedTarget = 0;
            }

            this.pendingItemId = -1;
        }

        // Sequence 5 drops the held actor. A visible kind-10 actor then leads to
        // world.removeDead(), 20 units for stat 2 and marker frames 2 and 2.
        if (sequenceId == 5) {
            heldActor = null;
            Entity treat;
            if ((treat = world.findPetOfType(10)) != null && treat.visible) {
                world.removeDead();
                setActivity(9);
                changeStat(2, 81920);
                setMarkerFrames(2, 2);
            }
        }

        if (sequenceId == 17) {
            setActivity(9);
        }

        // After sequence 15, a held toy sends the pet to the player spot, and heldActor is taken
        // back from the kind-0 lookup if it became null meanwhile.
        if (sequenceId == 15) {
            setActivity(9);
            PetActor toy;
            if (heldActor != null && (toy = world.findPetOfType(0)) != null && heldActor == toy) {
                Actor playerSpot = world.findPetOfType(2);
                switchTarget(0, 0, playerSpot);
                playerSpot.value = 409600;
                if (heldActor == null) {
                    heldActor = world.findPetOfType(0);
                }
            }

            if (wantsTalk) {
                wantsTalk = false;
                setActivity(1);
            }
        }

        if (sequenceId == 18) {
            // Sequence 18 plays forward and then reversed. While feeding, the reversed pass holds
            // for returnTimer, after which update replays it forward.
            if (reverse) {
                if (isFeeding) {
                    if (returnTimer <= 0) {
                        returnTimer = 2000;
                    }

                    return false;
                }

                reverse = false;
            } else {
                // The forward pass ends feeding, stops looping, queues row 0 and sets delayTimer
                // to 1 so that a pause ends on the next update.
                isFeeding = false;
                loop = false;
                queuedTarget = 0;
                delayTimer = 1;
            }
        }

        // A row queued behind a transition plays now. Otherwise rows 8, 11 and 14 return to row 0,
        // and row 9 stops looping.
        if (queuedTarget != -1) {
            setActivityTarget(queuedTarget);
        } else {
            if (currentTarget == 9) {
                loop = false;
            } else if (currentTarget == 8 || currentTarget == 11 || currentTarget == 14) {
                setActivityTarget(0);
            }

            // Activities 1 and 15 end here and run any wantsPlay or wantsRest follow-up.
            if (currentActivity == 1 || currentActivity == 15) {
                if (wantsPlay) {
                    wantsPlay = false;
                    setActivity(1);
                } else if (wantsRest) {
                    wantsRest = false;
                    setActivity(13);
                } else {
                    setActivity(9);
                }
            }
        }

        // A pause whose delay has run out resumes. With a current actor, its value is copied and
        // the saved mode restored, and a restored mode 3 saves mode 1 next. Without one, the pet
        // goes to mode 0.
        if (currentMode == 2 && delayTimer <= 0) {
            if (currentActor != null) {
                value = currentActor.value;
                restoreMode();
                if (currentMode == 3) {
                    setNextMode(1);
                }
            } else {
                onStep(0);
                setNextMode(0);
            }
        }

        if (wasReversed != reverse) {
            return false;
        }

        return loop;
    }

    public final void onRoomEntered() {
        Actor playerSpot = world.findPetOfType(2);
        if (currentActor != playerSpot) {
            // 405504 is 99.0, one unit under full. pendingReturn makes arrival at the player spot
            // freeze it at parkedIndex.
            playerSpot.value = 405504;
            pendingReturn = true;
            idleTimer = 0;
        } else {
            index = parkedIndex;
            idleTimer = 0;
        }

        if (currentActivity == 0 && (currentTarget == 0 || currentTarget == 1 || currentTarget == 24 || currentTarget == 2 || currentTarget == 25)) {
            setActivity(9);
        }

    }

    /**
     * True when the pet's span sticks out of one side of the area: it starts at or before the
     * area's near edge and ends short of the far one, or the mirror case. A span inside the area
     * or covering all of it does not count. Always false while passesThrough is set.
     */
    public final boolean onCollideTile(int[] area) {
        if (!passesThrough) {
            if (worldLeft <= area[0] && worldRight < area[2] || worldLeft > area[0] && worldRight >= area[2]) {
                return true;
            }

            if (worldTop <= area[1] && worldBottom < area[3] || worldTop > area[1] && worldBottom >= area[3]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pushes the pet one unit (4096) inside the violated edge. For example, worldLeft at 10000 against
     * area[0] at 20000 gives a dx of 14096, so worldLeft becomes 24096.
     */
    public final void onPushed(int[] area) {
        int[] bounds = new int[4];
        int dx = 0;
        int dy = 0;
        bounds[0] = worldLeft;
        bounds[1] = worldTop;
        bounds[2] = worldRight;
        bounds[3] = worldBottom;
        if (bounds[0] <= area[0] && bounds[2] < area[2] || bounds[0] > area[0] && bounds[2] >= area[2]) {
            if (bounds[0] <= area[0]) {
                dx = area[0] - bounds[0];
                dx += 4096;
            } else {
                dx = area[2] - bounds[2];
                dx -= 4096;
            }
        }

        if (bounds[1] <= area[1] && bounds[3] < area[3] || bounds[1] > area[1] && bounds[3] >= area[3]) {
            if (bounds[1] <= area[1]) {
                dy = area[1] - bounds[1];
                dy += 4096;
            } else {
                dy = area[3] - bounds[3];
                dy -= 4096;
            }
        }

        setPosition(worldX + dx, worldY + dy, posZ);
    }

    public final void onCollide(Actor other) {
        // Only counts bumps with the toy outside the bounds in mode 4. Every fifth bump adds a
        // skill point; reaching 5 consumes equipment 196609 or falls back to 4.
        if (!world.isInBounds(other) && other == world.findPetOfType(0) && currentMode == 4) {
            PetsApp app = (PetsApp) GameApp.instance;
            if (sequenceId != 15 && heldActor == null) {
                ++bumpCount;
                if (bumpCount >= 5) {
                    bumpCount = 0;
                    if (skillLevel < 5) {
                        ++skillLevel;
                        if (skillLevel == 5) {
                            if (app.containsEquipped(196609)) {
                                app.useEquipment(196609);
                            } else {
                                --skillLevel;
                            }
                        }
                    }
                }

                setActivity(13);
                if (rollChance()) {
                    app.triggerEvent(-2147483616);
                    onEvent(other, 402, null, 0);
                    other.onStep(2);
                }
            }
        }

        // This is arrival at the current actor during the approach: the saved mode is restored and
        // the actor activated.
        if (currentMode == 3 && currentActor != null && other == currentActor) {
            restoreMode();
            currentActor.activate();
            if (currentActor.kind == 2) {
                if (pendingReturn) {
                    index = parkedIndex;
                    currentActor.frozen = true;
                } else if (queuedStat >= 0) {
                    setFocus(queuedStat);
                    queuedStat = -1;
                }

                pendingReturn = false;
                // With no cooldown, a refusing pet resets its target and takes full value.
                // Otherwise one roll in 32 restarts activity 9, unless mode 3 is saved or activity
                // 9 is already running.
                int random = GameApp.nextRandom() & Integer.MAX_VALUE;
                if (cooldown == 0) {
                    if (refusesItems) {
                        resetTarget();
                        value = 409600;
                    } else if ((random & 31) == 0 && savedMode != 3 && currentActivity != 9) {
                        setActivity(9);
                    }
                }
            }

            // Arrival ends the walking activity 6.
            if (currentActivity == 6) {
                setActivity(9);
            }

            resetMotion();
        }
    }

    /**
     * Answers step queries. Step 1 holds during the busy period for items without a category and
     * for item 22 at age 1. Step 3 holds for item 13 and for item 22 at other ages. Step 2600
     * reports isLocked. Unknown steps hold only while the current actor is the player spot.
     */
    public final boolean canHit(int step) {
        switch (step) {
            case 0:
                return true;
            case 1:
                if (busyTimer > 0) {
                    // The range check comes before sizeAdjustments is indexed.
                    if (targetItem >= 0 && targetItem < 27 && CodeTables.sizeAdjustments[targetItem][4] < 0) {
                        return true;
                    }

                    switch (targetItem) {
                        case 22: {
                            PetsApp app = (PetsApp) GameApp.instance;
                            if (app.getAge() == 1) {
                                return true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                return false;
            case 3:
                if (busyTimer > 0 && targetItem >= 0 && targetItem < 27 && CodeTables.sizeAdjustments[targetItem][4] >= 0) {
                    switch (targetItem) {
                        case 13:
                            return true;
                        case 22: {
                            PetsApp app = (PetsApp) GameApp.instance;
                            if (app.getAge() != 1) {
                                return true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                return false;
            case 4:
                return false;
            case 2600:
                return isLocked;
            default:
                if (currentActor == world.findPetOfType(2)) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    /**
     * Checks run in order: locked items, then the busy period, then id 2, which needs the player
     * spot as current actor.
     */
    public final boolean canBlock(int id) {
        if (!isUnlocked(id)) {
            return false;
        }
        if (busyTimer > 0) {
            return false;
        }
        if (id == 2) {
            return currentActor == world.findPetOfType(2);
        }
        return super.canBlock(id);
    }

    /**
     * currentMode holds the current mode and savedMode holds one saved mode. Values outside 0..4 are
     * ignored.
     */
    public final void onStep(int step) {
        if (step >= 0 && step < 5) {
            currentMode = step;
        }

    }

    public final void setNextMode(int mode) {
        if (mode >= 0 && mode < 5) {
            savedMode = mode;
        }

    }

    /**
     * Because the saved mode becomes 0, a second call in a row enters mode 0.
     */
    public final void restoreMode() {
        onStep(savedMode);
        setNextMode(0);
    }

    /**
     * Runs in a fixed order: helper-actor calls and timers, then updateMovement, the activity
     * sound, item sprites, stat drains, pause expiry and super.update. The held actor and bubble
     * are placed last, so they read the new frame's points.
     */
    public final void update(int dt) {
        PetsApp app = (PetsApp) GameApp.instance;
        if (world == null) {
            super.update(dt);
            return;
        }

        // Below 80 units of stat 3, a visible food marker sends the pet to the kind-5 actor at
        // full value, unless activity 8 is running.
        if (stats[3] < 327680 && currentActivity != 8) {
            Actor bowl = world.findPetOfType(5);
            Entity foodMarker = world.foodMarker;
            if (bowl != null && foodMarker != null && foodMarker.visible && currentActor != bowl) {
                switchTarget(0, 0, bowl);
                bowl.value = 409600;
            }
        }

        // isRequestingItem is handled before isAnnoyed when both are set; each wait is 350 dt on
        // stepCounter.
        if (isRequestingItem || isAnnoyed) {
            stepCounter += dt;
            if (stepCounter > 350) {
                stepCounter = 0;
                if (isRequestingItem) {
                    setActivity(12);
                    // A request for an item that is already full is cancelled: the pet drops its
                    // actor, the busy period ends and a 2000 pause delay is set.
                    if (requestedItemLevel >= 409600) {
                        pendingItemId = -1;
                        busyTimer = 0;
                        switchTarget(1, 0, null);
                        delayTimer = 2000;
                    }

                    isRequestingItem = false;
                } else if (isAnnoyed) {
                    setActivity(pendingAction);
                    isAnnoyed = false;
                }
            }
        }

        if (isBubbling) {
            stepCounter += dt;
            if (stepCounter > 2000) {
                stepCounter = 0;
                isBubbling = false;
                busyTimer = 30000;
                if (currentActor != null) {
                    currentActor.frozen = true;
                }

                setNextMode(currentMode);
                onStep(2);
            }
        }

        // Alarm countdown. At expiry it plays sound 5 when the balance is under -50 units and
        // sound 13 otherwise.
        if (netBalance < 0 && alarmTimer > 0 && alarmCount < 3) {
            alarmTimer -= dt;
            if (alarmTimer <= 0) {
                alarmTimer = 0;
                setActivity(1);
                if (netBalance < -204800) {
                    app.playRandomSound(5);
                } else {
                    app.playRandomSound(13);
                }

                ++alarmCount;
            }
        }

        if (nearbyCooldown > 0) {
            nearbyCooldown -= dt;
            PetActor treat = world.findPetOfType(10);
            // At expiry the pet walks to the kind-10 actor with activity 4, and that actor is
            // moved onto the pet.
            if (nearbyCooldown <= 0) {
                nearbyCooldown = 0;
                setActivity(4);
                switchTarget(0, 0, treat);
                if (treat != null) {
                    treat.setPosition(worldX, worldY, posZ);
                }
            } else if (treat != null && !treat.visible) {
                nearbyCooldown = 0;
            }
        }

        PetActor bed;
        // A visible kind-4 actor is called to full value while stat 1 is under 25 units, unless
        // the pet is engaged with the player spot.
        if ((bed = world.findPetOfType(4)) != null && bed.visible && stats[1] >= 0 && stats[1] < 102400 && bed.visible) {
            PetActor playerSpot = world.findPetOfType(2);
            if (currentActor != playerSpot) {
                bed.value = 409600;
            }
        }

        if (isBoosting) {
            setStatRate(1, 40960);
            setStatCap(1, 409600);
        }

        if (boostTimer > 0) {
            boostTimer -= dt;
            if (boostTimer <= 0) {
                boostTimer = 0;
                sleepPending = true;
                world.findPetOfType(1).value = 409600;
            }
        }

        if (busyTimer > 0) {
            busyTimer -= dt;
            // Expiry resets index. While busy, the player spot keeps being called unless the target
            // item is 22.
            if (busyTimer <= 0) {
                busyTimer = 0;
                index = 0;
            } else if (targetItem != 22) {
                Actor playerSpot;
                (playerSpot = world.findPetOfType(2)).value = 409600;
                playerSpot.frozen = false;
            }
        }

        if (scoredActionKind != 0) {
            Actor playerSpot;
            (playerSpot = world.findPetOfType(2)).value = 409600;
            playerSpot.frozen = false;
        }

        // Animates the displayed item level towards its new value.
        if (levelTimer != 0) {
            if (levelTimer < 0) {
                levelTimer = -levelTimer;
            } else if (levelTimer <= dt) {
                displayedLevel = targetLevel;
                levelTimer = 0;
            } else {
                // Takes a linear step over the remaining time: 0 to 409600 over 2500 with dt 50
                // gives 8192. (targetLevel - displayedLevel) * dt stays in int range for a
                // difference of 409600 only while dt is under about 5200.
                int step = (targetLevel - displayedLevel) * dt / levelTimer;
                displayedLevel += step;
                levelTimer -= dt;
            }
        } else if (displayedLevel != -1) {
            displayedLevel = -1;
        }

        // A queued stat keeps calling the player spot until the pet reaches a kind-2 actor, except
        // while a visible kind-3 or kind-0 actor is out.
        if (queuedStat > -1 && (currentActor == null || currentActor != null && currentActor.kind != 2)) {
            boolean callPlayerSpot = true;
            Entity throwable;
            if ((throwable = world.findPetOfType(3)) != null && throwable.visible) {
                callPlayerSpot = false;
            }

            Entity toy;
            if ((toy = world.findPetOfType(0)) != null && toy.visible) {
                callPlayerSpot = false;
            }

            if (callPlayerSpot) {
                world.findPetOfType(2).value = 409600;
            }
        }

        updateMovement(dt);
        updateActivity();
        positionItemSprites(dt);
        // A focus lasts 5000 dt of idleTimer. It is then cleared, and a pet engaged with the
        // player spot goes home.
        if (focusStat >= 0) {
            idleTimer += dt;
            if (idleTimer >= 5000) {
                setFocus(-1);
                if (currentActor == world.findPetOfType(2)) {
                    currentActor.frozen = false;
                    returnHome();
                }

                idleTimer = 0;
            }
        }

        for (int i = 0; i < 5; ++i) {
            // At or below 25, stat 0 drains at -6144 and sets the marker frames once per starving
            // spell; startSleep clears wasStarving.
            if (i == 0 && stats[i] <= 102400) {
                setStatRate(0, -6144);
                if (!wasStarving) {
                    wasStarving = true;
                    setMarkerFrames(0, 0);
                }
            }

            // Each rate is scaled by dt / 1024 through changeStat, so crossings fire; for example,
            // -6144 at dt 50 drains 300.
            changeStat(i, statRates[i] * dt >> 10);
        }

        // Once stat 0 reaches its cap, the base rate returns and the cap is cleared, which ends
        // the drain set by load.
        if (stats[0] <= statCaps[0]) {
            applyStatRate(0);
            setStatCap(0, 0);
        }

        // Mirrors the current actor's value into this actor's value.
        if (currentActor != null) {
            value = currentActor.value;
        }

        // Pause delay: on expiry, event 401 resumes the saved mode.
        if (delayTimer >= 0 && currentMode == 2) {
            delayTimer -= dt;
            if (delayTimer <= 0) {
                onEvent(null, 401, null, 0);
                delayTimer = 0;
            }
        }

        if (cooldown > 0) {
            cooldown -= dt;
            if (cooldown < 0) {
                cooldown = 0;
            }
        }

        if (returnTimer > 0) {
            returnTimer -= dt;
            if (returnTimer <= 0) {
                returnTimer = 0;
                // End of the held reversed pass: while feeding, the same sequence restarts
                // forward.
                if (isFeeding) {
                    reverse = false;
                    setSequence(sequenceId, -1, flipped);
                }
            }
        }

        if (heldActor != null && heldActor.kind == 11) {
            if (frustrationTimer == 0) {
                frustrationTimer = 6000 - 1000 * ((GameApp.nextRandom() & Integer.MAX_VALUE) % 4);
            } else if (frustrationTimer > 0) {
                frustrationTimer -= dt;
                if (frustrationTimer < 0) {
                    frustrationTimer = 0;
                    app.playRandomSound(15);
                }
            }
        }

        // Animation points move in super.update, so the held actor and bubble are placed after it.
        super.update(dt);
        if (heldActor != null) {
            positionHeldActor();
        }

        if (bubbleEntity != null) {
            updateBubble();
        }

    }

    public final boolean load(int id) {
        PetsApp app = (PetsApp) GameApp.instance;
        boolean loaded;
        // On a successful load, the stats and skill level come from the app, rates 1..4 are reset,
        // and the stat 0 cap is the app's health.
        if (loaded = super.load(id)) {
            currentMode = 0;
            currentActor = null;
            skillLevel = app.getSkillLevel();

            for (int i = 0; i < 5; ++i) {
                stats[i] = app.getMeter(i);
            }

            for (int i = 1; i < 5; ++i) {
                applyStatRate(i);
            }

            statCaps[0] = app.getHealth();

            // If health is below stat 0, stat 0 drains at -12288 until it reaches the cap, when
            // update restores the base rate.
            if (statCaps[0] != 0 && statCaps[0] < stats[0]) {
                setStatRate(0, -12288);
            }

            // The pet's own value starts at 0 with rate 12288.
            value = 0;
            rate = 12288;
            return loaded;
        } else {
            return loaded;
        }
    }

    /**
     * The horizontal test of onCollideTile, done in screen coordinates.
     */
    public final boolean checkTile(int[] area) {
        int[] bounds = new int[4];
        // Only the x of the transformed corners is used.
        bounds[0] = world.transformPoint(worldLeft, worldTop)[0];
        bounds[2] = world.transformPoint(worldRight, worldBottom)[0];
        if (!passesThrough && (bounds[0] <= area[0] && bounds[2] < area[2] || bounds[0] > area[0] && bounds[2] >= area[2])) {
            return true;
        }

        return false;
    }

    /**
     * Pushes the pet back horizontally in screen space: the screen shift, one unit past the edge,
     * is mapped back to a world x offset.
     */
    public final void onMoved(int[] area) {
        int[] bounds = new int[4];
        int dx = 0;
        bounds[0] = world.transformPoint(worldLeft, worldTop)[0];
        bounds[2] = world.transformPoint(worldRight, worldBottom)[0];
        if (bounds[0] <= area[0] && bounds[2] < area[2] || bounds[0] > area[0] && bounds[2] >= area[2]) {
            int shift;
            if (bounds[0] <= area[0]) {
                shift = area[0] - bounds[0];
                shift += 4096;
            } else {
                shift = area[2] - bounds[2];
                shift -= 4096;
            }

            dx = world.inverseTransformPoint(shift, 0)[0];
        }

        setPosition(worldX + dx, worldY, posZ);
        // 4, 7, 26 and 28 are the sideways walking targets of approachActor. A push during one of
        // those blocks the horizontal approach; any other makes the vertical approach wait.
        if (currentTarget != 28 && currentTarget != 7 && currentTarget != 26 && currentTarget != 4) {
            isWaiting = true;
            isBlocked = false;
            return;
        }

        isBlocked = true;
        isWaiting = false;
    }

    // Switches to the given target, going through a transition target first when the groups differ.
    public final void setActivityTarget(int target) {
        int sequence = CodeTables.edgeTransforms[target][0];
        boolean flip = CodeTables.edgeTransforms[target][1] != 0;
        // Groups come from column 5. fromGroup is read from the row indexed by sequenceId, the
        // sequence now playing.
        int fromGroup = CodeTables.edgeTransforms[sequenceId][5];
        int toGroup = CodeTables.edgeTransforms[target][5];
        int resolved = target;
        if (fromGroup != toGroup) {
            // altChains[toGroup][fromGroup] names the transition row. It is used only when it
            // exists and differs from both the target and the playing sequence, and the target
            // then waits in queuedTarget.
            if ((resolved = CodeTables.altChains[toGroup][fromGroup]) != -1 && resolved != target && resolved != sequenceId) {
                sequence = CodeTables.edgeTransforms[resolved][0];
                queuedTarget = target;
            } else {
                sequence = CodeTables.edgeTransforms[target][0];
                resolved = target;
                queuedTarget = -1;
            }
        } else {
            queuedTarget = -1;
        }

        // Only a change of sequence or flip restarts playback. Rows 30 and 31 on sequences 22 and
        // 23 clear reverse, and any other change sets it.
        if (sequenceId != sequence || flipped != flip) {
            if (resolved == 30 && sequence == 22 || resolved == 31 && sequence == 23) {
                reverse = false;
            } else {
                reverse = true;
            }

            setSequence(sequence, -1, flip);
            // Finishing a request for a full item waits getTotalDuration(), doubled for sequence 18, plus
            // 2000 when feeding. Delays under 1000 are multiplied by 1000 / delay + 1, so 300
            // becomes 1200.
            if (queuedTarget == -1 && currentActivity == 12 && requestedItemLevel >= 409600) {
                delayTimer = getTotalDuration();
                if (sequence == 18) {
                    delayTimer <<= 1;
                    if (isFeeding) {
                        delayTimer += 2000;
                    }
                }

                if (delayTimer < 1000) {
                    delayTimer *= 1000 / delayTimer + 1;
                }
            }
        }

        // currentTarget records the transition row when one was inserted.
        currentTarget = resolved;
    }

}
