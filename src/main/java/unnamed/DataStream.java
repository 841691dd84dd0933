/*
 * Interface for a named byte stream offering write, read into a buffer, and flush.
 */
package unnamed;

public interface DataStream
{

	String getName();

	void write(byte buffer[], int offset, int length);

	int read(byte buffer[], int offset);

	void flush();
}
