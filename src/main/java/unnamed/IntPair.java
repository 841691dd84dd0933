package unnamed;

/**
 * Two public ints with no further behaviour.
 */
public final class IntPair {
    public int first;
    public int second;
}
