/*
 * Builds a Pair from two arguments as a function object, shared through one static instance.
 */
package app.pairs

import kotlin.jvm.internal.Lambda

class PairFunction : Lambda<Pair<Any?, Any?>>(2), Function2<Any?, Any?, Pair<Any?, Any?>> {

    override fun invoke(p0: Any?, p1: Any?): Pair<Any?, Any?> {
        return p0 to p1
    }
    companion object{
        /**
         * JvmField lets Java code read instance as a static field, without a getter.
         */
        @JvmField
        val instance = PairFunction();
    }

}
