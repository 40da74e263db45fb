/*
 * Keeps one optional Animator; replaceAnimator cancels the current one before storing the new one,
 * while clear drops it without cancelling.
 */
package animation;

import android.animation.Animator;

import androidx.annotation.Nullable;

public class AnimatorHolder {

    @Nullable
    public Animator animator;

    public void cancel() {
        if (animator != null)
            animator.cancel();
    }

    public void clear() {
        animator = null;
    }

    public void replaceAnimator(Animator animator) {
        cancel();
        this.animator = animator;
    }
}
