package com.sonyericsson.twitter;

/**
 * A pair of integer values.
 */
final class IntPair
{
    /** The first value. */
    int x;

    /** The second value.*/
    int y;

    /**
     * Creates a new value pair.
     *
     * @param aX
     *            The first value.
     * @param aY
     *            The second value.
     */
    public IntPair(final int aX, final int aY)
    {
        // Plain mutable holder; both fields are package-visible and can change after construction.
        this.x = aX;
        this.y = aY;
    }
}
