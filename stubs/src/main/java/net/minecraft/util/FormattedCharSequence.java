// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence: a type only.
package net.minecraft.util;

/**
 * Minecraft's accept takes a FormattedCharSink that also gets position and style.
 */
@FunctionalInterface
public interface FormattedCharSequence {
    /** accept: hands each code point with its style to the sink; false stops. */
    boolean m_13731_(java.util.function.IntPredicate sink);
}
