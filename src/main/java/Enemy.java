/**
 * Runs one computer-controlled unit. Each tick, update finishes a death, pays the reward, respawns
 * the unit when its wave is cleared, advances the body and effect animations and places item
 * drops, then hands over to updateState. updateState is a state machine: 0 idles, 23 wanders, 22
 * chases the hero, 20 and 21 attack, 24 walks to a free spot near the hero and 9 is dead. All
 * movement goes through moveToward and the four move methods, which step 2 pixels and undo the
 * step when it leaves the map or probeMove reports 1. The world counters totalSpawns, respawned,
 * spawnCount and wavesLeft are shared by every enemy and tie them into waves. All stats derive
 * from level, so applyLevelStats must run after any change to level.
 */
public class Enemy extends Sprite
{
    /**
     * Sight and standoff distance: the hero is noticed within range*2 and attacked within range,
     * state 22 stands range-10 pixels to the side, and a range above 50 selects the ranged attack
     * state 21.
     */
    int range;
    int level;
    /**
     * Current frame of the effect animation named by lastFrame; advanceAnimation moves it forward.
     */
    int animFrame=0;
    int[] frameSequence;
    /**
     * Ticks per frame for both the body and the effect animation; with 3, a frame advances on
     * every third update.
     */
    int frameDelay=3;
    int frameCounter=frameDelay;
    /**
     * Countdown to the next body frame; state 21 fires only when this is 1, the last tick before
     * the frame changes.
     */
    int ticksLeft=frameDelay;
    boolean alive=true;
    /**
     * Chooses which side of the hero state 22 approaches; it is swapped after each melee swing and
     * whenever the approach spot is taken.
     */
    boolean facingLeft=false;
    /**
     * [x, y] walked to in state 24; every switch to 24 in updateState assigns it first.
     */
    int[] target=null;
    /**
     * True while a wandering unit (state 23) stands still with action 0 before it walks again.
     */
    boolean waiting=false;
    int spawnFlag;
    int targetX;
    int targetY;

    /**
     * s and m are the starting x and y; n is the level that scales every stat in applyLevelStats.
     */
    public Enemy(GameScreen2 world, int s, int m, int frame, int state, int n, int type, int team, int dir, int kind, int range)
    {
        super(world, s, m, frame);

        this.world=world;
        this.state=state;

        this.state=state;
        this.side=team;
        this.direction=dir;
        this.type=type;
        this.faction=kind;
        this.range=range;

        this.level=n;
        // Must come after level is set, because every stat is computed from it.
        this.applyLevelStats();
    }

    void applyLevelStats()
    {
        // Example: level 3 gives maxHp 600, attack 15 and reward 15; hp is refilled to the
        // maximum, so calling this also fully heals.
        this.maxHp=this.level*200;
        this.attack=this.level*5;
        this.reward=this.level*5;
        this.hp=this.maxHp;
    }

    void update()
    {

        // Death completes only after hp is gone, the death action 4 is playing and its last frame
        // is shown; the state != 9 test keeps the reward, goalCount and totalSpawns from changing
        // twice for one death.
        if ((this.hp <= 0) && (this.state != 9))
            if (this.action == 4)
                if (this.frame == this.world.unitSprite(this).frames[this.action].length - 1)
                {
                    this.state = 9;
                    Hero.exp = (Hero.exp + this.reward);
                    this.world.goalCount++;
                    this.world.totalSpawns--;
                    this.lastState = -1;
                    // The chained assignment sets x, y, targetX and targetY all to -1, which parks
                    // the body off the map until it respawns.
                    this.x = (this.targetX = this.y = this.targetY = -1);
                }
        // When the whole wave is dead, each dead enemy respawns at a random spawn point; once
        // respawned reaches spawnCount the wave counters reset and wavesLeft drops. A broken jar
        // (faction -1) is not part of the wave.
        if ((this.world.totalSpawns == 0) && (this.state == 9) && (this.faction != -1))
        {
            this.world.respawned++;
            this.hp = this.maxHp;
            // Picks a spawn point by index; if the drawn index matches no element, n3 and n4 stay
            // 0.
            int n = this.world.monsterSpawns.size();
            int n2 = GameMath.random(n - 1);
            int n3 = 0;
            int n4 = 0;
            for (int a = 0; a < n; a++)
                if (n2 == a)
                {
                    n3 = ((SpawnPoint)this.world.monsterSpawns.elementAt(a)).x;
                    n4 = ((SpawnPoint)this.world.monsterSpawns.elementAt(a)).y;
                }
            // Only factions other than 0, -1 and 99 are moved back onto the map and sent to chase
            // state 22; the others still count toward respawned.
            if ((this.faction != 0) && (this.faction != -1) && (this.faction != 99))
            {
                // In scenes with sceneId of 100 or more each respawn is one level stronger, e.g.
                // level 2 to 3 raises maxHp from 400 to 600.
                if (this.world.sceneId >= 100)
                {
                    this.level++;
                    this.applyLevelStats();
                }
                // Integer division aligns the spawn to a multiple of 4, e.g. 203 becomes 200.
                this.x = (n3 / 4 * 4);
                this.y = (n4 / 4 * 4);
                this.targetX = (this.x);
                this.targetY = (this.y);
                this.state = 22;
            }
            this.updateFrame(5);
            // Example with spawnCount 4: the fourth dead enemy to respawn brings respawned to 4,
            // so the counters reset, totalSpawns is refilled (which stops further respawns) and
            // one wave is used up.
            if (this.world.respawned == this.world.spawnCount)
            {
                this.world.respawned = 0;
                this.world.totalSpawns = this.world.spawnCount;
                this.world.wavesLeft--;
                if (this.world.wavesLeft == 0)
                    this.world.zonesOpen = true;
            }
        }
        // Body animation: frame advances once every frameDelay ticks.
        this.ticksLeft--;
        if (this.ticksLeft == 0)
        {
           
            this.frame++;
            this.ticksLeft = this.frameDelay;
            // Faction -1 units play their animation once; at its end a dead one stops being alive,
            // may leave one item 10 pixels to its left, and returns before updateState runs.
            if ((this.frame == this.world.unitSprite(this).frames[this.action].length) && (this.faction == -1))
            {
                this.frame = this.world.unitSprite(this).frames[this.action].length;
                if (this.state == 9)
                {
                    this.alive = false;
                    if (GameMath.random(4) == 0)
                    {
                        ItemRef item = new ItemRef(3, 21);
                        item.x = this.x - 10;
                        item.y = this.y;
                        this.world.drops.addElement(item);
                    }
                    else
                        if (GameMath.random(1) == 1)
                        {
                            ItemRef item = new ItemRef(4, 22);
                            item.x = this.x - 10;
                            item.y = this.y;
                            this.world.drops.addElement(item);
                        }
                    return;
                }
            }
            // Any unit that is not dead wraps to frame 0 after its last frame and goes back to
            // idle state 0.
            if ((this.frame == this.world.unitSprite(this).frames[this.action].length) && (this.state != 9))
            {
                this.frame = this.world.unitSprite(this).frames[this.action].length;
                this.frame = 0;
                this.setState(0);
                this.lastState = -1;
            }
            // Queued frames are applied only while visible; queuedBack 2 gives frame 4, and
            // queuedFrame is applied after it, so it wins when both are set.
            if ((this.queuedBack != -1) && (this.visible))
            {
                this.frame = 6 - this.queuedBack;
                this.queuedBack = -1;
            }
            if ((this.queuedFrame != -1) && (this.visible))
            {
                this.frame = this.queuedFrame;
                this.queuedFrame = -1;
            }
        }
        // The effect animation runs only while lastFrame is not -1; advanceAnimation clears it
        // when the effect ends.
        if (this.lastFrame != -1)
            this.advanceAnimation();
        this.updateState();
    }

    /**
     * Visibility is distance alone: it just delegates to inRange, with no line-of-sight test.
     */
    boolean isTargetVisible(int n)
    {
        if (this.inRange(n))
            return true;
       
        return false;
    }

    boolean inRange(int n)
    {
        boolean b = false;
        // True when GameMath.withinRange reports the hero within n of this unit's position.
        if (GameMath.withinRange(this.x, this.y, this.world.hero.x, this.world.hero.y, n))
            b = true;
        
        return b;
    }

    /**
     * Returns the move code used by the state 23 switch: 3 right, 2 left, 1 down, 0 up; flipped is
     * set from the horizontal side even when a vertical code is returned.
     */
    int chooseDirection(int s, int m)
    {
        int n = 0;
        int n2 = 0;
        int n3;
        if (((m - this.y) > 0))
            n3 = 1;
        else
            n3 = 0;
        if (((s - this.x) > 0))
        {
            n = 3;
            this.flipped = true;
        }
        else
        {
            n = 2;
            this.flipped = false;
        }
        // Horizontal wins only when |dx| > |dy|; ties go vertical. Example: from (100,100) toward
        // (130,110), dx 30 beats dy 10, so it returns 3.
        if (Math.abs((s - this.x)) > Math.abs((m - this.y)))
        {
            n2 = n;
            return n2;

        }
        else
        {
            n2 = n3;
        }
        return n2;
    }

    /**
     * Uses >= so a frame index past the end also counts as last.
     */
    boolean atLastFrame()
    {
        if (this.frame >= this.world.unitSprite(this).frameCount(this.action) - 1)
            return true;
       
        return false;
    }

    void updateState()
    {
        // Factions 0 and -1 have no AI; they only animate.
        if ((this.faction == 0) || (this.faction == -1))
            return;
        // At the end of an animation a living unit not in death action 4 turns to face the hero:
        // flipped is true when the hero is at or to the right of it.
        if ((this.atLastFrame()) && (this.state != 9) && (this.action != 4))
        {
            this.flipped = true;
            if (((this.world.hero.x - this.x) < 0))
                this.flipped = false;
        }
        
        switch (this.state)
        {
            default:
                break;
            // Idle: at the end of the idle animation it chases if the hero is within range*2 and
            // wanders otherwise; a random roll may then keep it idle.
            case 0:
                if (this.atLastFrame())
                {
                    if (!this.isTargetVisible(this.range * 2))
                        this.state = 23;
                    else
                        this.state = 22;

                    if (3 == GameMath.random(5))
                    {
                        this.state = 0;
                    }
                }
                break;
            // Faction 99 units vanish at once when dead; others stay with action 1.
            case 9:
                if (this.faction != 99)
                    this.action = 1;
                else
                    this.alive = false;
                break;
            // Melee end: swap sides and walk to a free spot near the hero, unless the hero has
            // moved out of range or is in state 9, in which case go idle.
            case 20:
                if (this.atLastFrame())
                {

                    this.facingLeft = (!this.facingLeft);
                    this.state = 24;
                    this.target = this.findFreeNearPlayer();
                    if ((!this.isTargetVisible(this.range)) || (this.world.hero.state == 9))
                        this.state = 0;
                }
                break;
            case 21:
                // Projectiles spawn at frame 8 of action 2 or frame 13 of action 6; the ticksLeft
                // == 1 test fires once per shot, since each frame lasts frameDelay ticks.
                if ((this.frame == 8) && (this.action == 2) && (this.ticksLeft == 1))
                    this.world.projectiles.addElement(new Projectile(this.world, this.x, this.y, this.side, this.flipped, 0));
                if ((this.frame == 13) && (this.action == 6) && (this.ticksLeft == 1))
                    this.world.projectiles.addElement(new Projectile(this.world, this.x, this.y, this.side, this.flipped, 2));
                if (this.atLastFrame())
                {
                    this.state = 24;
                    this.target = this.findFreeNearPlayer();
                    if (!this.isTargetVisible(this.range))
                        this.state = 0;
                }
                break;
            // Chase: the aim point is the hero's y and hero.x plus range-10 when facingLeft,
            // otherwise minus it; with range 30 that is hero.x+20 or hero.x-20.
            case 22:
                // isFree with true only counts type-10 units from another side; if one holds the
                // aim point, the unit repositions through state 24 and switches sides.
                if (!this.isFree(this.world.hero.x + ((this.facingLeft) ? (this.range - 10) : (10 - this.range)), this.world.hero.y, true))
                {
                    this.state = 24;
                    this.target = this.findFreeNearPlayer();
                    this.facingLeft = (!this.facingLeft);
                }
                else
                    if (this.moveToward(this.world.hero.x + ((this.facingLeft) ? (this.range - 10) : (10 - this.range)), this.world.hero.y))
                    {
                        // On arrival, an attack starts only if the hero is within range: state 21
                        // for range above 50, else 20, and the attack action is picked at random
                        // between 2 and 6.
                        if (this.isTargetVisible(this.range))
                        {
                            // Arms this swing: its attack box may now hurt the hero once.
                            this.hitFlag = 1;
                            this.state = 20;
                            if (this.range > 50)
                            {
                                this.state = 21;
                            }
                            if (1 == GameMath.random(2))
                            {
                                this.updateFrame(2);
                            }
                            else
                            {
                                this.updateFrame(6);
                            }
                        }
                    }
                break;
            // Wander: at the end of an animation a random roll may stop the unit (action 0, random
            // direction); while it waits another roll resumes walking with action 1.
            case 23:
                if ((this.atLastFrame()) && (!this.waiting) && (3 == GameMath.random(3)))
                {
                    this.direction = GameMath.random(3);
                    this.updateFrame(0);
                    this.waiting = true;
                }
                if ((3 == GameMath.random(5)) && (this.waiting))
                {
                    this.updateFrame(1);
                    this.waiting = false;
                }
                else
                    if ((this.action == 0) && (!this.waiting))
                    {
                        this.updateFrame(1);
                    }
                // Direction codes 0 to 3 map to up, down, left and right; a blocked step sets
                // state 0 inside the move method.
                if (this.action == 1)
                    switch (this.direction)
                    {
                        case 0:
                            this.moveUp();
                            break;
                        case 1:
                            this.moveDown();
                            break;
                        case 2:
                            this.moveLeft();
                            break;
                        case 3:
                            this.moveRight();
                            break;
                    }
                // Seeing a living hero within range*2 overrides any wander result, including a
                // blocked step.
                if ((this.isTargetVisible(this.range * 2)) && (this.world.hero.hp > 0))
                    this.state = 22;
                break;
            // target must already be set; arrival within 4 pixels returns to idle.
            case 24:
                if (this.moveToward(this.target[0], this.target[1]))
                    this.state = 0;
                break;
        }
    }

    /**
     * Searches outward from the hero for a spot with no unit within 20 pixels, testing probes in a
     * fixed order and returning the first that passes.
     */
    public int[] findFreeNearPlayer()
    {
        // The search distance starts at 12 and grows by 10 each full pass (12, 22, 32...); the
        // loop ends only when a probe passes.
        int n = 12;
        int[] array = new int[2];
        while (true)
        {
            if (this.isFree(this.world.hero.x, this.world.hero.y - n, false))
            {
                array[0] = this.world.hero.x;
                array[1] = this.world.hero.y - n;
                return array;
            }
            if (this.isFree(this.world.hero.x, this.world.hero.y + n, false))
            {
                array[0] = this.world.hero.x;
                array[1] = this.world.hero.y + n;
                return array;
            }
            if (this.isFree(this.world.hero.x - n, this.world.hero.y + n, false))
            {
                array[0] = this.world.hero.x - n;
                array[1] = this.world.hero.y;
                return array;
            }
            if (this.isFree(this.world.hero.x - n, this.world.hero.y - n, false))
            {
                array[0] = this.world.hero.x - n;
                array[1] = this.world.hero.y;
                return array;
            }
            if (this.isFree(this.world.hero.x + n, this.world.hero.y, false))
            {
                array[0] = this.world.hero.x + n;
                array[1] = this.world.hero.y;
                return array;
            }
            if (this.isFree(this.world.hero.x - n, this.world.hero.y, false))
            {
                array[0] = this.world.hero.x - n;
                array[1] = this.world.hero.y;
                return array;
            }
            if (this.isFree(this.world.hero.x + n, this.world.hero.y + n, false))
            {
                array[0] = this.world.hero.x - n;
                array[1] = this.world.hero.y;
                return array;
            }
            if (this.isFree(this.world.hero.x + n, this.world.hero.y - n, false))
            {
                break;
            }
            n += 10;
        }
        array[0] = this.world.hero.x - n;
        array[1] = this.world.hero.y;
        return array;
    }

    /**
     * With b false any unit in activeUnits blocks; with b true only type-10 units on another side
     * do. Example: a unit at (100,100) blocks (115,85), since both gaps are at most 20, but not
     * (121,100).
     */
    public boolean isFree(int n, int n2, boolean b)
    {
        for (int a = 0; a < this.world.activeUnits.size(); a++)
        {
            Sprite sprite = (Sprite)this.world.activeUnits.elementAt(a);
            if (((!b) || ((sprite.type == 10) && (!(sprite.side == this.side)))) && (Math.abs(sprite.x- n) <= 20) && (Math.abs(sprite.y - n2) <= 20))
                return false;
        }
        return true;
    }

    /**
     * Returns true only when already within 4 pixels on both axes; otherwise it switches to
     * walking action 1 if needed and steps up to 2 pixels on each axis, returning false.
     */
    public boolean moveToward(int n, int n2)
    {
        boolean b = false;
        // Example: from (100,100) toward (95,103) it steps to (98,102); on the next call the gaps
        // are 3 and 1, so it reports arrival.
        if ((Math.abs(this.x - n) <= 4) && (Math.abs(this.y - n2) <= 4))
            return true;
        if (this.action!=1)
                this.updateFrame(1);
        if (((this.x - n) > 0))
            this.moveLeft();
        else
        {
            if (((this.x - n) < 0))
                this.moveRight();
        }
        if (((this.y - n2) > 0))
            this.moveUp();
        else
        {
            if (((this.y - n2) < 0))
                this.moveDown();
        }
        
        return b;
    }

    /**
     * Counts down frameCounter; every frameDelay ticks it advances animFrame, and past the
     * effect's last frame it resets to 0 and clears lastFrame, which ends the calls from update.
     */
    void advanceAnimation()
    {
        this.frameCounter--;
        if (this.frameCounter == 0)
        {
            this.animFrame++;
            this.frameCounter = this.frameDelay;
            if (this.animFrame >= this.world.effectSprite.frameCount(this.lastFrame))
            {
                this.animFrame = 0;
                this.lastFrame = -1;
            }
        }
    }


    // Each move is undone and the enemy goes idle when it leaves the map or is blocked
    void moveUp()
    {
        // Each move goes 2 pixels; probeMove gets the same direction code as the wander switch,
        // and a result of 1 means blocked.
        this.y = this.y - 2;
        if (((this.y >= 0) && (this.world.probeMove(0, 2, this.x, this.y, this) != 1)))
            return;
        this.y = this.y + 2;
        this.state = 0;
    }

    void moveDown()
    {
        this.y = this.y + 2;
        // The far edges allow exactly rows*tileHeight and cols*tileWidth, while the near edges
        // stop at 0.
        if (((this.y <= this.world.tileMap.rows * TileMap.tileHeight) && (this.world.probeMove(1, 2, this.x, this.y, this) != 1)))
            return;
        this.y = this.y - 2;
        this.state = 0;
    }

    void moveLeft()
    {
        this.x= this.x - 2;
        if (((this.x >= 0) && (this.world.probeMove(2, 2, this.x, this.y, this) != 1)))
            return;
        this.x = this.x + 2;
        this.state = 0;
    }

    void moveRight()
    {
        this.x = this.x + 2;
        if (((this.x <= this.world.tileMap.cols * TileMap.tileWidth) && (this.world.probeMove(3, 2, this.x, this.y, this) != 1)))
            return;
        this.x = this.x - 2;
        this.state = 0;
    }

}
