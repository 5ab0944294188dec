/*
 * Three coroutine states; $ENTRIES is built once from values() when the class initializes.
 */
package app.coroutines;

public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final t4.a_2 $ENTRIES = t4.b_2.a(values());
}
