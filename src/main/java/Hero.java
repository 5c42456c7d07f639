/**
 * Drives a fighting hero sprite: its animation frames, a combo chain fed by key presses and a
 * timed special, all dispatched on state each tick. update first runs tickOrRepeat, which holds
 * attack frames for extra calls, then per state: 3 waits out the animation, 12 runs the combo, 15
 * runs the special. Input methods such as attack, walk, castSkill and stop set state and choose an
 * animation through setFrame. playStateAnimation and checkStateTransition share skillId, holdCount
 * and the queued flags. advanceFrame derives the frame from frameTick and speed, and on frame 18
 * of state 8 moves to state 9 and builds the payment prompt text.
 */
public class Hero extends Sprite {

    /**
     * Counts the extra calls tickOrRepeat has held the current attack-window frame; it is 0 or 1
     * and resets whenever the frame advances.
     */
    int repeatCount = 0;
    /**
     * Countdown for runScript: the frame steps once every third call, and the countdown is then
     * refilled to 3.
     */
    int frameTicks = 3;
    /**
     * Player progress, kept across scenes: level and experience toward expToLevel.
     */
    static int level = 1, exp;
    int rage;
    int maxRage;
    int expToLevel;
    boolean defending;
    /**
     * Combo step: -1 none, then 0, 1, 29 and the finishers 3 to 6; 8 and 9 during the special.
     */
    int skillId = -1;
    boolean queuedPunch;
    boolean queuedSpecial;
    /**
     * Counts calls spent on the last frame of combo steps 0, 1 and 29; when it reaches speed the
     * chain moves on and the count is cleared to 0.
     */
    int holdCount;
    /**
     * Set by advanceMovement during step 1: 2 on the call that steps the hero, 1 otherwise.
     */
    int moveStep;
    int group;

    /**
     * Passes i, j and k to Sprite, then also sets x and y from i and j, starts flipped, and uses
     * kind as the starting state.
     */
    public Hero(GameScreen2 gameScreen,int i, int j, int k, int kind, int group) {
        super(gameScreen,i, j, k);
        x = i;
        y = j;
        flipped = true;
        this.state = kind;
        this.group = group;
    }

    /**
     * Clears the combo only when state is already 0, so callers run stop first; in any other state
     * it does nothing.
     */
    void resetPose() {
        if (state == 0) {
            queuedSpecial = false;
            queuedPunch = false;
            skillId = -1;
        }
    }

    void advanceMovement() {
        switch (skillId) {
            case 1:
            {
                    // Only frame 2 of step 1 moves the hero. It steps left when weaponLevel is 2,
                    // or 0 or 1 while not flipped, and right when weaponLevel is 3, or 0 or 1
                    // while flipped. Example: weaponLevel 0, flipped, frame 2 passes the first
                    // test, fails the second, and steps right with moveStep 2.
                    if((weaponLevel != 2 && (flipped || weaponLevel != 0 && weaponLevel != 1)) || frame != 2)
                    {
                        if((weaponLevel != 3 && (weaponLevel != 0 && weaponLevel != 1 || !flipped)) || frame != 2)
                        {
                            moveStep = 1;
                        } else
                        {
                            moveStep = 2;
                            world.stepHeroRight();
                        }
                    } else
                    {
                        moveStep = 2;
                        world.stepHeroLeft();
                    }
            }
            break;
            default:
                break;
        }
    }

    boolean isAttackWindow() {

        // True on frame 1 of combo steps 0, 1 and 29 and on frame 8 of finisher 5; && binds
        // tighter than ||, so each skill and frame pair is tested together.
        if ((skillId == 0 && frame == 1)
                || skillId == 1 && frame == 1
                || skillId == 29 && frame == 1 || (skillId == 5)
                && frame == 8) {
            return true;
        } else {
            return false;
        }

    }

    //增加重击动画的次数
    void tickOrRepeat() {
        // Inside an attack window, every other call holds the frame instead of advancing.
        // repeatCount goes from 0 to 1 and the call returns; the next call clears it and advances.
        // frameTick therefore grows half as fast there, and the hit frame lasts about twice as
        // long. A hidden sprite never holds.
        if(visible&&repeatCount<1&&isAttackWindow()) {
            repeatCount++;
        } else {
            repeatCount = 0;
            advanceFrame();
        }
    }

    //加载动画下一帧
    void advanceFrame() {
        // world.paused is set only for frames 0 to 8 of the special in state 15, and it is cleared
        // on every other call.
        if (state == 15 && frame <= 8) {
            this.world.paused = true;
        } else {
            this.world.paused = false;
        }
        frameTick++;
        // The frame comes from the tick count divided by speed, wrapped by the current action's
        // frame count; for example frameTick 13, speed 2 and 6 frames give 6 % 6 = 0.
        frame = (frameTick / speed)
                % this.world.getManSprite(this).frames[action].length;
        // queuedFrame overrides the computed frame for this one call and is then cleared to -1.
        if (queuedFrame != -1) {
            frame = queuedFrame;
            queuedFrame = -1;
        }
        // 显示计费提示
        if (frame == 18 && state == 8) {
            // Restores the tick-derived frame, dropping any queuedFrame override, before moving to
            // state 9, which update no longer ticks.
            frame = frameTick / speed
                    % this.world.getManSprite(this).frames[action].length;
            state = 9;

            // Only gates up to 8 switch to screen state 23 and fill in the prompt.
            if (MenuScreen.gateIndex <= 8) {
                GameScreen2.screenState = 23;
                // The message count is paymentNote2, parsed as an integer, divided by smsPrice;
                // parseInt throws if the note is not numeric. While buyCount differs from that
                // count, the text names the next message, buyCount + 1. Lines wrap at screenWidth
                // minus 22.
                if (world.buyCount != (Integer.parseInt(GameScreen.paymentNote2)) / SmsChannel.smsPrice) {
                    MenuScreen.textLines = SmsSender.wrapText(GameScreen.promptText2
                            + "资费" + GameScreen.paymentNote2 + "元，需发送"
                            + (Integer.parseInt(GameScreen.paymentNote2)) / SmsChannel.smsPrice
                            + ""
                            + "条扣费短信，请点击确认第" + (world.buyCount + 1)
                            + ""
                            + "条。&" + SmsChannel.smsPort, GameScreen.screenWidth - 22, GameScreen.font);
                } else {
                    MenuScreen.textLines = SmsSender.wrapText(GameScreen.promptText2
                            + "资费" + GameScreen.paymentNote2 + "元，需发送"
                            + (Integer.parseInt(GameScreen.paymentNote2)) / SmsChannel.smsPrice
                            + ""
                            + "条扣费短信，请点击确认&" + SmsChannel.smsPort, GameScreen.screenWidth - 22, GameScreen.font);
                }
            }
        }
    }

    void runScript() {
        frameTicks--;
        if (frameTicks == 0) {
            frame++;
            frameTicks = 3;

            // Besides returning to frame 0 of action 0, this raises world.abort.
            if (frame >= this.world.getManSprite(this).frames[action].length) { // 结束当前动作，恢复空闲动作
                frame = 0;
                action = 0;
                this.world.abort = true;
            }
        }
    }

    boolean isFrameAtMost(int max) {
        if (frame <= max) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fire key: queues the next link of the combo. The press that starts a combo is dropped by
     * playStateAnimation, so each further press moves the chain on one step: 0, 1, 29, 3.
     */
    void attack() {
        queuedSpecial = true;
        playStateAnimation();
    }

    void update() {
        // State 9 is frozen: its frame is not ticked here.
        if (state != 9)
            tickOrRepeat();

        world.hud.update();
        switch (state) {
            case 3:
                onAnimationEnd();
                break;
            // In the combo state the current step's animation is applied again, the chain moves on
            // at the end of a step, and the hero steps during step 1.
            case 12:
                playStateAnimation();
                checkStateTransition();
                advanceMovement();
                isAttackWindow();
                break;
            case 15:
                updateSpecial();
                break;
        }
    }

    void updateSpecial() {
        // Ends the special on its last frame: back to state 0 with no combo step.
        if (frame >= this.world.getManSprite(this).frames[action].length - 1) {
            setFrame(0, this.world.getManSprite(this));
            state = 0;
            skillId = -1;
        }
        // skillId marks the phases of the special: 8 for frames 9 to 40, 9 from frame 42; frame 41
        // and frames below 9 leave it unchanged.
        if (frame >= 9 && frame <= 40) {
            skillId = 8;
        }
        if (frame >= 42) {
            skillId = 9;
        }
    }

    void onAnimationEnd() {
        if (frame >= this.world.getManSprite(this).frames[action].length - 1) {
            // stop must come first, because it sets state 0, which resetPose needs before it
            // clears the combo.
            stop();
            resetPose();
        }
    }

    void tickState() {
        // skillIds 5 to 8 go through the attack-window hold in tickOrRepeat; all others advance
        // plainly.
        switch (skillId) {
            case 5:
            case 6:
            case 7:
            case 8:
                tickOrRepeat();
                break;
            default:
                advanceFrame();
                break;
        }
    }

    void updateAi() {
        advanceFrame();

        // States 8 and 9 map to actions 4 and 5; every other state uses its own number as the
        // action.
        if (state == 8
                || state == 9) {
            if (state == 8)
                action = 4;
            else if (state == 9)
                action = 5;
        } else {
            action = state;
        }

        world.hud.update();
        // States 2 and 6 drop to action 0 once they reach their last frame.
        if (state == 2 || state == 6) {
            if (frame >= this.world.getManSprite(this).frames[action].length - 1) {
                switchAction(0);
            }
        }
        switch (state) {
            default:
                break;

            case 3:
                onAnimationEnd();
                break;
        }
    }

    void stop() {
        state = 0;
        // Only weaponLevel 0 to 3 reset the animation; other levels keep their current frame while
        // state becomes 0.
        switch (weaponLevel) {
            case 0:
            case 1:
            case 2:
            case 3:
                setFrame(0, this.world.getManSprite(this));
                break;

            default:
                break;
        }
    }

    void castSkill() {
        // Enters state 15, the special handled by updateSpecial, with setFrame 13 for weaponLevel
        // 0 to 3.
        state = 15;
        switch (weaponLevel) {
            case 0:
            case 1:
            case 2:
            case 3:
            {
                setFrame(13, this.world.getManSprite(this));
            }
            break;
            default:
                break;
        }
    }

    void walk() {

        state = 1;
        switch (weaponLevel) {
            case 0:
            case 1:
            case 2:
            case 3: {
                setFrame(1, this.world.getManSprite(this));
            }
            break;

            default:
                break;
        }

    }

    void walkSide() {
        state = 2;
        // Unlike walk, only weaponLevel 2 and 3 get setFrame 12; other levels change only the
        // state.
        switch (weaponLevel) {
            case 2:
            case 3: {
                setFrame(12, this.world.getManSprite(this));
            }
            break;
            default:
                break;
        }
    }

    void playStateAnimation() {
        // A fresh combo starts at step 0 and drops the press that started it.
        if (skillId == -1) {
            skillId = 0;
            queuedSpecial = false;
        }

        // Each step's setFrame index matches the frameCount index checkStateTransition uses for
        // it: step 0 uses 5, 1 uses 6, 29 uses 7, and 3 to 6 use 8 to 11. Other values, such as 8
        // and 9, set nothing.
        switch (skillId) {
            default:
                break;
            case 0:
            {
                setFrame(5, this.world.getManSprite(this));
            }
            break;
            case 1:
            {
                setFrame(6, this.world.getManSprite(this));
            }
            break;
            case 3:
            {
                setFrame(8, this.world.getManSprite(this));
            }
            break;
            case 4:
            {
                setFrame(9, this.world.getManSprite(this));
            }
            break;
            case 5:
            {
                setFrame(10, this.world.getManSprite(this));
            }
            break;
            case 6:
            {
                setFrame(11, this.world.getManSprite(this));
            }
            break;
            case 29:
            {
                setFrame(7, this.world.getManSprite(this));
            }
            break;
        }
    }

    void checkStateTransition() {
        switch (skillId) {
            case 0:
            {
                // ++holdCount runs only after the last-frame test passes, so the step waits speed
                // calls on that frame; with speed 3 the third such call decides. A queued punch
                // then jumps to finisher 4, otherwise a queued fire press goes to step 1,
                // otherwise the combo ends.
                if (frame >= this.world.getManSprite(this).frameCount(5) - 1
                        && ++holdCount == speed) {
                    if (queuedPunch) {
                        skillId = 4;
                        queuedPunch = false;
                        holdCount = 0;
                    } else if (queuedSpecial) {
                        skillId = 1;
                        queuedSpecial = false;
                        holdCount = 0;
                    } else {
                        stop();
                        resetPose();
                        holdCount = 0;
                    }
                }
            }
            break;

            case 1:
            {
                // Same hold as step 0; a punch leads to finisher 5 and a fire press to step 29.
                if (frame >= this.world.getManSprite(this).frameCount(6) - 1
                        && ++holdCount == speed) {
                    if (queuedPunch) {
                        skillId = 5;
                        queuedPunch = false;
                        holdCount = 0;
                    } else if (queuedSpecial) {
                        skillId = 29;
                        queuedSpecial = false;
                        holdCount = 0;
                    } else {
                        stop();
                        resetPose();
                        holdCount = 0;
                    }
                }
            }
            break;

            case 29:
            {
                // Same hold; a punch leads to finisher 6 and a fire press to finisher 3.
                if (frame >= this.world.getManSprite(this).frameCount(7) - 1
                        && ++holdCount == speed) {
                    if (queuedPunch) {
                        skillId = 6;
                        queuedPunch = false;
                        holdCount = 0;
                    } else if (queuedSpecial) {
                        skillId = 3;
                        queuedSpecial = false;
                        holdCount = 0;
                    } else {
                        stop();
                        resetPose();
                        holdCount = 0;
                    }
                }
            }
            break;

            default:
                break;

            case 3:
            {
                // Finishers end as soon as they reach their last frame, with no hold and no
                // further link.
                if (frame >= this.world.getManSprite(this).frameCount(8) - 1) {
                    stop();
                    resetPose();
                    holdCount = 0;
                }
            }
            break;

            case 4:
            {
                if (frame >= this.world.getManSprite(this).frameCount(9) - 1) {
                    stop();
                    resetPose();
                    holdCount = 0;
                }
            }
            break;

            case 5:
            {
                if (frame >= this.world.getManSprite(this).frameCount(10) - 1) {
                    stop();
                    resetPose();
                    holdCount = 0;
                }
            }
            break;

            case 6:
            {
                if (frame >= this.world.getManSprite(this).frameCount(11) - 1) {
                    stop();
                    resetPose();
                    holdCount = 0;
                }
            }
            break;
        }
    }
}
