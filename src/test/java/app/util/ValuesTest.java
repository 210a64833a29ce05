/*
 * Checks equality, hash codes and toString output for Result, Failure, Pair and Triple.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

/** Equality, hash and text of the app.util values. */
public class ValuesTest {

    @Test
    public void valuesCompareHashAndPrintAsDocumented() {
        IOException boom = new IOException("x");
        assertEquals(new Result<>(new Failure(boom)), new Result<>(new Failure(boom)));
        // Failures compare by exception identity: two IOExceptions with the same message are not
        // equal.
        assertNotEquals(new Failure(boom), new Failure(new IOException("x")));
        assertEquals(new Result<>(null), new Result<>(null));
        // A Result holding null hashes to 0.
        assertEquals(0, new Result<>(null).hashCode());
        assertEquals("Success(1)", new Result<>(1).toString());
        assertEquals("Failure(java.io.IOException: x)", new Result<>(new Failure(boom)).toString());
        assertSame(boom, Result.Companion.exceptionOf(new Failure(boom)));
        // exceptionOf returns the exception only when given a Failure itself. A Result that wraps
        // a Failure yields null.
        assertNull(Result.Companion.exceptionOf(new Result<>(new Failure(boom))));

        assertEquals("(a, 1)", new Pair<>("a", 1).toString());
        assertEquals("(a, 1, null)", new Triple<>("a", 1, null).toString());
    }
}
