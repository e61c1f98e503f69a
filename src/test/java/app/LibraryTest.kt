/*
 * Checks equality and emptiness of IntRange, substring search with and without case folding, and
 * reading a whole Reader into a String.
 */
package app

import app.io.readText
import app.ranges.IntRange
import app.strings.contains
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.StringReader

/** The library calls that the app's text checks rest on: app.ranges, app.strings and app.io. */
class LibraryTest {

    @Test
    fun emptyRangesAreEqualAndOthersByBounds() {
        assertTrue(IntRange(5, 2).isEmpty())
        // Any empty range, here 5..2, equals IntRange.EMPTY and shares its hash code.
        assertEquals(IntRange.EMPTY, IntRange(5, 2))
        assertEquals(IntRange.EMPTY.hashCode(), IntRange(5, 2).hashCode())
        assertEquals(IntRange(1, 3), IntRange(1, 3))
        assertNotEquals(IntRange(1, 3), IntRange(1, 4))
        // 3..3 holds the one value 3.
        assertFalse(IntRange(3, 3).isEmpty())
    }

    @Test
    fun containsWithAndWithoutIgnoreCase() {
        val answer = "{\"af_status\":\"Non-organic\"}"
        assertTrue(answer.contains("Non-organic"))
        assertFalse(answer.contains("NON-ORGANIC"))
        assertTrue(answer.contains("NON-ORGANIC", ignoreCase = true))
        assertTrue(StringBuilder(answer).contains(StringBuilder("organic\"}")))
        // Case is folded, but the trailing x lies past the end of the answer.
        assertFalse(answer.contains("Organic\"}x", ignoreCase = true))
        // The empty string is found in any string.
        assertTrue(answer.contains(""))
    }

    @Test
    fun readTextOfEmptyAndNonEmptyReaders() {
        assertEquals("", StringReader("").readText())
        // 3000 lines of 5 characters, 15000 in all.
        val long = "line\n".repeat(3000)
        assertEquals(long, StringReader(long).readText())
    }
}
