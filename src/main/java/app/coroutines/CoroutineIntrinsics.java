/*
 * Static pass-throughs: createSuspended forwards its three arguments to CoroutineFactory.create,
 * and getCoroutineSuspended returns IntrinsicsBase's value unchanged.
 */
package app.coroutines;

import app.functions.p_2;

public final class CoroutineIntrinsics extends IntrinsicsBase {
    public static q4.a_2 createSuspended(p_2 block, Object obj, q4.a_2 completion) {
        return CoroutineFactory.create(block, obj, completion);
    }

    public static Object getCoroutineSuspended() {
        return IntrinsicsBase.getCoroutineSuspended();
    }
}
