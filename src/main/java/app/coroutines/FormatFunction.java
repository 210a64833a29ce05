/*
 * Formats a byte as hex text; the constructor does not keep kind.
 */
package app.coroutines;

import java.util.function.Function;

/** Turns a byte into text. Kind 1, the only one, gives two lower-case hex digits (-1 gives ff). */
public final class FormatFunction implements Function<Byte, CharSequence> {
    public FormatFunction(int kind) {
    }

    @Override
    public CharSequence apply(Byte b) {
        // %x reads a Byte as unsigned 8-bit, so 10 gives 0a and -128 gives 80.
        return String.format("%02x", b);
    }
}
