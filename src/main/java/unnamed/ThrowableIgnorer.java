/*
 * Kotlin one-argument function object that casts its argument to Throwable and returns null, for
 * either preset variant.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ThrowableIgnorer
extends Lambda
implements Function1
{
    /**
     * Selects the branch taken in invoke; only 0 and 1 are handled.
     */
    public final int variant;
    
    public static final ThrowableIgnorer zeroVariant = new ThrowableIgnorer(0);
    public static final ThrowableIgnorer oneVariant = new ThrowableIgnorer(1);
    
    public ThrowableIgnorer(final int variant) {
        super(1);
        this.variant = variant;
    }
    
    // Both known variants accept a Throwable and discard it
    @Override
    public final Object invoke(Object p1) {
        int variant = this.variant;
        if (variant != 0) {
            if (variant != 1) {
                // Throwing null raises a NullPointerException.
                throw null;
            }
            // A non-Throwable argument fails this cast with ClassCastException; null passes.
            final Throwable t = (Throwable) p1;
            return null;
        }
        else {
            final Throwable t2 = (Throwable) p1;
            return null;
        }
    }
}
