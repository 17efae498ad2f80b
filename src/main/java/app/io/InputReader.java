/*
 * Declares reads of one byte or one boolean, each may throw IOException.
 */
package app.io;

import java.io.IOException;

public interface InputReader
{
    byte readByte() throws IOException;
    boolean readBoolean() throws IOException;
}
