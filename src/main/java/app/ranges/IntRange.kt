/*
 * A closed integer range with step 1; any range whose first exceeds last is empty, and all empty
 * ranges compare equal.
 */
package app.ranges

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
                this.first == other.first && this.last == other.last)

    /**
     * All empty ranges share hash -1, which matches equals; 2..5 hashes to 31*2+5 = 67.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * first + last

    override fun toString(): String = "$first..$last"

    public companion object {
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
