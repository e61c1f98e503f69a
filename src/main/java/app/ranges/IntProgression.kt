package app.ranges

/**
 * A progression from start towards endInclusive by step; it is empty when start lies past
 * endInclusive in the direction of step.
 */
public open class IntProgression internal constructor(start: Int, endInclusive: Int, private val step: Int) {

    public val first: Int = start

    public val last: Int = endInclusive

    public open fun isEmpty(): Boolean = if (step > 0) first > last else first < last
}
