/*
 * Finds a pattern inside a char sequence: contains and indexOf pick a search path, and
 * indexOfCharSequence tries each candidate index, comparing the pattern's start against the text
 * with a region match.
 */
package app.strings

/**
 * Returns the last valid character index in this char sequence.
 *
 * This is equivalent to `length - 1`.
 * If this char sequence is empty, the result is `-1`.
 */
public val CharSequence.lastIndex: Int get() = this.length - 1

internal fun CharSequence.regionMatchesImpl(thisOffset: Int, other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    // Rejects negative offsets and regions that run past either sequence; with this.length 6,
    // thisOffset 3 and length 4, 3 > 2, so it returns false.
    if (otherOffset < 0 || thisOffset < 0 || thisOffset > this.length - length || otherOffset > other.length - length)
        return false

    for (index in 0 until length)
        if (!this[thisOffset + index].equals(other[otherOffset + index], ignoreCase = ignoreCase))
            return false

    return true
}

private fun CharSequence.indexOfCharSequence(sequence: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean, last: Boolean = false): Int {
    // The forward search spans start..length inclusive, so an empty pattern can match at the end;
    // the backward range runs from startIndex down to endIndex.
    val indices = if (!last) startIndex.coerceAtLeast(0)..endIndex.coerceAtMost(this.length) else startIndex.coerceAtMost(this.lastIndex).downTo(endIndex.coerceAtLeast(0))

    // Two Strings use String.regionMatches; other sequences are compared char by char.
    if (this is String && sequence is String) {
        for (index in indices) {
            if (sequence.regionMatches(0, this, index, sequence.length, ignoreCase))
                return index
        }
    } else {
        for (index in indices) {
            if (sequence.regionMatchesImpl(0, this, index, sequence.length, ignoreCase))
                return index
        }
    }

    return -1
}

public fun CharSequence.indexOf(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int =
    if (ignoreCase || this !is String) indexOfCharSequence(string, startIndex, this.length, ignoreCase, last = false)
    else (this as java.lang.String).indexOf(string, startIndex)

public fun CharSequence.contains(other: CharSequence, ignoreCase: Boolean = false): Boolean =
    if (other is String) indexOf(other, ignoreCase = ignoreCase) >= 0
    else indexOfCharSequence(other, 0, length, ignoreCase) >= 0
