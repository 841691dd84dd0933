/*
 * Marker type that adds no members of its own to DataStream.
 */
package unnamed;

public interface Navigable extends DataStream
{
}
