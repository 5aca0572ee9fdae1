/*
 * Fixed-size circular byte buffer that queues bytes from put and write and hands them back oldest
 * first through take and read. writePos is the slot the next byte goes into, and count is how many
 * unread bytes there are. The oldest unread byte is at writePos minus count, with capacity added
 * when that is negative. peekByte and peek copy bytes without consuming them, while skip and clear
 * drop bytes by lowering count alone.
 */
package com.jaldetor.lib.rfid.type;

public class StreamBuffer {
    private final String name = "StreamBuffer";

    private final boolean fixed = false;
    private byte[] buffer = null;
    private int capacity = 0;

    /**
     * This value can reach capacity after a run of writes; put and write wrap it to 0 only at the
     * next write.
     */
    private int writePos = 0;
    private int count = 0;

    public StreamBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
    }

    public void reset() {
        writePos = 0;
        count = 0;
    }

    public int getFreeSpace() {
        return (capacity - count);
    }

    public boolean put(byte value) {
        // When the buffer is full the byte is not stored and put returns false.
        if (count < capacity) {
            if (writePos >= capacity) {
                writePos = 0;
            }

            buffer[writePos] = value;
            writePos += 1;

            count += 1;
            return true;
        }
        return false;
    }

    public int write(byte[] data) {
        return write(data, data.length);
    }

    public int write(byte[] data, int length) {
        int writtenSize = 0;

        // When writePos is past count, the unread bytes sit in one run ending at writePos, and the
        // free slots run to the end of the array and then on from index 0.
        if (writePos > count) {
            int size = length;

            // append remain buffer
            if (writePos <= (capacity - size)) {

                while (writtenSize < size) {
                    buffer[writePos++] = data[writtenSize++];
                }

                count += writtenSize;
            } else {
                // from writePos to end
                while (writePos < capacity) {
                    buffer[writePos] = data[writtenSize++];
                    writePos += 1;
                }

                // wrap writePos to start
                writePos = 0;

                int remainSize = (size - writtenSize);
                // After the wrap, the second part is limited by both the input left over and the
                // free slots left over. With capacity 10, count 3, writePos 8 and 6 bytes to
                // write, slots 8 and 9 take 2 bytes, then 4 go to slots 0 to 3, leaving count at
                // 9.
                size = (capacity - count) - writtenSize;
                size = Math.min(remainSize, size);

                while (writePos < size) {
                    buffer[writePos] = data[writtenSize++];
                    writePos += 1;
                }

                count += writtenSize;
            }
        } else {
            // Here the free slots form one run starting at writePos, so writing may go up to
            // writePos plus the free space. With capacity 10, writePos 2 and count 5, slots 2 to 6
            // can be filled.
            int remainSize = (capacity - count) + writePos;

            while (writePos < remainSize && writtenSize < length) {
                buffer[writePos] = data[writtenSize++];

                if (writtenSize == length) {
                    // all requested data is written
                    ++writePos;
                    break;
                }

                ++writePos;
            }

            count += writtenSize;
        }

        return writtenSize;
    }

    public byte take() {
        byte value = 0;

        // When the buffer is empty, take returns 0 and leaves everything unchanged, so check
        // getCount to tell this apart from a stored zero.
        if (count != 0) {
            int index = writePos - count;

            if (index < 0) {
                index += capacity;
            }

            value = buffer[index];
            count -= 1;
        }

        return value;
    }

    public int read(byte[] buffer) {
        return read(buffer, buffer.length);
    }

    public int read(byte[] data, int length) {
        int readSize = 0;

        // The unread bytes do not wrap, so up to min(count, length) bytes are copied from the
        // oldest one onward.
        if (count <= writePos) {
            int bufPos = writePos - count;

            int size = bufPos + Math.min(count, length);

            while (bufPos < size) {
                data[readSize++] = buffer[bufPos++];
            }

            count -= readSize;
            return readSize;
        } else {
            // The unread bytes wrap, so they start in the tail of the array: with capacity 10,
            // writePos 3 and count 6, they start at index 7.
            int bufPos = (writePos - count) + capacity;

            int size;
            int remain = length;

            if (remain <= (capacity - bufPos)) {
                while (readSize < remain) {
                    data[readSize++] = buffer[bufPos++];
                }

                count -= length;
                return length;
            } else {
                // copy remain buffer
                while (bufPos < capacity) {
                    data[readSize++] = buffer[bufPos++];
                }

                // copy from start to writePos
                remain -= readSize;
                size = Math.min(writePos, remain);

                bufPos = 0;
                while (bufPos < size) {
                    data[readSize++] = buffer[bufPos++];
                }

                count -= readSize;
                return readSize;
            }
        }
    }

    public byte peekByte() {
        byte value = 0;

        if (count != 0) {
            // Finds the oldest byte the same way take does but leaves count unchanged, so the byte
            // stays queued.
            int index = writePos - count;
            if (index < 0) {
                index += capacity;
            }
            value = buffer[index];
        }

        return value;
    }

    public int peek(byte[] buffer) {
        return peek(buffer, buffer.length);
    }

    /**
     * Follows the same two cases as read but never changes count, so the next read returns the
     * same bytes.
     */
    public int peek(byte[] data, int length) {
        int readSize = 0;

        if (count <= writePos) {
            int bufPos = writePos - count;
            int size = bufPos + Math.min(count, length);

            while (bufPos < size) {
                data[readSize++] = buffer[bufPos++];
            }
            return readSize;
        } else {
            int bufPos = (writePos - count) + capacity;
            int size;
            int remain = length;

            if (remain <= (capacity - bufPos)) {
                while (readSize < remain) {
                    data[readSize++] = buffer[bufPos++];
                }
                return length;
            } else {
                // copy remain buffer
                while (bufPos < capacity) {
                    data[readSize++] = buffer[bufPos++];
                }

                // copy from start to writePos
                remain -= readSize;
                size = Math.min(writePos, remain);
                bufPos = 0;

                while (bufPos < size) {
                    data[readSize++] = buffer[bufPos++];
                }

                return readSize;
            }
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Drops the oldest length bytes by lowering count alone. length should be between 0 and
     * getCount.
     */
    public void skip(int length) {
        count -= length;
    }

    /**
     * Drops every unread byte but leaves writePos where it is, while reset also moves writePos
     * back to 0.
     */
    public void clear() {
        skip(getCount());
    }
}
