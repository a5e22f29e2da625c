package com.renvanex.netlibsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {

    private static final int DEFAULT_SIZE = 256;
    private final ByteArrayPool mPool;

    /**
     * Constructs a new PoolingByteArrayOutputStream. The buffer capacity is
     * initially 256 bytes, though its size increases if necessary.
     */
    public PoolingByteArrayOutputStream(final ByteArrayPool pool) {
        this(pool, DEFAULT_SIZE);
    }

    /**
     * Constructs a new {@code ByteArrayOutputStream} with a default size of
     * {@code size} bytes. The buffer capacity is initially at least
     * {@code size} bytes (never less than 256), though its size increases if necessary.
     *
     * @param size the initial size.
     */
    public PoolingByteArrayOutputStream(final ByteArrayPool pool, int size) {
        mPool = pool;
        buf = mPool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    /**
     * Grows the pooled buffer before a write, so the base class never reallocates buf itself and
     * every array it holds comes from mPool.
     */
    private void expand(final int byteCount) {
        /* Can the buffer handle @byteCount more bytes, if not expand it */
        if (count + byteCount <= buf.length) {
            return;
        }

        // Requests double the needed size to cut pool round trips; e.g. count 200 plus 100 bytes
        // asks for 600. The old array goes back to the pool only after its bytes are copied.
        byte[] newBuffer = mPool.getBuf((count + byteCount) * 2);
        System.arraycopy(buf, 0, newBuffer, 0, count);
        mPool.returnBuf(buf);
        buf = newBuffer;
    }


    @Override
    public void close() throws IOException {
        // The array is handed back to the pool, so buf is cleared to stop this stream from using
        // it again.
        mPool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        mPool.returnBuf(buf);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Must run before super.write, which would otherwise grow buf with a non-pooled array.
        expand(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        expand(1);
        super.write(oneByte);
    }
}
