/*
 * Keeps a FIFO queue of bytes in a fixed array used as a ring. writePos is the next slot to fill
 * and size counts queued bytes, so the oldest byte sits at writePos - size, plus capacity when
 * that is negative. put and write append at writePos and wrap to index 0. readByte and read
 * consume by lowering size only, and peekByte and peek copy the same bytes without consuming.
 * discard and clear drop bytes the same way, while reset also rewinds writePos.
 */
package com.jaldetor.lib.remote.type;

// Fixed-capacity circular byte buffer.
public class StreamBuffer {
    private final String name = "StreamBuffer";
    private final boolean enabled = false;

    private byte[] buffer = null;

    private int capacity = 0;

    /**
     * Can equal capacity after the last slot is filled. The next put or write wraps it lazily, and
     * readers still get a valid start index of capacity - size.
     */
    private int writePos = 0;
    private int size = 0;

    public StreamBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
    }

    public void reset() {
        writePos = 0;
        size = 0;
    }

    public int getFreeSpace() {
        return this.capacity - this.size;
    }

    public boolean put(byte byData) {
        if (this.size < this.capacity) {
            if (this.writePos >= this.capacity) {
                this.writePos = 0;
            }
            buffer[writePos++] = byData;
            this.size++;
            return true;
        }
        return false;
    }

    public int write(byte[] buffer) {
        return write(buffer, buffer.length);
    }

    /**
     * Copies up to length bytes, stopping when the ring is full, and returns how many were stored.
     * Example: capacity 8, writePos 6, size 4 (oldest at 2), length 5. remain is 2, so slots 6 and
     * 7 are filled and writePos wraps to 0. The second pass is capped at min(3, 8 - 4 - 2) = 2 for
     * slots 0 and 1, so 4 is returned and size becomes 8.
     */
    public int write(byte[] buffer, int length) {
        int index = 0;
        int writed = 0;

        // writePos > size means the oldest byte is at a positive index, so free space is the tail
        // from writePos plus the head before that oldest byte.
        if (this.writePos > this.size) {
            int remain = this.capacity - this.writePos;
            if (length <= remain) {
                for (int i = 0; i < length; i++) {
                    this.buffer[this.writePos++] = buffer[i];
                }
                writed = length;
            } else {
                while (this.writePos < this.capacity) {
                    this.buffer[this.writePos++] = buffer[index++];
                    writed++;
                }
                this.writePos = 0;
                remain = Math.min(length - index, this.capacity - this.size - index);
                while (this.writePos < remain) {
                    this.buffer[this.writePos++] = buffer[index++];
                    writed++;
                }
            }
        }
        else {
            // Here free slots run contiguously from writePos up to writePos plus the free space,
            // so no wrap is needed.
            int remain = (this.capacity - this.size) + this.writePos;
            writed = 0;
            while (this.writePos < remain && writed < length) {
                this.buffer[this.writePos++] = buffer[writed++];
                if (writed == length) {
                    break;
                }
            }
        }

        this.size += writed;

        return writed;
    }

    public byte readByte() {
        // An empty buffer also yields 0x00, so only getSize() tells that apart from a stored zero
        // byte.
        if (this.size == 0) {
            return 0x00;
        }

        int readPos = this.writePos - this.size;
        if (readPos < 0) {
            readPos += this.capacity;
        }
        this.size--;

        return this.buffer[readPos];
    }

    public int read(byte[] buffer) {
        return read(buffer, buffer.length);
    }

    /**
     * The destination must hold at least min(length, getSize()) bytes. Wrapped example: capacity
     * 8, writePos 3, size 6 gives readPos -3, so the oldest byte is at 5. For length 5 the tail
     * bytes 5 to 7 are copied, then min(3, 2) = 2 bytes from 0 to 1, and size drops to 1.
     */
    public int read(byte buffer[], int length) {
        int index = 0;
        if (this.size <= this.writePos) {
            int readPos = this.writePos - this.size;
            int realLength = Math.min(this.size, length);
            for (int i = readPos; i < readPos + realLength; i++) {
                buffer[index++] = this.buffer[i];
            }
        }
        else {
            int readPos = this.writePos - this.size;
            // capacity - (readPos + capacity) equals -readPos, the count of stored bytes before
            // the array end.
            if (length <= (this.capacity - (readPos + this.capacity))) {
                for (int i = 0; i < length; i++) {
                    buffer[index++] = this.buffer[readPos + this.capacity + i];
                }
            }
            else {
                for (int i = readPos + this.capacity; i < this.capacity; i++) {
                    buffer[index++] = this.buffer[i];
                }
                int remain = Math.min(this.writePos, length - index);
                for (int i = 0; i < remain; i++) {
                    buffer[index++] = this.buffer[i];
                }
            }
        }

        this.size -= index;

        return index;
    }

    public byte peekByte() {
        if (this.size == 0) {
            return 0x00;
        }

        int readPos = this.writePos - this.size;
        if (readPos < 0) {
            readPos += this.capacity;
        }

        return this.buffer[readPos];
    }

    public int peek(byte[] buffer) {
        return peek(buffer, buffer.length);
    }

    public int peek(byte buffer[], int length) {
        int index = 0;
        if (this.size <= this.writePos) {
            int readPos = this.writePos - this.size;
            int realLength = Math.min(this.size, length);
            for (int i = readPos; i < readPos + realLength; i++) {
                buffer[index++] = this.buffer[i];
            }
        }
        else {
            int readPos = this.writePos - this.size;
            if (length <= (this.capacity - (readPos + this.capacity))) {
                for (int i = 0; i < length; i++) {
                    buffer[index++] = this.buffer[readPos + this.capacity + i];
                }
            }
            else {
                for (int i = readPos + this.capacity; i < this.capacity; i++) {
                    buffer[index++] = this.buffer[i];
                }
                int remain = Math.min(this.writePos, length - index);
                for (int i = 0; i < remain; i++) {
                    buffer[index++] = this.buffer[i];
                }
            }
        }

        return index;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Drops the oldest length bytes by lowering size only. length is not checked, so it must lie
     * between 0 and getSize() to keep the ring consistent.
     */
    public void discard(int length) {
        this.size -= length;
    }

    /**
     * Unlike reset, this leaves writePos where it is, so later writes continue from the same slot.
     */
    public void clear() {
        discard(getSize());
    }
}
