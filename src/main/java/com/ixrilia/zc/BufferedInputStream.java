package com.ixrilia.zc;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream.
 */
final class BufferedInputStream extends InputStream {

    /**
     * The default value for the buffer size of a BufferedInputStream.
     */
    public static final int DEFAULT_BUFFER_SIZE = 500;

    /** The thing we are buffering input for */
    private InputStream in;


    /** The buffer containing the current bytes read from the target InputStream. */
    private byte[] buffer;

    /** The index of the next character to read from the input buffer. */
    private int nextByteIdx = 0;

    /** The number of bytes currently available in the buffer. */
    private int numBytes = 0;

    /**
     * Create a BufferedInputStream with the default buffer size.
     * @param in
     *          underlying input stream
     */
    BufferedInputStream(InputStream in) {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Create a BufferedInputStream with the specified buffer size.
     * @param in
     *          underlying input stream
     * @param size
     *          buffer size
     * @exception IllegalArgumentException
     *              if size <= 0.
     */
    BufferedInputStream(InputStream in, int size) {
        if (in == null) {
            throw new NullPointerException();
        }
        if (size <= 0) {
            throw new IllegalArgumentException();
        }
        this.in = in;
        buffer = new byte[size];
    }

    /**
     * Returns the bytes left in the buffer plus those available from the underlying stream.
     */
    public int available() throws IOException {
        return numBytes - nextByteIdx + in.available();
    }

    /**
     * Closes only the underlying stream; buffered bytes are left in place.
     */
    public void close() throws IOException {
        in.close();
    }

    /**
     * Refills the whole buffer when it is empty; a read of 0 bytes from the underlying stream
     * would leave numBytes at 0 and then return a stale buffer[0].
     */
    public int read() throws IOException {
        if (nextByteIdx >= numBytes) {
            // The buffer is empty; no free bytes.
            int numberOfBytesRead = in.read(buffer);
            if (numberOfBytesRead == -1) {
                return -1;
            }
            nextByteIdx = 0;
            numBytes = numberOfBytesRead;
        }
        // Masking turns a signed byte into 0..255 so that -1 is reserved for end of stream.
        return buffer[nextByteIdx++] & 0xFF;
    }

    /**
     * Always returns 0 and skips nothing, so callers that loop until bytes are skipped never
     * finish.
     */
    public long skip(long n) {
        // skipping is not supported
        return 0;
    }
}
