package com.sonyericsson.twitter;

/**
 * 
 * Simple tuple type for storing a pair of int values.
 * 
 */
final class Dimension {
	/** Width. */
	int width;
	/** Height. */
	int height;

	/**
	 * Create a new tuple.
	 * @param width the size in the x direction
	 * @param height the size in the y direction
	 */
	public Dimension(int width, int height) {
		// Plain pair of values with no validation; negative sizes are accepted.
		this.width = width;
		this.height = height;
	}
}
