/**
 * Models a world object the pet reacts to, with kind choosing its behaviour. computeScore starts
 * from value and adds stat penalties and kind-specific bonuses, then clamps the result. activate
 * and deactivate apply kind-specific effects to the scene's PetController, and switch value and
 * rate between their active and inactive settings. onCollideTile and checkTile decide whether an
 * extent blocks the actor. onPushed and onMoved reflect and damp its velocity, push it back
 * inside, and settle or bounce it when posZ is below 0. update counts down cooldown, delay and
 * bonusTimer, and computeScore reads bonusTimer once it reaches 0.
 */
public final class PetActor extends Actor
{
  /**
   * Set to 4000 plus interval by message 401, zeroed by activate and deactivate, and counted down
   * to 0 in update.
   */
  public int cooldown;
  public boolean triggered;
  public int kind;
  public int interval;
  /**
   * A value of -1 in activeValue, inactiveValue, activeMinValue or activeMaxValue leaves the
   * current value or bound unchanged on activate or deactivate.
   */
  public int activeValue;
  public int inactiveValue;
  public int activeRate;
  public int inactiveRate;
  public int activeMinValue;
  public int activeMaxValue;
  /**
   * Indexed like pet.stats 0 to 4. A threshold of -1 disables its slot, and otherwise computeScore
   * adds the matching penalty while that stat is below it.
   */
  public int[] thresholds = new int[5];
  public int[] limits = new int[5];
  public int[] penalties = new int[5];
  /**
   * Armed by computeScore for kind 9 and run down by update, and the bonus applies only once it
   * reaches 0.
   */
  public int bonusTimer;
  public int delay;

  /**
   * Index must be 0 to 4, or the array store throws.
   */
  public final void setThreshold(int index, int value)
  {
    thresholds[index] = value;
  }

  public final void setPenalty(int index, int value)
  {
    penalties[index] = value;
  }

  public PetActor(int type, int tag)
  {
    super(tag);
    hitMask = 2;
    kind = type;
    activeValue = -1;
    inactiveValue = -1;
    minValue = 0;
    maxValue = 409600;
    activeMinValue = activeMaxValue = -1;
    interval = 250;

    for (int i = 0; i < 5; i++)
    {
      thresholds[i] = -1;
      limits[i] = -1;
    }

    bonusTimer = 0;
  }

  public final int computeScore(PetController pet)
  {
    // Starts from the current value, so activeValue and inactiveValue shift every score.
    int score = value;

    if (pet != null)
    {
      for (int i = 0; i < 5; i++)
      {
        // For example, threshold 100 with stat 50 adds penalties[i], which lowers the score when
        // the penalty is negative.
        if ((thresholds[i] > -1) &&
            (pet.stats[i] < thresholds[i]))
          score += penalties[i];
      }

      PetsApp app = (PetsApp)GameApp.instance;

      // With item 131080 equipped, a kind-9 pet first arms bonusTimer (30000 on difficulty 0, 60000
      // on 1, never otherwise). Once update has run it down to 0, every call adds 307200.
      if ((app.containsEquipped(131080)) &&
          (kind == 9) &&
          (pet.itemCounts[13] < 409600))
      {
        if (!triggered)
        {
          if (app.getAge() == 0)
          {
            bonusTimer = 30000;
            triggered = true;
          }
          else if (app.getAge() == 1)
          {
            bonusTimer = 60000;
            triggered = true;
          }
        }
        else if ((triggered) &&
                 (bonusTimer <= 0))
        {
          score += 307200;
          pet.bonusHintPending = true;
        }
      }

      // Kind 12 earns its bonus only while visible and the pet's netBalance is below -40960.
      if ((kind == 12) &&
          (pet.itemCounts[13] < 409600))
      {
        if ((visible) &&
            (pet.netBalance < -40960))
        {
          score += 409600;
          pet.bonusHintPending = true;
        }
      }
    }

    // Clamp to [minValue, maxValue], which is 0 to 409600 unless activeMinValue or activeMaxValue
    // override it on activate.
    if (score < minValue)
      score = minValue;
    if (score > maxValue)
      score = maxValue;

    return score;
  }

  public final void handleMessage(Entity sender, int id, Object data, int param)
  {
    switch (id)
    {
      case 401:
        // With the default interval of 250, cooldown becomes 4250.
        cooldown = (4000 + interval);
        break;
      case 402:
        // Message 402 deactivates the actor, and all other ids are ignored.
        deactivate();
    }
  }

  public final boolean onCollideTile(int[] extent)
  {
    boolean result = false;

    // tiles are ignored while the actor passes through them
    if (!passesThrough)
      switch (kind)
      {
      case 0:
      case 3:
      case 10:
      case 11:
        // Hits when the box crosses an edge. The left side is at or beyond extent[0] while the
        // right is inside extent[2], or the mirror case, or the same on the vertical axis.
        if (((worldLeft <= extent[0]) && (worldRight < extent[2])) || ((worldLeft > extent[0]) && (worldRight >= extent[2])) || ((worldTop <= extent[1]) && (worldBottom < extent[3])) || ((worldTop > extent[1]) && (worldBottom >= extent[3])))
        {
          result = true;
          break;
        }if (posZ < 0)
        {
          // Kinds 0, 3, 10 and 11 also hit while below ground, even inside the extent.
          result = true;
        }

        break;
      default:
        // Other kinds also hit when worldBottom is above extent[1], or past extent[3] while worldTop is
        // not above extent[1].
        if (((worldLeft <= extent[0]) && (worldRight < extent[2])) || ((worldLeft > extent[0]) && (worldRight >= extent[2])) || ((worldTop <= extent[1]) && (worldBottom < extent[3])) || ((worldTop > extent[1]) && (worldBottom >= extent[3])))
        {
          result = true;
          break;
        }if ((worldBottom >= extent[1]) && ((worldBottom <= extent[3]) || (worldTop < extent[1])))
        {
          // Leaving here keeps result false.
          break;
        }result = true;
      }

    return result;
  }

  public final void onPushed(int[] extent)
  {
    PetsApp app = (PetsApp)GameApp.instance;
    GameScene gameScene = (GameScene)viewport;
    PetController pet = gameScene.petController;
    int deltaX = 0; int deltaY = 0;
    // Positive while the actor falls (velocity[2] negative), and used as the strength of the
    // impact.
    int impactSpeed = -velocity[2];

    if (((worldLeft <= extent[0]) && (worldRight < extent[2])) || ((worldLeft > extent[0]) && (worldRight >= extent[2])))
    {
      velocity[0] = (-velocity[0]);
      acceleration[0] = (-acceleration[0]);

      if (worldLeft <= extent[0])
      {
        // Push one unit past the edge so the box ends inside: worldLeft 10 against extent 12 moves by
        // 3.
        deltaX = extent[0] - worldLeft;
        deltaX++;
      }
      else
      {
        // Mirror of the left case: worldRight 50 against extent[2] 48 gives -2, then -3.
        deltaX = extent[2] - worldRight;
        deltaX--;
      }

      // Sounds only for hard impacts of at least 12288. Both axes can play it in one push.
      if (impactSpeed >= 12288) app.playRandomSound(12);
    }

    if (((worldTop <= extent[1]) && (worldBottom < extent[3])) || ((worldTop > extent[1]) && (worldBottom >= extent[3])))
    {
      velocity[1] = (-velocity[1]);
      acceleration[1] = (-acceleration[1]);

      if (worldTop <= extent[1])
      {
        deltaY = extent[1] - worldTop;
        deltaY++;
      }
      else
      {
        deltaY = extent[3] - worldBottom;
        deltaY--;
      }

      if (impactSpeed >= 12288) app.playRandomSound(12);
    }

    if (kind != 0)
    {
      // Damping: velocity 800 drops to 600 for most kinds, or to 700 for kind 0, which loses only
      // an eighth.
      velocity[0] -= (velocity[0] >> 2);
      velocity[1] -= (velocity[1] >> 2);
    }
    else
    {
      velocity[0] -= (velocity[0] >> 3);
      velocity[1] -= (velocity[1] >> 3);
    }

    setPosition(worldX + deltaX, worldY + deltaY, posZ);

    if ((pet != null) &&
        (posZ < 0))
    {
      if (pet.heldActor == null)
      {
        // Keeps 3/8 of the impact: 16384 loses 8192 + 2048, leaving 6144.
        impactSpeed -= ((impactSpeed >> 1) + (impactSpeed >> 3));

        // Landing a kind-3 actor maxes its value, redirects the pet to it, and maxes the kind-2
        // actor found in the scene.
        if ((value < 409600) &&
            (kind == 3))
        {
          value = 409600;
          if (pet.currentActivity != 8) pet.switchTarget(0, 0, this);
          Actor playerSpot;
          if ((playerSpot = gameScene.findPetOfType(2)) != null) playerSpot.value = 409600;
        }

        // A remaining impact above 4096 bounces back up. Otherwise the actor stops, and for kinds
        // other than 10 and 11 the unheld pet is redirected to it.
        if ((impactSpeed > 4096) &&
            (kind != 0) &&
            (kind != 10) &&
            (kind != 11))
        {
          velocity[2] = impactSpeed;
          if (impactSpeed >= 12288) app.playRandomSound(12);
        }
        else
        {
          velocity[2] = 0;
          acceleration[2] = 0;
          resetMotion();
          if ((pet.heldActor == null) &&
              (kind != 10) &&
              (kind != 11))
          {
            if (pet.currentActivity != 8) pet.switchTarget(0, 0, this);
            value = 409600;
          }
        }

        // Grounds the actor after either outcome.
        setPosZ(0);
      }
    }
  }

  public final void onCollide(Actor other)
  {
    // Only actors with hitMask 1 get the call forwarded, and this actor starts with hitMask 2.
    if (other.hitMask == 1)
      other.onCollide(this);
  }

  public final void onStep(int step)
  {
    currentMode = step;
  }

  public final void activate()
  {
    PetsApp app = (PetsApp)GameApp.instance;
    GameScene gameScene = (GameScene)viewport;
    PetController pet = gameScene.petController;

    // Clears stat caps 1 to 4 before the kind effects set new ones, and leaves cap 0 as it was.
    if (pet != null)
      for (int i = 0; i < 5; i++)
        if (i != 0) pet.setStatCap(i, 0);

    if ((pet != null) && ((kind == 3) || (kind == 11))) pet.returnTimer = 30000;

    if ((gameScene != null) && (pet != null)) switch (kind) {
      case 0:
      case 3:
        resetMotion();
        // Trades 12288 from stats 1 and 3 for 24576 added to stat 2.
        pet.setStat(1, pet.stats[1] - 12288);
        pet.setStat(3, pet.stats[3] - 12288);
        pet.setStat(2, pet.stats[2] + 24576);
        break;
      case 2:
        // Applies stat rate 1 only when the pet holds a kind-0 or kind-3 actor.
        if ((pet.heldActor != null) &&
            ((pet.heldActor.kind == 3) || (pet.heldActor.kind == 0)))
          pet.applyStatRate(1);
        pet.cooldown = 10000;
        break;
      case 1:
        if (pet.sleepPending)
          pet.startSleep();
        else if (pet.currentActivity != 0) pet.setActivity(0);

        break;
      case 4:
        pet.setActivity(8);
        pet.setPosition(worldX, worldY, pet.posZ);
        pet.isBoosting = true;
        break;
      case 5:
        // Feeding starts only while stat 3 is below 327680.
        if (pet.stats[3] < 327680)
        {
          int foodSlot = gameScene.selectedSlot;

          pet.setActivity(4);
          pet.setPosition(worldX, worldY, 0);
          // Food slots 4 and 5 overwrite this 40960 rate with 6144.
          pet.setStatRate(3, 40960);

          switch (foodSlot) {
          case 2:
          case 3:
            pet.setStatRate(2, 6144);
            break;
          case 4:
          case 5:
            pet.setStatRate(3, 6144);
          }

          // Each cap is the current stat plus a column of the selected slot's row: column 0 for
          // stat 3, column 2 for stat 2, and column 1 for stat 0.
          pet.setStatCap(3, pet.stats[3] + CodeTables.compareLimits[foodSlot][0]);
          pet.setStatCap(2, pet.stats[2] + CodeTables.compareLimits[foodSlot][2]);
          pet.setStatCap(0, pet.stats[0] + CodeTables.compareLimits[foodSlot][1]);
        }

        break;
      case 11:
        app.playRandomSound(15);
        pet.setStat(2, pet.stats[2] + 24576);
        break;
      case 8:
        pet.cooldown = 2000;
        gameScene.spawnRandomPet();
    }

    // These overrides run after the kind effects, so computeScore uses the new bounds from here
    // on.
    if (activeValue > -1) value = activeValue;
    rate = activeRate;

    if (activeMinValue > -1) minValue = activeMinValue;
    if (activeMaxValue > -1) maxValue = activeMaxValue;

    cooldown = 0;

    super.activate();
  }

  public final void deactivate()
  {
    GameScene gameScene = (GameScene)viewport;
    PetController pet = gameScene.petController;

    if (inactiveValue > -1) value = inactiveValue;
    rate = inactiveRate;

    cooldown = 0;

    if ((gameScene != null) &&
        (pet != null))
      switch (kind) {
      default:
        break;
      case 0:
        pet.resetRates();
        pet.setMarkerFrames(2, 2);
        break;
      case 2:
        Actor throwable = gameScene.findPetOfType(3);
        Actor toy = gameScene.findPetOfType(0);

        // Rates are applied unless both the kind-3 and kind-0 actors exist and are moving.
        if ((throwable == null) ||
            ((throwable != null) && (!throwable.isMoving())) || 
            (toy == null) ||
            ((toy != null) && (!toy.isMoving())))
          for (int i = 1; i < 5; i++)
            pet.applyStatRate(i);

        PetActor petKind11 = gameScene.findPetOfType(11);

        PetActor treat = gameScene.findPetOfType(10);

        // A visible kind-11 actor takes precedence, and the kind-10 actor is maxed only when the
        // kind-11 one is absent or hidden.
        if ((petKind11 != null) &&
            (petKind11.visible))
          petKind11.value = 409600;
        else if ((treat != null) &&
                 (treat.visible))
          treat.value = 409600;

        break;
      case 3:
        // Resets only when the pet is not holding the kind-3 actor.
        if (pet.heldActor != gameScene.findPetOfType(3))
        {
          pet.resetRates();
          value = 0;
          pet.setMarkerFrames(2, 2);
        }

        break;
      case 4:
        if (pet.isBoosting)
        {
          pet.isBoosting = false;
        }

        pet.applyStatRate(1);
        pet.setMarkerFrames(1, 2);
        break;
      case 5:
        Entity foodMarker = gameScene.foodMarker;

        // Ends feeding only if a stat-3 cap was set, and then starts stat 0 falling at -12288.
        if (pet.statCaps[3] > 0)
        {
          if (foodMarker != null) foodMarker.visible = false;
          pet.resetRates();
          pet.setStatRate(0, -12288);
          pet.setMarkerFrames(3, 3);
        }

        break;
      case 9:
        // Lets computeScore arm bonusTimer again on the next activation.
        triggered = false;
        break;
      }
    super.deactivate();
  }

  public final void update(int elapsed)
  {
    // Each counter stops at 0 instead of going negative, which the <= 0 checks elsewhere rely on.
    if (cooldown > 0)
    {
      cooldown -= elapsed;
      if (cooldown <= 0) cooldown = 0;
    }

    if (delay > 0)
    {
      delay -= elapsed;
      if (delay < 0) delay = 0;
    }

    if (bonusTimer > 0)
    {
      bonusTimer -= elapsed;
      if (bonusTimer < 0) bonusTimer = 0;
    }

    super.update(elapsed);
  }

  public final void onMoved(int[] tileRect)
  {
    PetsApp app = (PetsApp)GameApp.instance;
    GameScene gameScene = (GameScene)viewport;
    PetController pet = gameScene.petController;

    int deltaX = 0; int deltaY = 0;
    int impactSpeed = -velocity[2];
    // Only the transformed x extents are filled. The y slots stay 0 because onMoved resolves the
    // horizontal axis alone.
    int[] rect = { gameScene.transformPoint(worldLeft, worldTop)[0], 0, gameScene.transformPoint(worldRight, worldBottom)[0], 0 };

    if (((rect[0] <= tileRect[0]) && (rect[2] < tileRect[2])) || ((rect[0] > tileRect[0]) && (rect[2] >= tileRect[2])))
    {
      velocity[0] = (-velocity[0]);
      acceleration[0] = (-acceleration[0]);

      if (rect[0] <= tileRect[0])
      {
        deltaX = tileRect[0] - rect[0];
        deltaX++;
      }
      else
      {
        deltaX = tileRect[2] - rect[2];
        deltaX--;
      }

      if (impactSpeed >= 12288) app.playRandomSound(12);
    }

    velocity[0] -= (velocity[0] >> 2);
    velocity[1] -= (velocity[1] >> 2);

    // The correction is computed in transformed space and mapped back to world units before it is
    // applied.
    setPosition(worldX + gameScene.inverseTransformPoint(deltaX, 0)[0], worldY, posZ);

    if ((pet != null) &&
        (posZ < 0) &&
        (pet.heldActor == null))
    {
      // Keeps half the impact, so 16384 bounces with 8192.
      impactSpeed -= (impactSpeed >> 1);

      // Kind 3 keeps its motion here and is stopped below only if it does not bounce.
      if (kind != 3) resetMotion();

      if (value < 409600)
      {
        value = 409600;
        if (pet.currentActivity != 8) pet.switchTarget(0, 0, this);
        Actor playerSpot;
        if ((playerSpot = gameScene.findPetOfType(2)) != null) playerSpot.value = 409600;
      }

      if ((impactSpeed > 4096) &&
          (kind != 0))
      {
        velocity[2] = impactSpeed;
        if (impactSpeed >= 12288) app.playRandomSound(12);
      }
      else
      {
        velocity[2] = 0;
        acceleration[2] = 0;
        resetMotion();
      }

      setPosZ(0);
    }
  }

  /**
   * Tests the horizontal edges in transformed space, and kinds 0 and 3 also hit while posZ is
   * below 0.
   */
  public final boolean checkTile(int[] tileRect)
  {
    boolean result = false;
    GameScene gameScene = (GameScene)viewport;
    int[] rect = new int[4];

    rect[0] = gameScene.transformPoint(worldLeft, worldTop)[0];
    rect[2] = gameScene.transformPoint(worldRight, worldBottom)[0];

    if (!passesThrough)
      switch (kind) {
      case 0:
      case 3:
        if (((rect[0] <= tileRect[0]) && (rect[2] < tileRect[2])) || ((rect[0] > tileRect[0]) && (rect[2] >= tileRect[2])))
        {
          result = true;
          break;
        }if (posZ < 0)
        {
          result = true;
        }

        break;
      default:
        if (((rect[0] <= tileRect[0]) && (rect[2] < tileRect[2])) || ((rect[0] > tileRect[0]) && (rect[2] >= tileRect[2])))
        {
          result = true;
        }
      }

    return result;
  }

  public final boolean load(int id)
  {
    boolean result;
    // Resets to sequence 0 only after a successful load.
    if (result = super.load(id)) setSequence(0, 0, false);
    return result;
  }
}
