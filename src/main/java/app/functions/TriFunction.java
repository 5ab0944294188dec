/*
 * Generic over three parameter types; adds nothing beyond a_2.
 */
package app.functions;

import o4.a_2;

public interface TriFunction<P1,P2,P3,R> extends a_2<R>{
}
