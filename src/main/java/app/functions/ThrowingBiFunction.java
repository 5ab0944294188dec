/*
 * Two-argument function type whose invoke may throw any Throwable.
 */
package app.functions;

import o4.a_2;

public interface ThrowingBiFunction<P1,P2,R> extends a_2<R>{

	R invoke(P1 p1, P2 p2) throws Throwable;
}
