public class AttackAnimator extends Sprite {

    int repeatCount = 0;
    int frameTicks = 3;

    public AttackAnimator(GameScreen2 gameScreen,int i, int j, int k, int kind, int group) {
        super(gameScreen,i, j, k);
        x = i;
        y = j;
        facingRight = true;
        this.kind = kind;
        this.group = group;
    }

    void resetState() {
        // Only an idle hero (kind 0) has its queued inputs and combo state cleared.
        if (kind == 0) {
            queuedSpecial = false;
            queuedPunch = false;
            state = -1;
        }
    }

    void advanceMovement() {
        switch (state) {
            case 1:
            {
                    // Only on frame 2 of state 1 does the hero shift one step, left or right
                    // depending on weaponLevel and facing. Every other frame uses moveStep 1 with
                    // no shift.
                    if((weaponLevel != 2 && (facingRight || weaponLevel != 0 && weaponLevel != 1)) || frameIndex != 2)
                    {
                        if((weaponLevel != 3 && (weaponLevel != 0 && weaponLevel != 1 || !facingRight)) || frameIndex != 2)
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

    /**
     * True only on the frames where tickOrRepeat holds the animation one extra tick.
     */
    boolean isAttackWindow() {

        if ((state == 0 && frameIndex == 1)
                || state == 1 && frameIndex == 1
                || state == 29 && frameIndex == 1 || (state == 5)
                && frameIndex == 8) {
            return true;
        } else {
            return false;
        }

    }

    //增加重击动画的次数
    void tickOrRepeat() {
        // On an attack-window frame the first call only bumps repeatCount and leaves the frame
        // alone, so that frame shows for one extra tick before the next call resets the count and
        // advances.
        if(visible&&repeatCount<1&&isAttackWindow()) {
            repeatCount++;
        } else {
            repeatCount = 0;
            advanceFrame();
        }
    }

    //加载动画下一帧
    void advanceFrame() {
        // The world stays paused while the special (kind 15) is in its first nine frames and
        // resumes after that.
        if (kind == 15 && frameIndex <= 8) {
            this.world.paused = true;
        } else {
            this.world.paused = false;
        }
        frame++;
        // Frame index loops over the current animation, e.g. frame 7, speed 2, 3 frames gives (7 /
        // 2) % 3 = 0.
        frameIndex = (frame / speed)
                % this.world.getManSprite(this).frames[animIndex].length;
        // forcedFrame is a one-shot override: it wins for this tick and is cleared to -1 so later
        // ticks go back to the computed index.
        if (forcedFrame != -1) {
            frameIndex = forcedFrame;
            forcedFrame = -1;
        }
        // 显示计费提示
        if (frameIndex == 18 && kind == 8) {
            // Recomputed so any forced frame applied above is dropped for this tick.
            frameIndex = frame / speed
                    % this.world.getManSprite(this).frames[animIndex].length;
            kind = 9;

            if (MenuScreen.gateIndex <= 8) {
                GameScreen2.screenState = 23;
                // The number of messages is the fee divided by the per-message price, e.g. 6 / 2 =
                // 3. While buyCount has not reached it, the text also names the next message to
                // confirm (buyCount + 1).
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

    void stepAnimation() {
        // Advances one frame every 3 calls. Running past the last frame restores the idle
        // animation and sets world.abort.
        frameTicks--;
        if (frameTicks == 0) {
            frameIndex++;
            frameTicks = 3;

            if (frameIndex >= this.world.getManSprite(this).frames[animIndex].length) { // 结束当前动作，恢复空闲动作
                frameIndex = 0;
                animIndex = 0;
                this.world.abort = true;
            }
        }
    }

    boolean isFrameAtMost(int max) {
        if (frameIndex <= max) {
            return true;
        } else {
            return false;
        }
    }

    void refreshState() {
        playStateAnimation();
    }

    void update() {
        // Kind 9 is skipped here, so the animation stays frozen after the prompt.
        if (kind != 9)
            tickOrRepeat();

        world.hud.update();
        switch (kind) {
            case 3:
                onAnimationEnd();
                break;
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
        // At the last frame the special ends: idle frame, kind 0 and a cleared state.
        if (frameIndex >= this.world.getManSprite(this).frames[animIndex].length - 1) {
            setFrame(0, this.world.getManSprite(this));
            kind = 0;
            state = -1;
        }
        // Frames 9 to 40 give state 8 and 42 onward give state 9. Frame 41 keeps whatever state
        // was set before.
        if (frameIndex >= 9 && frameIndex <= 40) {
            state = 8;
        }
        if (frameIndex >= 42) {
            state = 9;
        }
    }

    void onAnimationEnd() {
        if (frameIndex >= this.world.getManSprite(this).frames[animIndex].length - 1) {
            setIdle();
            resetState();
        }
    }

    void tickState() {
        switch (state) {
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

    void updateAnimationKind() {
        advanceFrame();

        // Kinds 8 and 9 use animations 4 and 5. Every other kind uses the animation with its own
        // number.
        if (kind == 8
                || kind == 9) {
            if (kind == 8)
                animIndex = 4;
            else if (kind == 9)
                animIndex = 5;
        } else {
            animIndex = kind;
        }

        world.hud.update();
        // Kinds 2 and 6 fall back to idle on their last frame.
        if (kind == 2 || kind == 6) {
            if (frameIndex >= this.world.getManSprite(this).frames[animIndex].length - 1) {
                switchAction(0);
            }
        }
        switch (kind) {
            default:
                break;

            case 3:
                onAnimationEnd();
                break;
        }
    }

    void setIdle() {
        kind = 0;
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

    void setSpecial() {
        kind = 15;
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

    void setPunch() {

        kind = 1;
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

    /**
     * Only weapon levels 2 and 3 have a kick animation. At other levels kind becomes 2 but the
     * current frame is kept.
     */
    void setKick() {
        kind = 2;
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
        // A cleared state (-1) always starts the chain at 0 and drops any queued special.
        if (state == -1) {
            state = 0;
            queuedSpecial = false;
        }

        // Maps combo state to sprite animation index. State 2 and unknown states leave the frame
        // unchanged.
        switch (state) {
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

    /**
     * Combo chain: 0 branches to 4 or 1, 1 to 5 or 29, 29 to 6 or 3. States 3, 4, 5 and 6 are
     * finishers that only return to idle when their animation ends.
     */
    void checkStateTransition() {
        switch (state) {
            case 0:
            {
                // holdCount only counts once the last frame is reached, because && short-circuits,
                // so the combo step waits speed extra ticks there before moving on.
                if (frameIndex >= this.world.getManSprite(this).setState(5) - 1
                        && ++holdCount == speed) {
                    // A queued punch takes priority over a queued special. Both end this link of
                    // the chain, and with neither queued the hero goes back to idle.
                    if (queuedPunch) {
                        state = 4;
                        queuedPunch = false;
                        holdCount = 0;
                    } else if (queuedSpecial) {
                        state = 1;
                        queuedSpecial = false;
                        holdCount = 0;
                    } else {
                        setIdle();
                        resetState();
                        holdCount = 0;
                    }
                }
            }
            break;

            case 1:
            {
                if (frameIndex >= this.world.getManSprite(this).setState(6) - 1
                        && ++holdCount == speed) {
                    if (queuedPunch) {
                        state = 5;
                        queuedPunch = false;
                        holdCount = 0;
                    } else if (queuedSpecial) {
                        state = 29;
                        queuedSpecial = false;
                        holdCount = 0;
                    } else {
                        setIdle();
                        resetState();
                        holdCount = 0;
                    }
                }
            }
            break;

            case 29:
            {
                if (frameIndex >= this.world.getManSprite(this).setState(7) - 1
                        && ++holdCount == speed) {
                    if (queuedPunch) {
                        state = 6;
                        queuedPunch = false;
                        holdCount = 0;
                    } else if (queuedSpecial) {
                        state = 3;
                        queuedSpecial = false;
                        holdCount = 0;
                    } else {
                        setIdle();
                        resetState();
                        holdCount = 0;
                    }
                }
            }
            break;

            default:
                break;

            case 3:
            {
                if (frameIndex >= this.world.getManSprite(this).setState(8) - 1) {
                    setIdle();
                    resetState();
                    holdCount = 0;
                }
            }
            break;

            case 4:
            {
                if (frameIndex >= this.world.getManSprite(this).setState(9) - 1) {
                    setIdle();
                    resetState();
                    holdCount = 0;
                }
            }
            break;

            case 5:
            {
                if (frameIndex >= this.world.getManSprite(this).setState(10) - 1) {
                    setIdle();
                    resetState();
                    holdCount = 0;
                }
            }
            break;

            case 6:
            {
                if (frameIndex >= this.world.getManSprite(this).setState(11) - 1) {
                    setIdle();
                    resetState();
                    holdCount = 0;
                }
            }
            break;
        }
    }
}
