package com.elmetro.ring.view.listener;

import android.animation.Animator;

/**
 * 只关心动画结束（正常结束或取消）的动画监听
 */
public abstract class AnimatorSimpleListener implements Animator.AnimatorListener {

    private boolean finished;

    public abstract void onAnimationFinish(Animator animator);

    @Override
    public void onAnimationStart(Animator animation) {
        finished = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!finished) {
            finished = true;
            onAnimationFinish(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
