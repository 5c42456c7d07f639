/*
 * Resolves melee contact between the hero and type-10 units each tick, and draws the hit boxes as
 * a debug overlay. update runs processAttacks, which first calls refreshHitboxes to turn the
 * hero's frame-relative attack and body boxes into world coordinates in the own* fields. It then
 * walks game.activeUnits, fills the target* fields the same way for each type-10 unit, and tests
 * the hero's attack box against the unit's body box and the unit's attack box against the hero's
 * body box. A landed hit sorts the hero's move into a STATE_ reaction code stored on the unit, and
 * that code drives the unit's knock-back state, animation and shove. drawHitboxes writes into the
 * same box fields, and several outcomes return early, ending the pass for every unit after the
 * current one.
 */
import javax.microedition.lcdui.Graphics;

public class HitboxController
{
    /**
     * Reaction codes that processAttacks writes to a unit's lastState. They choose the unit's
     * lastFrame and which knock-back branch runs. In this class they are read only by the two
     * switches on target.lastState.
     */
    public static final int STATE_STAND         = 30;
    public static final int STATE_CROUCH        = 31;
    public static final int STATE_GUARD         = 32;

    public static final int STATE_HIGH_ATTACK	= 33;
    public static final int STATE_MID_ATTACK 	= 34;
    public static final int STATE_LOW_ATTACK 	= 35;
    public static final int STATE_AIR_ATTACK 	= 36;
    public static final int STATE_JUMP_ATTACK	= 37;
    public static final int STATE_SPECIAL       = 38;
    public static final int STATE_THROW         = 39;
    public static final int STATE_SWEEP         = 40;
    public static final int STATE_UPPER         = 41;
    public static final int STATE_HEAVY         = 42;

    /**
     * Shared game screen: it supplies the hero, activeUnits, the frame-data lookups, probeMove,
     * the target slot and the hitsTaken counter.
     */
    GameScreen2 	     game;

    /**
     * 攻撃中
     */
    boolean	            showCombo = false;
    /**
     * Set back to 0 whenever a hero hit lands on a hostile unit; this class never raises it.
     */
    int	                idleTicks = 0;
    /**
     * Hit counter raised on the first tick of each new contact run and clamped to the hero's
     * maxHp. For example, with maxHp 5 and combo 5, ++combo gives 6, which is over 5, so combo
     * stays 5.
     */
    int                 combo;
    
    /**
     * 攻撃判定
     */
    Rect                attackBox;

    /**
     * 喰らい部分
     */
    Rect                bodyBox;

    /**
     * 攻撃対象の攻撃判定
     */
    Rect                targetAttackBox;

    /**
     * 攻撃対象の喰らい判定
     */
    Rect                targetBodyBox;

    /**
     * 現在のフレームデータ
     */
    FrameData           frameData                    = null;

    /**
     * 攻撃対象のフレームデータ
     */
    FrameData           targetFrameData              = null;



    /**
     * 攻撃対象の攻撃判定X
     */
    int                 targetAttackX;

    /**
     * 攻撃対象の攻撃判定Y
     */
    int                 targetAttackY;

    /**
     * 攻撃対象の攻撃判定Width
     */
    int                 targetAttackWidth;

    /**
     * 攻撃対象の攻撃判定Heigtht
     */
    int                 targetAttackHeight;

    /**
     * 攻撃対象の喰らい判定X
     */
    int                 targetBodyX;

    /**
     * 攻撃対象の喰らい判定Y
     */
    int                 targetBodyY;

    /**
     * 攻撃対象の喰らい判定Width
     */
    int                 targetBodyWidth;

    /**
     * 攻撃対象の喰らい判定Height
     */
    int                 targetBodyHeight;

    /**
     * プレイヤーの攻撃判定X
     */
    int                 ownAttackX;

    /**
     * プレイヤーの攻撃判定Y
     */
    int                 ownAttackY;

    /**
     * プレイヤーの攻撃判定Width
     */
    int                 ownAttackWidth;

    /**
     * プレイヤーの攻撃判定height
     */
    int                 ownAttackHeight;

    /**
     * プレイヤーの喰らい判定X
     */
    int                 ownBodyX;

    /**
     * プレイヤーの喰らい判定Y
     */
    int                 ownBodyY;

    /**
     * プレイヤーの喰らい判定Width
     */
    int                 ownBodyWidth;

    /**
     * プレイヤーの喰らい判定height
     */
    int                 ownBodyHeight;

    int                 pendingDamage           = 0;    
    /**
     * Counts hero hits that dealt damage: one per contact run, taken when the unit's frameIndex
     * becomes 1.
     */
    int	                hitsLanded;
    int                 reserved;

    /**
     * Only stores the game reference; the Rect and FrameData fields stay null until
     * refreshHitboxes, processAttacks or drawHitboxes fills them.
     */
    public HitboxController(GameScreen2 game)
    {
        this.game = game;
    }

    /**
     * Per-tick entry point; all hit detection and its side effects happen in processAttacks.
     */
    void update()
    {
        processAttacks();
    }

    /**
     * Looks up the hero's attack and body boxes for his current action, frame and facing, then
     * adds his position to get world coordinates. For example, a box x of -10 with hero x 100
     * gives ownAttackX 90. Returns the hero type for types 0 to 9 and 0 otherwise, so a result of
     * 0 cannot tell type 0 from an out-of-range type.
     */
    int refreshHitboxes()
    {
        // Heroes outside types 0 to 9 leave the own* fields holding whatever the previous call
        // wrote, and processAttacks then tests with those stale values.
        if (game.hero.type >= 0 && game.hero.type <= 9) {
            frameData    = game.getManSprite(game.hero);
            attackBox    = frameData.getAttackBox(game.hero.action, game.hero.frame, game.hero.flipped);
            bodyBox      = frameData.getBodyBox(game.hero.action, game.hero.frame, game.hero.flipped);
            // Only the origin moves with the sprite; width and height are copied unchanged.
            // processAttacks treats a zero width or height as no box at all and skips the overlap.
            ownAttackX      = attackBox.x + game.hero.x;
            ownAttackY     	= attackBox.y + game.hero.y;
            ownAttackWidth  = attackBox.width;
            ownAttackHeight = attackBox.height;
            ownBodyX        = bodyBox.x + game.hero.x;
            ownBodyY    	= bodyBox.y + game.hero.y;
            ownBodyWidth    = bodyBox.width;
            ownBodyHeight   = bodyBox.height;
            return game.hero.type;
        }
        return 0;
    }

    /**
     * Runs both sides of the fight for each type-10 unit in list order. First the hero's attack is
     * tested against the unit's body, then the unit reacts according to its lastState, then the
     * unit's attack is tested against the hero's body, and finally the hero's own blow-away is
     * applied. The pass stops early when a unit is captured or killed, or when the hero is in
     * state 15 or 8. Units later in activeUnits then wait for the next tick.
     */
    void processAttacks()
    {
        // Must run first, because every overlap test below reads the own* fields.
        refreshHitboxes();

        if (game.activeUnits.size() > 0) {
            for (int i = 0; i < game.activeUnits.size(); i++) {

                // Fetched again on each iteration; it is the same object as game.hero, which the
                // code below also uses directly.
                Hero  hero = game.hero;
                // Only units of type 10 take part; others are left untouched, including their
                // visibility and frame state.
                Sprite  target = (Sprite)game.activeUnits.elementAt(i);
                if( target.type == 10 ) {
                    // Type-10 frame data comes from unitSprite, while the hero's comes from
                    // getManSprite.
                    targetFrameData = game.unitSprite(target);
                    targetAttackBox = targetFrameData.getAttackBox(target.action, target.frame, target.flipped);
                    targetBodyBox = targetFrameData.getBodyBox(target.action, target.frame, target.flipped);
                    // Same translation as refreshHitboxes: the frame-relative box plus the unit's
                    // position, with width and height unchanged.
                    targetAttackX      = targetAttackBox.x + target.x;
                    targetAttackY    = targetAttackBox.y + target.y;
                    targetAttackWidth  = targetAttackBox.width;
                    targetAttackHeight = targetAttackBox.height;
                    targetBodyX        = targetBodyBox.x + target.x;
                    targetBodyY    = targetBodyBox.y + target.y;
                    targetBodyWidth    = targetBodyBox.width;
                    targetBodyHeight   = targetBodyBox.height;        
                    // Knock-back goes the way the hero faces: probeMove tests that direction.
                    target.spriteKind = game.hero.flipped ? 3 : 2;

                    // State 9 is set by the faction -1 capture branch just below. A unit in that
                    // state skips every hit, reaction and damage step for the rest of this loop
                    // body.
                    if(target.state != 9) {
                        //通常状態
                        if( target.faction == -1 && targetBodyWidth != 0 && targetBodyHeight != 0 && ownAttackWidth != 0 && ownAttackHeight != 0 && GameScreen2.rectsOverlap(ownAttackX, ownAttackY, ownAttackWidth, ownAttackHeight, targetBodyX, targetBodyY, targetBodyWidth, targetBodyHeight) ) {
                            // A faction -1 unit touched by the hero's attack box goes through
                            // setState(1) and is then forced to state 9 by the assignment. Because
                            // the assignment comes after setState, state ends at 9 whatever
                            // setState stored. The return then ends the whole pass.
                            target.setState(1);
                            target.state = 9;
                            return;

                        } else if( target.faction != -1 && target.faction != 0 && targetBodyWidth != 0 && targetBodyHeight != 0 && ownAttackWidth != 0 && ownAttackHeight != 0 && GameScreen2.rectsOverlap(ownAttackX, ownAttackY, ownAttackWidth, ownAttackHeight, targetBodyX, targetBodyY, targetBodyWidth, targetBodyHeight) ) {
                            // Faction 0 units never reach this branch, so the hero's attacks pass
                            // through them and they fall to the else below. game.target records
                            // the unit hit most recently.
                            game.target = target;
                            //ダメージを受けたエネミーを再描画する
                            target.visible = true;

                            //コンボ開始
                            showCombo = true;
                            idleTicks = 0;
                            //ヒットステータス
                            if (target.frameIndex == 0) combo = (++combo > hero.maxHp) ? hero.maxHp : combo;

                            //エネミーの敵対処
                            // 0:棒立ち、1:しゃがみ、2:強攻撃、3:空中攻撃、4:両手下段、5:両手中段、6:両手上段、7:両手下段突き、8:連撃、
                            target.frameIndex++;
                            // frameIndex counts consecutive ticks of overlap. The reaction code is
                            // reclassified only on the first three of them, so a move that changes
                            // frame later keeps the code chosen earlier.
                            if(  target.frameIndex <= 3) {
                                // For hero types other than 0, hero.state 2 or 6 gives a first
                                // guess. The skillId switch below overwrites that guess whenever
                                // it has a matching case.
                                if(hero.type != 0){
                                    switch (hero.state) {
                                        case 2:
                                            //棒立ち
                                            target.lastState = STATE_STAND;
                                            break;
                                        case 6:
                                            //連撃
                                            target.lastState = STATE_HEAVY;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // skillId values without a case, such as 2 or 7, leave lastState
                                // as it was. It may then still hold the code from an earlier guess
                                // or an earlier hit.
                                switch (hero.skillId) {
                                    case 0:
                                        //棒立ち
                                        target.lastState = STATE_STAND;
                                        break;
                                    case 1:
                                        //しゃがみ
                                        target.lastState = STATE_CROUCH;
                                        break;
                                    case 3:
                                        //空中攻撃
                                        target.lastState = STATE_AIR_ATTACK;
                                        break;
                                    case 4:
                                        //両手下段
                                        target.lastState = STATE_LOW_ATTACK;
                                        break;
                                    case 5:
                                        //両手中段
                                        switch (hero.frame) {
                                            case 1:
                                                //たて突き
                                                target.lastState = STATE_MID_ATTACK;
                                                break;
                                            case 3:
                                                //飛び膝蹴り
                                                target.lastState = STATE_JUMP_ATTACK;
                                                break;
                                            case 5:
                                                //突撃攻撃
                                                target.lastState = STATE_SPECIAL;
                                                break;
                                            case 7:
                                                //連撃用
                                                target.lastState = STATE_THROW;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 6:
                                        //両手上段
                                        switch (hero.frame) {
                                            case 2:
                                            case 8:
                                                //かかえこみ攻撃
                                                target.lastState = STATE_HIGH_ATTACK;
                                                break;
                                            case 4:
                                            case 10:
                                                //足払い攻撃
                                                target.lastState = STATE_UPPER;
                                                break;
                                            case 6:
                                            case 12:
                                            case 14:
                                                //連撃用
                                                target.lastState = STATE_HEAVY;
                                                break;
                                            case 15:
                                                //回転切り
                                                target.lastState = STATE_SWEEP;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 8:
                                        //連撃用
                                        target.lastState = STATE_HEAVY;
                                        break;
                                    case 9:
                                        //連撃用掴み
                                        target.lastState = STATE_THROW;
                                        break;
                                    case 29://棒立ち防御
                                        target.lastState = STATE_GUARD;
                                        break;
                                    default:
                                        break;
                                }
                                // Maps the reaction code to the unit's lastFrame. For example,
                                // STATE_MID_ATTACK and STATE_UPPER both give 6, and STATE_SPECIAL
                                // and STATE_HEAVY give 7. Codes without a case leave lastFrame
                                // unchanged.
                                switch (target.lastState) {
                                    case STATE_STAND:
                                        target.lastFrame = 0;
                                        break;
                                    case STATE_CROUCH:
                                        target.lastFrame = 1;
                                        break;
                                    case STATE_GUARD:
                                        target.lastFrame = 2;
                                        break;
                                    case STATE_HIGH_ATTACK:
                                        target.lastFrame = 4;
                                        break;
                                    case STATE_MID_ATTACK:
                                    case STATE_UPPER:
                                        target.lastFrame = 6;
                                        break;
                                    case STATE_LOW_ATTACK:
                                    case STATE_AIR_ATTACK:
                                    case STATE_THROW:
                                    case STATE_SWEEP:
                                        target.lastFrame = 5;
                                        break;
                                    case STATE_JUMP_ATTACK:
                                        target.lastFrame = 6;
                                        break;
                                    case STATE_SPECIAL:
                                    case STATE_HEAVY:
                                        target.lastFrame = 7;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Damage is dealt only on the first tick of a contact run. The run
                            // ends only when the else branch resets frameIndex to 0, so holding
                            // the boxes together deals no further damage. For example, hp 10 hit
                            // by attack 4 drops to 6 once.
                            if (target.frameIndex == 1) {
                                //攻撃成功処理開始
                                hitsLanded++;
                                // hp can go below zero. For example, hp 3 hit by attack 4 gives
                                // -1, which passes the kill test below.
                                target.hp -= hero.attack;

                                //倒した場合は吹き飛ばして処理を終える
                                if (target.hp <= 0 && target.action != 5) {
                                    // A kill while the unit is in action 5 is not handled here,
                                    // and the pass goes on normally. Otherwise, after the optional
                                    // STATE_STAND blow-away below, the pass always returns, so the
                                    // lastState switch and the hero-damage test are skipped for
                                    // this tick.
                                    if (target.lastState == STATE_STAND) {
                                        // hitFlag 1 and timer 3 start the kill blow-away. The
                                        // shove distance depends on the unit's own current frame:
                                        // 3, 38, 20 or 5 pixels at frames 0, 3, 4 and 5. Other
                                        // frames do not move it.
                                        target.setState(4);
                                        target.hitFlag = 1;
                                        target.setTimer(3);
                                        // A flipped hero shoves toward +x, which matches the
                                        // spriteKind 3 set above. When probeMove returns 1, the
                                        // unit is pulled back one pixel past its start, so +38
                                        // then -39 nets -1.
                                        if(game.hero.flipped) {
                                            if(target.frame == 0) {
                                                target.x += 3;
                                                if ( game.probeMove(target.spriteKind, 3, target.x, target.y, target) == 1) {
                                                    target.x -= 4;
                                                }
                                            }
                                            if(target.frame == 3) {
                                                target.x += 38;
                                                if (game.probeMove(target.spriteKind, 38, target.x, target.y, target) == 1 ) {
                                                    target.x -= 39;
                                                }
                                            }
                                            if(target.frame == 4) {
                                                target.x += 20;
                                                if (game.probeMove(target.spriteKind, 20, target.x, target.y, target) == 1 ) {
                                                    target.x -= 21;
                                                }
                                            }
                                            if(target.frame == 5) {
                                                target.x += 5;
                                                if (game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1 ) {
                                                    target.x -= 6;
                                                }
                                            }

                                        } else if(!game.hero.flipped) {
                                            // Mirror of the flipped branch: same frames and
                                            // distances, signs swapped, spriteKind 2.
                                            if(target.frame == 0) {
                                                target.x -= 3;
                                                if ( game.probeMove(target.spriteKind, 3, target.x, target.y, target) == 1) {
                                                    target.x += 4;
                                                }
                                            }
                                            if(target.frame == 3) {
                                                target.x -= 38;
                                                if (game.probeMove(target.spriteKind, 38, target.x, target.y, target) == 1 ) {
                                                    target.x += 39;
                                                }
                                            }
                                            if(target.frame == 4) {
                                                target.x -= 20;
                                                if (game.probeMove(target.spriteKind, 20, target.x, target.y, target) == 1 ) {
                                                    target.x += 21;
                                                }
                                            }
                                            if(target.frame == 5) {
                                                target.x -= 5;
                                                if (game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1 ) {
                                                    target.x += 6;
                                                }
                                            }
                                        }
                                    }
                                    //吹き飛ばし処理終了
                                    return;
                                }
                            }

                        } else {
                            // Reached when there is no overlap, or when the unit is faction 0.
                            // Resetting frameIndex ends the contact run, so the next overlap deals
                            // damage again and reclassifies the move.
                            target.visible = false;
                            target.frameIndex = 0;
                            // Puts the unit back at action 0, frame 0 once its frame counter has
                            // run past the last frame of its action. Units blown away (state 4) or
                            // captured (state 9) are left alone.
                            if( target.state != 4 && target.frame >= targetFrameData.frames[target.action].length && target.state != 9) {
                                target.action = 0;
                                target.frame = 0;
                            }

                        }

                        // Runs on every tick for every non-captured type-10 unit, whether or not
                        // it was hit this tick. It acts on the lastState left by the latest
                        // classification, and most codes put the unit into state 4 with animation
                        // index 5.
                        switch (target.lastState) {
                            case STATE_STAND:
                                //吹き飛ばし0
                                if (target.state == 4) {
                                    //吹き飛ばし0
                                    target.setState(4);
                                    // A STATE_STAND unit already blown away stays in state 4 with
                                    // animation index 6 instead of 5.
                                    target.setAnimIndex(6);
                                } else {
                                    // Otherwise the unit goes to state 3. In actions 0, 1, 2 or 6
                                    // it is also pushed 2 pixels the way the hero faces, with the
                                    // same pull-back: +2, then -3 when probeMove returns 1.
                                    target.setState(3);
                                    if (target.action == 0 || target.action == 1 || target.action == 2 || target.action == 6){
                                        //歩きモーションに反映させる
                                        if(game.hero.flipped) {
                                            target.x += 2;
                                            if (game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1 ) {
                                                target.x -= 3;
                                            }
                                        } else {
                                            target.x -= 2;
                                            if (game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1 ) {
                                                target.x += 3;
                                            }
                                        }
                                    }
                                }
                                break;
                            case STATE_CROUCH:
                                //吹き飛ばし0
                                target.setState(4);
                                target.setAnimIndex(5);
                                break;
                            case STATE_GUARD:
                                //吹き飛ばし0
                                target.setState(4);
                                target.setAnimIndex(5);
                                break;
                            case STATE_HIGH_ATTACK:
                            case STATE_UPPER:
                            case STATE_HEAVY:
                                //吹き飛ばし0
                                target.setState(4);
                                target.setAnimIndex(5);
                                break;
                            case STATE_MID_ATTACK:
                            case STATE_JUMP_ATTACK:
                            case STATE_SPECIAL:
                                //吹き飛ばし1
                                target.setState(4);
                                target.setAnimIndex(5);
                                break;
                            case STATE_LOW_ATTACK:
                                //吹き飛ばし1
                                //吹き飛ばし値を入れる
                                target.setState(4);
                                // Same start as the kill blow-away: hitFlag 1 and timer 3. The
                                // push is 18, 7 or 5 pixels at unit frames 3, 4 and 5, and no
                                // other frame moves the unit.
                                target.hitFlag = 1;
                                target.setTimer(3);
                                if(game.hero.flipped) {
                                    if(target.frame == 3) {
                                        target.x += 18;
                                        if ( game.probeMove(target.spriteKind, 18, target.x, target.y, target) == 1) {
                                            target.x -= 19;
                                        }
                                    }
                                    if(target.frame == 4) {
                                        target.x += 7;
                                        if ( game.probeMove(target.spriteKind, 7, target.x, target.y, target) == 1) {
                                            target.x -= 8;
                                        }
                                    }
                                    if(target.frame == 5) {
                                        target.x += 5;
                                        if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                            target.x -= 6;
                                        }
                                    }
                                } else {
                                    if(target.frame == 3) {
                                        target.x -= 18;
                                        if ( game.probeMove(target.spriteKind, 18, target.x, target.y, target) == 1) {
                                            target.x += 19;
                                        }
                                    }
                                    if(target.frame == 4) {
                                        target.x -= 7;
                                        if ( game.probeMove(target.spriteKind, 7, target.x, target.y, target) == 1) {
                                            target.x += 8;
                                        }
                                    }
                                    if(target.frame == 5) {
                                        target.x -= 5;
                                        if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                            target.x += 6;
                                        }
                                    }
                                }
                                break;
                            case STATE_AIR_ATTACK:
                                target.setState(4);
                                //吹き飛ばし値を入れる
                                target.hitFlag = 1;
                                // Longer timer of 4, and pushes at unit frames 4 to 7. Each push
                                // is undone by one pixel more when probeMove returns 1, so a
                                // blocked 25-pixel push nets -1.
                                target.setTimer(4);
                                if(game.hero.flipped) {
                                    if(target.frame == 4) {
                                        target.x += 25;
                                        if ( game.probeMove(target.spriteKind, 25, target.x, target.y, target) == 1) {
                                            target.x -= 26;
                                        }
                                    }
                                    if(target.frame == 5) {
                                        target.x += 5;
                                        if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                            target.x -= 6;
                                        }
                                    }
                                    if(target.frame == 6) {
                                        target.x += 4;
                                        if ( game.probeMove(target.spriteKind, 4, target.x, target.y, target) == 1) {
                                            target.x -= 5;
                                        }
                                    }
                                    if(target.frame == 7) {
                                        target.x += 2;
                                        if ( game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1) {
                                            target.x -= 3;
                                        }
                                    }
                                } else {
                                    if(target.frame == 4) {
                                        target.x -= 25;
                                        if ( game.probeMove(target.spriteKind, 25, target.x, target.y, target) == 1) {
                                            target.x += 26;
                                        }
                                    }
                                    if(target.frame == 5) {
                                        target.x -= 7;
                                        if ( game.probeMove(target.spriteKind, 7, target.x, target.y, target) == 1) {
                                            target.x += 8;
                                        }
                                    }
                                    if(target.frame == 6) {
                                        target.x -= 5;
                                        if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                            target.x += 6;
                                        }
                                    }
                                    if(target.frame == 7) {
                                        target.x -= 2;
                                        if ( game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1) {
                                            target.x += 3;
                                        }
                                    }
                                }
                                break;
                            case STATE_THROW:
                                //吹き飛ばし値を入れる
                                target.setState(4);
                                target.hitFlag = 1;
                                target.setTimer(3);
                                if(game.hero.flipped) {
                                    // The push starts only once the hero's own frame reaches 7, so
                                    // earlier throw frames hold the unit in place while its state
                                    // and timer are still set.
                                    if(hero.frame >= 7) {
                                        if(target.frame == 3) {
                                            target.x += 18;
                                            if ( game.probeMove(target.spriteKind, 18, target.x, target.y, target) == 1) {
                                                target.x -= 19;
                                            }
                                        }
                                        if(target.frame == 4) {
                                            target.x += 5;
                                            if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                                target.x -= 6;
                                            }
                                        }
                                        if(target.frame == 5) {
                                            target.x += 2;
                                            if ( game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1) {
                                                target.x -= 3;
                                            }
                                        }
                                    }
                                } else {
                                    if(hero.frame >= 7) {
                                        if(target.frame == 3) {
                                            target.x -= 18;
                                            if ( game.probeMove(target.spriteKind, 18, target.x, target.y, target) == 1) {
                                                target.x += 19;
                                            }
                                        }
                                        if(target.frame == 4) {
                                            target.x -= 5;
                                            if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                                target.x += 6;
                                            }
                                        }
                                        if(target.frame == 5) {
                                            target.x -= 2;
                                            if ( game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1) {
                                                target.x += 3;
                                            }
                                        }
                                    }
                                }
                                break;
                            case STATE_SWEEP:
                                //吹き飛ばし値を入れる
                                target.setState(4);
                                target.hitFlag = 1;
                                target.setTimer(3);
                                if(game.hero.flipped) {
                                    // The push is gated on the hero's frame reaching 14, so only
                                    // the end of the sweep moves the unit.
                                    if(hero.frame >= 14) {
                                        if(target.frame == 3) {
                                            target.x += 18;
                                            if ( game.probeMove(target.spriteKind, 18, target.x, target.y, target) == 1) {
                                                target.x -= 19;
                                            }
                                        }
                                        if(target.frame == 4) {
                                            target.x += 5;
                                            if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                                target.x -= 6;
                                            }
                                        }
                                        if(target.frame == 6) {
                                            target.x += 2;
                                            if ( game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1) {
                                                target.x -= 3;
                                            }
                                        }
                                    }
                                } else {
                                    if(hero.frame >= 14) {
                                        if(target.frame == 3) {
                                            target.x -= 18;
                                            if ( game.probeMove(target.spriteKind, 18, target.x, target.y, target) == 1) {
                                                target.x += 19;
                                            }
                                        }
                                        if(target.frame == 4) {
                                            target.x -= 5;
                                            if ( game.probeMove(target.spriteKind, 5, target.x, target.y, target) == 1) {
                                                target.x += 6;
                                            }
                                        }
                                        if(target.frame == 5) {
                                            target.x -= 2;
                                            if ( game.probeMove(target.spriteKind, 2, target.x, target.y, target) == 1) {
                                                target.x += 3;
                                            }
                                        }
                                    }
                                }
                            // Codes with no case change nothing here, and the pass goes on to the
                            // hero-damage test.
                            default:
                                break;
                        }
                        

                        //逆にPCがダメージを受ける判定
                        if(!GameScreen2.rectsOverlap(targetAttackX, targetAttackY, targetAttackWidth, targetAttackHeight, ownBodyX, ownBodyY, ownBodyWidth, ownBodyHeight) || (targetAttackWidth == 0 || targetAttackHeight == 0 || ownBodyWidth == 0 || ownBodyHeight ==0)){
                            //接触してない
                        } else if( game.hero.state == 15 ) {
                            //裏式必殺技中
                            return;
                        } else if (target.hitFlag != 1 || hero.defending && hero.state == 0) {
                            // A swing hurts once: its later frames, and a swing met by the key 3
                            // guard while standing, leave the hero as he is.
                            target.hitFlag = 0;
                        } else {
                            //接触してダメージを受けた
                            hero.state = 3;
                            // The first contact of an armed swing (hitFlag 1): the damaged pose
                            // and the damage.
                            hero.lastState = 2;

                            //シンをダメージ状態にする
                            if (hero.type == 0) {
                                // Reached only when the unit's attack box overlaps the hero's body
                                // with non-zero sizes, the hero is not in state 15, and hitFlag is
                                // 1 without a standing guard; && binds tighter than ||, so the
                                // guard test reads as defending && state 0. The hero enters state
                                // 3 with lastState 2. Type 0 gets its frame set through
                                // setFrame(2, ...), and other types only switch to action 3.
                                hero.setFrame(2, game.getManSprite(hero));
                            } else {
                                hero.action = 3;
                            }
                            // hitFlag was 1 on entry to this branch. Clearing it at once keeps the
                            // same swing from hurting again on the next overlapping tick.
                            if( target.hitFlag == 1 ) {
                                //PCのHPを削除
                                hero.hp -= target.attack;
                                target.hitFlag = 0;
                                // hitsTaken counts each damaging hit on the hero: one per swing,
                                // as Enemy arms hitFlag again only at its next attack.
                                game.hitsTaken += 1;
                                // Death clamps hp to 0 and starts the hero's blow-away: state 8,
                                // timer 3, frame 3, and action 3 for type 0 or 4 for others. For
                                // example, hp 2 hit for 5 gives -3, which is stored as 0.
                                if (hero.hp <= 0){
                                    hero.hp = 0;
                                    hero.state = 8;
                                    //シンを吹き飛ばし状態にする
                                    if (hero.type == 0) {
                                        hero.action = 3;
                                    } else {
                                        hero.action = 4;
                                    }
                                    hero.setTimer( 3 );
                                    hero.frame = 3;
                                }
                            }
                        }

                        // A hero in state 8 is pushed against the way he faces by 5, 4, 3 or 2
                        // pixels at frames 3 to 6, with the same one-pixel-past pull-back. The
                        // pass then ends, so while the hero stays in state 8 each tick handles
                        // units only up to the first non-captured type-10 unit.
                        if( hero.state == 8 ) {
                            // The reverse of the spriteKind given to the unit for the same facing,
                            // so probeMove tests the direction the hero actually moves.
                            hero.spriteKind = game.hero.flipped ? 2 : 3;
                            if(game.hero.flipped) {
                                if(hero.frame == 3) {
                                    hero.x -= 5;
                                    // For example, at frame 3 when flipped: x -5, and if blocked
                                    // +6, so the hero ends one pixel further forward than he
                                    // started.
                                    if (game.probeMove(hero.spriteKind, 5, hero.x, hero.y, hero) == 1 ) {
                                        hero.x += 6;
                                    }
                                }
                                if(hero.frame == 4) {
                                    hero.x -= 4;
                                    if (game.probeMove(hero.spriteKind, 4, hero.x, hero.y, hero) == 1 ) {
                                        hero.x += 5;
                                    }
                                }
                                if(hero.frame == 5) {
                                    hero.x -= 3;
                                    if (game.probeMove(hero.spriteKind, 3, hero.x, hero.y, hero) == 1 ) {
                                        hero.x += 4;
                                    }
                                }
                                if(hero.frame == 6) {
                                    hero.x -= 2;
                                    if (game.probeMove(hero.spriteKind, 2, hero.x, hero.y, hero) == 1 ) {
                                        hero.x += 3;
                                    }
                                }
                            } else {
                                if(hero.frame == 3) {
                                    hero.x += 5;
                                    if (game.probeMove(hero.spriteKind, 5, hero.x, hero.y, hero) == 1 ) {
                                        hero.x -= 6;
                                    }
                                }
                                if(hero.frame == 4) {
                                    hero.x += 4;
                                    if (game.probeMove(hero.spriteKind, 4, hero.x, hero.y, hero) == 1 ) {
                                        hero.x -= 5;
                                    }
                                }
                                if(hero.frame == 5) {
                                    hero.x += 3;
                                    if (game.probeMove(hero.spriteKind, 3, hero.x, hero.y, hero) == 1 ) {
                                        hero.x -= 4;
                                    }
                                }
                                if(hero.frame == 6) {
                                    hero.x += 2;
                                    if (game.probeMove(hero.spriteKind, 2, hero.x, hero.y, hero) == 1 ) {
                                        hero.x -= 3;
                                    }
                                }
                            }
                            return;
                        }
                        //フラグ管理系処理終わり
                    }
                }
            }
        }
    }


    /**
     * Debug overlay. It prints the view centre, then outlines each unit's body box in blue and
     * attack box in red, in the same world coordinates as the hit tests. Types 0 to 9 use
     * getManSprite and draw red first. Type 10 uses unitSprite and draws red last, so its attack
     * box sits on top. It overwrites frameData, attackBox, bodyBox and the target box and
     * frame-data fields, but not the coordinate ints that processAttacks reads.
     */
    void drawHitboxes(Graphics g)
    {
        // Local switch for the coordinate readout; as written the readout is always drawn.
        boolean drawingHitBoxes = true;

        if(drawingHitBoxes) {
            //データ検証
            g.setColor(0, 0, 0);
            // Black backing of 60 by 20 at y 60 keeps the white text at y 65 readable over the
            // scene. An anchor of 0 is treated as TOP|LEFT by MIDP Graphics.
            g.fillRect(0,60, 60, 20);
            g.setColor(255, 255, 255);
            // Shows viewCenterX and viewCenterY run together as one string, for example X:120Y:48.
            g.drawString(String.valueOf("X:" + game.viewCenterX + "Y:" + game.viewCenterY), 0, 65, 0);
        }

        if (game.activeUnits.size() > 0) {
            for (int i = 0; i < game.activeUnits.size(); i++) {
                // Units with types outside 0 to 10 get no boxes drawn.
                if( ((Sprite)game.activeUnits.elementAt(i)).type >= 0 && ((Sprite)game.activeUnits.elementAt(i)).type <= 9 ) {
                    frameData = game.getManSprite( ((Sprite)game.activeUnits.elementAt(i)) );
                    attackBox = frameData.getAttackBox( ((Sprite)game.activeUnits.elementAt(i)).action, ((Sprite)game.activeUnits.elementAt(i)).frame, ((Sprite)game.activeUnits.elementAt(i)).flipped);
                    bodyBox = frameData.getBodyBox(((Sprite)game.activeUnits.elementAt(i)).action, ((Sprite)game.activeUnits.elementAt(i)).frame, ((Sprite)game.activeUnits.elementAt(i)).flipped);

                    //攻撃判定(赤)
                    g.setColor(250, 0, 0);
                    // Frame-relative box plus sprite position, matching the world coordinates used
                    // by processAttacks.
                    g.drawRect(
                        attackBox.x + ((Sprite)game.activeUnits.elementAt(i)).x,
                        attackBox.y + ((Sprite)game.activeUnits.elementAt(i)).y,
                        attackBox.width,
                        attackBox.height);

                    //喰らい判定(青)
                    g.setColor(0, 0, 250);
                    g.drawRect(
                        bodyBox.x + ((Sprite)game.activeUnits.elementAt(i)).x,
                        bodyBox.y + ((Sprite)game.activeUnits.elementAt(i)).y,
                        bodyBox.width,
                        bodyBox.height);
                } else if( ((Sprite)game.activeUnits.elementAt(i)).type == 10 ) {
                    // Type-10 frame data comes from unitSprite, the same lookup processAttacks
                    // uses for targets.
                    targetFrameData = game.unitSprite( ((Sprite)game.activeUnits.elementAt(i)) );
                    targetAttackBox = targetFrameData.getAttackBox( ((Sprite)game.activeUnits.elementAt(i)).action, ((Sprite)game.activeUnits.elementAt(i)).frame, ((Sprite)game.activeUnits.elementAt(i)).flipped);
                    targetBodyBox = targetFrameData.getBodyBox(((Sprite)game.activeUnits.elementAt(i)).action, ((Sprite)game.activeUnits.elementAt(i)).frame, ((Sprite)game.activeUnits.elementAt(i)).flipped);

                    //喰らい判定(青)
                    g.setColor(0, 0, 250);
                    g.drawRect(
                        targetBodyBox.x + ((Sprite)game.activeUnits.elementAt(i)).x,
                        targetBodyBox.y + ((Sprite)game.activeUnits.elementAt(i)).y,
                        targetBodyBox.width,
                        targetBodyBox.height);
                    //攻撃判定(赤)
                    g.setColor(250, 0, 0);
                    // Drawn after the blue body box, so where the two overlap the red attack
                    // outline stays visible.
                    g.drawRect(
                        targetAttackBox.x + ((Sprite)game.activeUnits.elementAt(i)).x,
                        targetAttackBox.y + ((Sprite)game.activeUnits.elementAt(i)).y,
                        targetAttackBox.width,
                        targetAttackBox.height);
                }
            }
        }
    }
}
