public class Enemy extends Sprite
{
    int range;
    int level;
    int animFrame=0;
    int[] frameSequence;
    GameScreen2 world;
    int frameDelay=3;
    int frameCounter=frameDelay;
    boolean active=true;
    boolean facingLeft=false;
    boolean attacking;
    int[] target=null;
    boolean waiting=false;

    /**
     * s and m are the starting x and y; n is the level that scales every stat in resetTimers.
     */
    public Enemy(GameScreen2 world, int s, int m, int frame, int state, int n, int type, int team, int dir, int kind, int range)
    {
        super(world, s, m, frame);

        this.world=world;
        this.state=state;
        this.posX=s;
        this.posY=m;

        this.state=state;
        this.team=team;
        this.dir=dir;
        this.type=type;
        this.kind=kind;
        this.range=range;

        this.level=n;
        this.resetTimers();
    }

    /**
     * Stats scale linearly with level: level 3 gives 600 max health, 15 attack and 15 reward, and
     * health is refilled.
     */
    void resetTimers()
    {
        this.maxHealth=this.level*200;
        this.attack=this.level*5;
        this.reward=this.level*5;
        this.health=this.maxHealth;
    }

    void update()
    {

        // The reward is granted once, on the last frame of animation 4 while health is at or below
        // 0; state 9 and position -1 then mark the enemy dead.
        if (this.health <= 0)
            if (this.animKind == 4)
                if (this.frameIndex == this.world.unitSprite(this).animations[this.animKind].length - 1)
                {
                    this.state = 9;
                    PlayerStats.gold = (PlayerStats.gold + this.reward);
                    this.world.goalCount++;
                    this.world.totalSpawns--;
                    this.lastState = -1;
                    this.posX = (this.targetX = this.posY = this.targetY = -1);
                }
        // When the whole wave is dead, each dead enemy respawns at a random spawn point; once
        // spareA reaches spawnCount the wave counters reset and mapStage drops.
        if ((this.world.totalSpawns == 0) && (this.state == 9))
        {
            this.world.spareA++;
            this.health = this.maxHealth;
            int n = this.world.monsterSpawns.size();
            // Picks an index from 0 to n-1, assuming GameMath.random(k) is inclusive of k; the
            // loop below then copies that spawn point.
            int n2 = GameMath.random(n - 1);
            int n3 = 0;
            int n4 = 0;
            for (int a = 0; a < n; a++)
                if (n2 == a)
                {
                    n3 = ((SpawnPoint)this.world.monsterSpawns.elementAt(a)).x;
                    n4 = ((SpawnPoint)this.world.monsterSpawns.elementAt(a)).y;
                }
            if ((this.kind != 0) && (this.kind != -1) && (this.kind != 99))
            {
                if (this.world.sceneId >= 100)
                {
                    this.level++;
                    this.resetTimers();
                }
                // Snaps the spawn to a multiple of 4, e.g. 37 becomes 36, so the 2-pixel steps in
                // the move methods land on even coordinates.
                this.posX = (n3 / 4 * 4);
                this.posY = (n4 / 4 * 4);
                this.targetX = (this.posX);
                this.targetY = (this.posY);
                this.state = 22;
            }
            this.updateFrame(5);
            if (this.world.spareA == this.world.spawnCount)
            {
                this.world.spareA = 0;
                this.world.totalSpawns = this.world.spawnCount;
                this.world.mapStage--;
                if (this.world.mapStage == 0)
                    this.world.showEffects = true;
            }
        }
        this.ticksLeft--;
        if (this.ticksLeft == 0)
        {
           
            this.frameIndex++;
            this.ticksLeft = this.frameDelay;
            // Only kind -1 drops loot, and only once its death animation ends: about one in five
            // gives item 3, otherwise a further chance gives item 4.
            if ((this.frameIndex == this.world.unitSprite(this).animations[this.animKind].length) && (this.kind == -1))
            {
                this.frameIndex = this.world.unitSprite(this).animations[this.animKind].length;
                if (this.state == 9)
                {
                    this.active = false;
                    if (GameMath.random(4) == 0)
                    {
                        Item item = new Item(3, 21);
                        item.x = this.posX - 10;
                        item.y = this.posY;
                        this.world.projectiles.addElement(item);
                    }
                    else
                        if (GameMath.random(1) == 1)
                        {
                            Item item = new Item(4, 22);
                            item.x = this.posX - 10;
                            item.y = this.posY;
                            this.world.projectiles.addElement(item);
                        }
                    return;
                }
            }
            if ((this.frameIndex == this.world.unitSprite(this).animations[this.animKind].length) && (this.state != 9))
            {
                this.frameIndex = this.world.unitSprite(this).animations[this.animKind].length;
                // Any other finished animation loops back to frame 0 and returns to idle state 0.
                this.frameIndex = 0;
                this.setState(0);
                this.lastState = -1;
            }
            if ((this.queuedBack != -1) && (this.visible))
            {
                this.frameIndex = 6 - this.queuedBack;
                this.queuedBack = -1;
            }
            if ((this.queuedFrame != -1) && (this.visible))
            {
                this.frameIndex = this.queuedFrame;
                this.queuedFrame = -1;
            }
        }
        if (this.lastFrame != -1)
            this.advanceAnimation();
        this.updateState();
    }

    boolean isTargetVisible(int n)
    {
        if (this.inRange(n))
            return true;
       
        return false;
    }

    boolean inRange(int n)
    {
        boolean b = false;
        if (GameMath.withinRange(this.posX, this.posY, this.world.hero.posX, this.world.hero.posY, n))
            b = true;
        
        return b;
    }

    /**
     * Returns 3 for right, 2 for left, 1 for down or 0 for up, following the larger axis distance;
     * ties choose the vertical direction.
     */
    int chooseDirection(int s, int m)
    {
        int n = 0;
        int n2 = 0;
        int n3;
        if (((m - this.posY) > 0))
            n3 = 1;
        else
            n3 = 0;
        if (((s - this.posX) > 0))
        {
            n = 3;
            this.facingRight = true;
        }
        else
        {
            n = 2;
            this.facingRight = false;
        }
        if (Math.abs((s - this.posX)) > Math.abs((m - this.posY)))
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

    boolean atPathEnd()
    {
        if (this.frameIndex >= this.world.unitSprite(this).frameCount(this.animKind) - 1)
            return true;
       
        return false;
    }

    void updateState()
    {
        // Kinds 0 and -1 never run the state machine.
        if ((this.kind == 0) || (this.kind == -1))
            return;
        if ((this.atPathEnd()) && (this.state != 9) && (this.animKind != 4))
        {
            this.facingRight = true;
            if (((this.world.hero.posX - this.posX) < 0))
                this.facingRight = false;
        }
        
        switch (this.state)
        {
            default:
                break;
            case 0:
                if (this.atPathEnd())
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
            case 9:
                if (this.kind != 99)
                    this.animKind = 1;
                else
                    this.active = false;
                break;
            case 20:
                if (this.atPathEnd())
                {

                    this.facingLeft = (!this.facingLeft);
                    this.state = 24;
                    this.target = this.findFreeNearPlayer();
                    if ((!this.isTargetVisible(this.range)) || (this.world.hero.state == 9))
                        this.state = 0;
                }
                break;
            case 21:
                // The attacker is launched on the last tick of a specific frame so it fires once
                // per animation: frame 8 of animation 2 or frame 13 of animation 6.
                if ((this.frameIndex == 8) && (this.animKind == 2) && (this.ticksLeft == 1))
                    this.world.effects.addElement(new SlidingAttacker(this.world, this.posX, this.posY, this.side, this.facingRight, 0));
                if ((this.frameIndex == 13) && (this.animKind == 6) && (this.ticksLeft == 1))
                    this.world.effects.addElement(new SlidingAttacker(this.world, this.posX, this.posY, this.side, this.facingRight, 2));
                if (this.atPathEnd())
                {
                    this.state = 24;
                    this.target = this.findFreeNearPlayer();
                    if (!this.isTargetVisible(this.range))
                        this.state = 0;
                }
                break;
            case 22:
                // The approach point is offset from the hero by range-10 on the side given by
                // facingLeft; if another hostile type-10 unit is there, the enemy flips sides and
                // seeks a free spot.
                if (!this.isFree(this.world.hero.posX + ((this.facingLeft) ? (this.range - 10) : (10 - this.range)), this.world.hero.posY, true))
                {
                    this.state = 24;
                    this.target = this.findFreeNearPlayer();
                    this.facingLeft = (!this.facingLeft);
                }
                else
                    if (this.moveToward(this.world.hero.posX + ((this.facingLeft) ? (this.range - 10) : (10 - this.range)), this.world.hero.posY))
                    {
                        if (this.isTargetVisible(this.range))
                        {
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
            case 23:
                if ((this.atPathEnd()) && (!this.waiting) && (3 == GameMath.random(3)))
                {
                    this.dir = GameMath.random(3);
                    this.updateFrame(0);
                    this.waiting = true;
                }
                if ((3 == GameMath.random(5)) && (this.waiting))
                {
                    this.updateFrame(1);
                    this.waiting = false;
                }
                else
                    if ((this.animKind == 0) && (!this.waiting))
                    {
                        this.updateFrame(1);
                    }
                if (this.animKind == 1)
                    switch (this.dir)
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
                if ((this.isTargetVisible(this.range * 2)) && (this.world.hero.health > 0))
                    this.state = 22;
                break;
            case 24:
                if (this.moveToward(this.target[0], this.target[1]))
                    this.state = 0;
                break;
        }
    }

    /**
     * Searches rings around the hero, widening by 10 each pass from 12. Some checks test one point
     * but return another, so the result is not always the point found free. The loop only ends
     * when a point is free.
     */
    public int[] findFreeNearPlayer()
    {
        int n = 12;
        int[] array = new int[2];
        while (true)
        {
            if (this.isFree(this.world.hero.posX, this.world.hero.posY - n, false))
            {
                array[0] = this.world.hero.posX;
                array[1] = this.world.hero.posY - n;
                return array;
            }
            if (this.isFree(this.world.hero.posX, this.world.hero.posY + n, false))
            {
                array[0] = this.world.hero.posX;
                array[1] = this.world.hero.posY + n;
                return array;
            }
            if (this.isFree(this.world.hero.posX - n, this.world.hero.posY + n, false))
            {
                array[0] = this.world.hero.posX - n;
                array[1] = this.world.hero.posY;
                return array;
            }
            if (this.isFree(this.world.hero.posX - n, this.world.hero.posY - n, false))
            {
                array[0] = this.world.hero.posX - n;
                array[1] = this.world.hero.posY;
                return array;
            }
            if (this.isFree(this.world.hero.posX + n, this.world.hero.posY, false))
            {
                array[0] = this.world.hero.posX + n;
                array[1] = this.world.hero.posY;
                return array;
            }
            if (this.isFree(this.world.hero.posX - n, this.world.hero.posY, false))
            {
                array[0] = this.world.hero.posX - n;
                array[1] = this.world.hero.posY;
                return array;
            }
            if (this.isFree(this.world.hero.posX + n, this.world.hero.posY + n, false))
            {
                array[0] = this.world.hero.posX - n;
                array[1] = this.world.hero.posY;
                return array;
            }
            if (this.isFree(this.world.hero.posX + n, this.world.hero.posY - n, false))
            {
                break;
            }
            n += 10;
        }
        array[0] = this.world.hero.posX - n;
        array[1] = this.world.hero.posY;
        return array;
    }

    /**
     * With b set only type-10 units of another side block; otherwise any unit within 20 pixels on
     * both axes blocks, including this enemy if it is in activeUnits.
     */
    public boolean isFree(int n, int n2, boolean b)
    {
        for (int a = 0; a < this.world.activeUnits.size(); a++)
        {
            Sprite sprite = (Sprite)this.world.activeUnits.elementAt(a);
            if (((!b) || ((sprite.type == 10) && (!(sprite.side == this.side)))) && (Math.abs(sprite.posX- n) <= 20) && (Math.abs(sprite.posY - n2) <= 20))
                return false;
        }
        return true;
    }

    /**
     * Arrives within 4 pixels on each axis; while still moving it always returns false.
     */
    public boolean moveToward(int n, int n2)
    {
        boolean b = false;
        if ((Math.abs(this.posX - n) <= 4) && (Math.abs(this.posY - n2) <= 4))
            return true;
        if (this.animKind!=1)
                this.updateFrame(1);
        if (((this.posX - n) > 0))
            this.moveLeft();
        else
        {
            if (((this.posX - n) < 0))
                this.moveRight();
        }
        if (((this.posY - n2) > 0))
            this.moveUp();
        else
        {
            if (((this.posY - n2) < 0))
                this.moveDown();
        }
        
        return b;
    }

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
        this.posY = this.posY - 2;
        if (((this.posY >= 0) && (this.world.probeMove(this.dir, 2, this.posX, this.posY, this) != 1)))
            return;
        this.posY = this.posY + 2;
        this.state = 0;
    }

    void moveDown()
    {
        this.posY = this.posY + 2;
        if (((this.posY <= this.world.tileMap.rows * TileSize.height) && (this.world.probeMove(this.dir, 2, this.posX, this.posY, this) != 1)))
            return;
        this.posY = this.posY - 2;
        this.state = 0;
    }

    void moveLeft()
    {
        this.posX= this.posX - 2;
        if (((this.posX >= 0) && (this.world.probeMove(this.dir, 2, this.posX, this.posY, this) != 1)))
            return;
        this.posX = this.posX + 2;
        this.state = 0;
    }

    void moveRight()
    {
        this.posX = this.posX + 2;
        if (((this.posX <= this.world.tileMap.columns * TileSize.width) && (this.world.probeMove(this.dir, 2, this.posX, this.posY, this) != 1)))
            return;
        this.posX = this.posX - 2;
        this.state = 0;
    }

}
