/*
 * Robolectric tests that each run one small helper once: animator replacement in AnimatorHolder,
 * PairFunction, and the default synchronous result of ResultContract.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;

import app.pairs.PairFunction;
import kotlin.Pair;
import resultcontract.ResultContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The small library pieces of the first commit, each run once from a short caller. */
@RunWith(RobolectricTestRunner.class)
public class SmallPiecesTest {

    @Test
    public void replacingTheAnimatorCancelsTheRunningOne() {
        final boolean[] cancelled = {false};
        // The long duration keeps this animator running when it is replaced, so the replacement
        // has something to cancel.
        ValueAnimator running = ValueAnimator.ofFloat(0f, 1f).setDuration(10000);
        running.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled[0] = true;
            }
        });
        AnimatorHolder holder = new AnimatorHolder();
        holder.replaceAnimator(running);
        running.start();
        ValueAnimator next = ValueAnimator.ofFloat(1f, 0f);
        // Replacing the animator must cancel the running one, which the listener records, and
        // leave the new one held.
        holder.replaceAnimator(next);
        assertTrue(cancelled[0]);
        assertSame(next, holder.animator);
    }

    @Test
    public void pairFunctionPairsItsArguments() {
        // Pair compares by its two values, so an equal new Pair is enough for the assertion.
        assertEquals(new Pair<Object, Object>("eth0", 7), PairFunction.instance.invoke("eth0", 7));
    }

    @Test
    public void resultContractHasNoSynchronousResultAndRefusesANullContext() {
        ResultContract<String, String> contract = new ResultContract<String, String>() {
            @Override
            public Intent createIntent(Context context, String input) {
                return new Intent(input);
            }

            @Override
            public String parseResult(int resultCode, Intent intent) {
                return null;
            }
        };
        // The contract overrides neither default, so getSynchronousResult gives null for a real
        // context and throws NullPointerException for a null one.
        assertNull(contract.getSynchronousResult(RuntimeEnvironment.getApplication(), "x"));
        try {
            contract.getSynchronousResult(null, "x");
            fail("a null context is refused");
        } catch (NullPointerException expected) {
        }
    }
}
