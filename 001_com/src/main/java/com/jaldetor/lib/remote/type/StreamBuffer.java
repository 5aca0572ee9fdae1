/*
 * Stores bytes in a fixed-capacity circular array that is filled and drained in first-in,
 * first-out order. The read position is derived as writeIndex minus size, wrapped by capacity, so
 * reads never move writeIndex. Writes stop at the free space and return how many bytes they took.
 * Peeks copy like reads without consuming, and skip drops unread bytes by shrinking size alone. No
 * method is synchronized.
 */
package com.jaldetor.lib.remote.type;

// Fixed-size ring buffer: writeIndex is the next write position, size the number of unread bytes.
public class StreamBuffer {

    private final String label = "StreamBuffer";
    private final boolean enabled = true;

    private final byte[] data;
    private final int capacity;
    private int writeIndex = 0;
    private int size = 0;

    public StreamBuffer(int capacity) {
        this.capacity = capacity;
        data = new byte[capacity];
    }

    public void clear() {
        writeIndex = 0;
        size = 0;
    }

    public int getFreeSpace() {
        int freeSpace = capacity - size;

        return freeSpace;
    }

    /**
     * Returns false and stores nothing when full. writeIndex wraps lazily: a write can leave it
     * equal to capacity, and it is reset to 0 only before the next write.
     */
    public boolean writeByte(byte ch) {
        if (size < capacity) {
            if (writeIndex >= capacity) {
                writeIndex = 0;
            }

            data[writeIndex] = ch;
            ++writeIndex;
            ++size;

            return true;
        }

        return false;
    }

    public int writeBytes(byte[] bytes) {
        return writeBytes(bytes, bytes.length);
    }

    /**
     * Copies at most the free space and returns the count taken. When writeIndex > size the unread
     * bytes sit before writeIndex, so free space is the tail plus the start of the array. Example:
     * capacity 8, writeIndex 5, size 2, writing 6 fills slots 5..7, wraps, then fills min(3,
     * 8-2-3)=3 slots 0..2.
     */
    public int writeBytes(byte[] bytes, int dataLen) {
        int writeCount = 0;
        if (writeIndex > size) {
            if (dataLen <= capacity - writeIndex) {
                for (int i = 0; i < dataLen; i++) {
                    data[writeIndex++] = bytes[i];
                }

                size += dataLen;
                writeCount = dataLen;
            } else {
                while (writeIndex < capacity) {
                    data[writeIndex] = bytes[writeCount++];
                    writeIndex++;
                }

                writeIndex = 0;

                int leftWriteLen = dataLen - writeCount;
                leftWriteLen = Math.min(leftWriteLen, capacity - size - writeCount);
                while (writeIndex < leftWriteLen) {
                    data[writeIndex] = bytes[writeCount++];
                    writeIndex++;
                }

                size += writeCount;
            }

        } else {
            // Here the free slots run contiguously from writeIndex. Example: capacity 8,
            // writeIndex 2, size 5 gives endOffset 5, so only slots 2..4 can be written. An empty
            // buffer after clear gives 0..capacity.
            int endOffset = capacity - size + writeIndex;

            while (writeIndex < endOffset && writeCount < dataLen) {
                data[writeIndex] = bytes[writeCount++];

                if (writeCount == dataLen) {
                    writeIndex++;
                    break;
                }
                writeIndex++;
            }

            size += writeCount;

        }

        return writeCount;
    }

    public byte readByte() {
        // An empty buffer returns 0, the same as a stored zero byte; getSize tells the two apart.
        if (size == 0) {
            return 0;
        }

        // Oldest unread byte: capacity 8, writeIndex 2, size 5 gives -3, which wraps to slot 5.
        int readOffset = writeIndex - size;
        if (readOffset < 0) {
            readOffset += capacity;
        }

        byte data = this.data[readOffset];
        size--;

        return data;
    }

    public int readBytes(byte[] retBuf) {
        return readBytes(retBuf, retBuf.length);
    }

    /**
     * Returns up to dataLen of the oldest bytes. If size <= writeIndex they lie contiguously just
     * before writeIndex. Otherwise they start at writeIndex - size + capacity and wrap. Example:
     * capacity 8, writeIndex 2, size 5 reads slots 5..7 first, then min(2, dataLen - 3) bytes from
     * slot 0.
     */
    public int readBytes(byte[] retBuf, int dataLen) {
        int readCount = 0;
        if (size <= writeIndex) {
            int offset = writeIndex - size;
            int endOffset = offset + Math.min(size, dataLen);
            while (offset < endOffset) {
                retBuf[readCount++] = data[offset++];
            }

            size -= readCount;
        } else {
            int offset = writeIndex - size + capacity;
            if (dataLen <= capacity - offset) {
                while (readCount < dataLen) {
                    retBuf[readCount++] = data[offset++];
                }

                size -= dataLen;
                readCount = dataLen;
            } else {
                while (offset < capacity) {
                    retBuf[readCount++] = data[offset++];
                }

                // Continue with the wrapped part at the start of the buffer
                int endOffset = Math.min(writeIndex, dataLen - readCount);
                for (int i = 0; i < endOffset; i++) {
                    retBuf[readCount++] = data[i];
                }

                size -= readCount;
            }

        }

        return readCount;
    }

    public byte peekByte() {
        if (size == 0) {
            return 0;
        }

        int readOffset = writeIndex - size;
        if (readOffset < 0) {
            readOffset += capacity;
        }

        return this.data[readOffset];
    }

    public int peekBytes(byte[] retBuf) {
        return peekBytes(retBuf, retBuf.length);
    }

    /**
     * Mirrors readBytes branch for branch but leaves size unchanged, so the next read or peek
     * returns the same bytes again.
     */
    public int peekBytes(byte[] retBuf, int dataLen) {
        int readCount = 0;
        if (size <= writeIndex) {
            int offset = writeIndex - size;
            int endOffset = offset + Math.min(size, dataLen);
            while (offset < endOffset) {
                retBuf[readCount++] = data[offset++];
            }

        } else {
            int offset = writeIndex - size + capacity;
            if (dataLen <= capacity - offset) {
                while (readCount < dataLen) {
                    retBuf[readCount++] = data[offset++];
                }

                readCount = dataLen;
            } else {
                while (offset < capacity) {
                    retBuf[readCount++] = data[offset++];
                }

                // Continue with the wrapped part at the start of the buffer
                int endOffset = Math.min(writeIndex, dataLen - readCount);
                for (int i = 0; i < endOffset; i++) {
                    retBuf[readCount++] = data[i];
                }

            }

        }

        return readCount;
    }

    public int getSize() {
        return size;
    }

    /**
     * A request larger than size, or not positive, is ignored entirely rather than clamped.
     */
    public void skip(int skipSize) {
        if ((skipSize > 0) && (size >= skipSize)) {
            size -= skipSize;
        }

    }

    /**
     * Unlike clear, this keeps writeIndex; with size 0 the derived read position equals
     * writeIndex, so the buffer counts as empty either way.
     */
    public void discardAll() {
        skip(getSize());
    }

}
