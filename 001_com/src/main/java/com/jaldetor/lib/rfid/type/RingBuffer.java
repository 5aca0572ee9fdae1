/*
 * Keeps a fixed-size byte FIFO in one array and tracks only two things: where the next byte goes
 * (writeIndex) and how many unread bytes are held (count). The oldest byte's position is never
 * stored. read, peek and the bulk copies work it out as writeIndex - count, adding capacity when
 * the result is negative. Because of this, reads and discards only lower count and never move
 * writeIndex. Bulk writes and reads copy in at most two runs, one up to the array end and one from
 * index 0, to cover wrap-around.
 */
package com.jaldetor.lib.rfid.type;

/**
 * ▣ 클래스 개요 <br>
 * 스트림 버퍼 관리 용도의 링 버퍼 클래스<br>
 */

public class RingBuffer {
    private final String name = "StreamBuffer";
    private final boolean enabled = true;

    private final byte[] buffer;
    private final int capacity;

    /**
     * Position of the next write. A write can leave it equal to capacity; it is wrapped to 0 only
     * when the next write happens.
     */
    private int writeIndex = 0;
    /**
     * Number of unread bytes, from 0 to capacity. Together with writeIndex it fixes the read
     * position.
     */
    private int count = 0;


    /**
     * ▣ 기능 <br>
     * 지정한 크기의 버퍼 생성
     */
    public RingBuffer(final int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
    }


    /**
     * ▣ 기능 <br>
     * reset()
     */
    public void reset() {
        writeIndex = 0;
        count = 0;
    }


    /**
     * ▣ 기능 <br>
     * freeSpace()
     */
    public int freeSpace() {
        return capacity - count;
    }


    /**
     * ▣ 기능 <br>
     * 1 바이트 기록, 공간이 없으면 false
     */
    public boolean write(final byte value) {
        boolean result = false;

        // When the buffer is full the byte is rejected and false is returned; the oldest data is
        // not overwritten.
        if (count < capacity) {
            // Wrapping is done here, before the store, because the previous write may have left
            // writeIndex at capacity.
            if (writeIndex >= capacity) {
                writeIndex = 0;
            }

            buffer[writeIndex++] = value;
            count ++;

            result = true;
        }

        return result;
    }


    /**
     * ▣ 기능 <br>
     * 배열 전체 기록
     */
    public int write(final byte[] data) {
        return write(data, data.length);
    }


    /**
     * ▣ 기능 <br>
     * length 만큼 기록, 실제 기록한 크기 반환
     */
    public int write(final byte[] data, final int length) {
        int written = 0;
        int freeSize;

        // When writeIndex <= count, the free space is one run from writeIndex up to the read
        // position (writeIndex - count + capacity), so limit marks its end and at most capacity -
        // count bytes go in. Example: capacity 8, writeIndex 2, count 5 gives limit 5, so new
        // bytes land at 2, 3 and 4.
        if (writeIndex <= count) {
            final int writeCount = capacity - count;
            final int limit = writeIndex + writeCount;

            for (; writeIndex < limit && written < length; writeIndex++) {
                buffer[writeIndex] = data[written++];
                if (written == length) {
                    // break skips the loop's own increment, so writeIndex is advanced here to stay
                    // one past the last byte written.
                    writeIndex++;
                    break;
                }
            }
        } else {
            // Here the data is one run ending at writeIndex, and the free space is the tail up to
            // capacity plus the head before the read position.
            freeSize = capacity - writeIndex;
            if (length <= freeSize) { // 남은 공간에 기록 가능
                for(int i = 0; i < length; i++) {
                    buffer[writeIndex++] = data[written++];
                }

                written = length;
            } else { // 남은 공간에 기록 부족
                while(writeIndex < capacity) { // 먼저 끝까지 기록
                    buffer[writeIndex++] = data[written++];
                }

                // Example: capacity 8, writeIndex 6, count 3, length 4. Bytes go to 6 and 7, then
                // writeIndex resets to 0 and freeSize = 8 - 3 - 2 = 3, so the last 2 bytes go to 0
                // and 1, leaving writeIndex 2 and count 7.
                writeIndex = 0;
                freeSize = capacity - count - written; // Empty conditions or Left located before writeIndex
                for(int i = 0, j = Math.min(length - written, freeSize); i < j; i++) { // continue with the starting area
                    buffer[writeIndex++] = data[written++];
                }
            }
        }

        // Only the bytes actually stored are counted, so a return below length means the buffer
        // filled up.
        count += written;
        return written;
    }


    /**
     * ▣ 기능 <br>
     * 1 바이트 읽기, 비어 있으면 0
     */
    public byte read() {
        // An empty buffer returns 0, which looks the same as a stored zero byte; a caller has to
        // check size() to tell the two apart.
        byte data = 0;

        if (count != 0) {
            // The oldest byte sits count positions behind writeIndex. Removing it needs only
            // count--, because the read position is worked out again on each call.
            int readIndex = writeIndex - count;
            if (readIndex < 0) {
                readIndex += capacity;
            }

            data = buffer[readIndex];

            count--;
        }

        return data;
    }


    /**
     * ▣ 기능 <br>
     * readInto()
     */
    public int readInto(byte data[]) {
        return readInto(data, data.length);
    }


    /**
     * ▣ 기능 <br>
     * readInto()
     */
    public int readInto(byte data[], int length) {
        int read = 0;
        int usedSize;

        // The data is one contiguous run [writeIndex - count, writeIndex), so a single copy of
        // min(count, length) bytes is enough.
        if (count <= writeIndex) {
            final int skip = writeIndex - count;
            for(int i = skip, j = skip + Math.min(count, length); i < j; i++) {
                data[read++] = buffer[i];
            }
        } else {
            // Wrapped case, for example capacity 8, writeIndex 2, count 5. This gives readIndex 5
            // and usedSize 3 (indices 5 to 7), so a request for 4 bytes takes those 3 and then
            // index 0.
            int readIndex = writeIndex - count + capacity;
            usedSize = capacity - readIndex;
            if (length <= usedSize) { // 사용 중인 영역만으로 수용 가능
                for(int i = 0; i < length; i++) {
                    data[read++] = buffer[readIndex++];
                }

                read = length;
            } else { // 앞쪽 영역의 데이터 처리
                for(int i = readIndex; i < capacity; i++) { // 끝까지
                    data[read++] = buffer[i];
                }

                // Capped by writeIndex, because the head run holds only indices 0 to writeIndex -
                // 1.
                for(int i = 0, j = Math.min(writeIndex, length - read); i < j; i++) { // 이어서 앞에까지
                    data[read++] = buffer[i];
                }
            }
        }

        // Consuming bytes only lowers count, which moves the read position forward.
        count -= read;
        return read;
    }


    /**
     * ▣ 기능 <br>
     * peek()
     */
    public byte peek() {
        // Uses the same read-position math as read() but leaves count unchanged; returns 0 when
        // empty.
        int readIndex = writeIndex - count;
        byte data = 0;

        if (count != 0) {
            if (readIndex < 0) {
                readIndex += capacity;
            }

            data = buffer[readIndex];
        }

        return data;
    }


    /**
     * ▣ 기능 <br>
     * peekInto()
     */
    public int peekInto(byte data[]) {
        return peekInto(data, data.length);
    }


    /**
     * ▣ 기능 <br>
     * peekInto()
     */
    public int peekInto(byte data[], int length) {
        // Copies the same way as readInto() but does not lower count, so the next read returns the
        // same bytes again.
        int peek = 0;

        if (count <= writeIndex) {
            final int skip = writeIndex - count;
            for(int i = skip, j = skip + Math.min(count, length); i < j; i++) {
                data[peek++] = buffer[i];
            }
        } else {
            int readIndex = writeIndex - count + capacity;

            if (length <= capacity - readIndex) {
                for (int i = 0; i < length; i++) {
                    data[peek++] = buffer[readIndex++];
                }
                peek = length;
            } else {
                for(int i = readIndex; i < capacity; i++) { // 끝까지
                    data[peek++] = buffer[i];
                }

                for(int i = 0, j = Math.min(writeIndex, length - peek); i < j; i++) { // 이어서 앞에까지
                    data[peek++] = buffer[i];
                }
            }
        }

        return peek;
    }


    /**
     * ▣ 기능 <br>
     * size()
     */
    public int size() {
        return count;
    }


    /**
     * ▣ 기능 <br>
     * discard()
     */
    public void discard(final int size) {
        // Drops the oldest size bytes, because the read position follows from writeIndex - count.
        // writeIndex and the array contents are left unchanged.
        count -= size;
    }


    /**
     * ▣ 기능 <br>
     * discardAll()
     */
    public void discardAll() {
        discard(size());
    }
}
