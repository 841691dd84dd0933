/*
 * A plain pair of public int fields: a value and a label id.
 */
package unnamed;

public final class Option {
    public int value;
    public int labelId;
}
