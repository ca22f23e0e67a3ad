/*
 * Keeps records in a circular region of one file and rewrites the 16-byte header after every
 * change, so count, first and last can be reloaded when the file is opened again. add, remove,
 * clear and forEach are synchronized on the archive. Every position goes through wrapPosition
 * before it is read or written. first and last cache the position and length of the oldest and
 * newest records, and position 0 means no record, because the header fills bytes 0 to 15.
 */
package app.support;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

/**
 * A file of fixed size holding byte records in order, as a ring: adding a record that does not fit
 * drops the oldest ones. The file starts with a 16-byte header (file length, record count, first and
 * last record positions); each record is its 4-byte length, then its bytes, which may wrap round
 * from the end of the file to just after the header.
 */
final class ByteArchive {
    private static final int HEADER_LENGTH = 16;

    final RandomAccessFile raf;
    /**
     * Once the file exists, this comes from the header, not from the constructor argument.
     */
    private int fileLength;
    private int count;
    private ByteRange first;
    private ByteRange last;

    ByteArchive(File file, int fileLength) throws IOException {
        raf = new RandomAccessFile(file, "rw");
        // A file shorter than the header is treated as new: it is sized to fileLength and given an
        // empty header.
        if (raf.length() < HEADER_LENGTH) {
            raf.setLength(fileLength);
            this.fileLength = fileLength;
            writeHeader(0, 0, 0);
        }
        // The header is read back in both cases, so an existing file keeps its own length even
        // when a different fileLength is passed.
        raf.seek(0);
        this.fileLength = raf.readInt();
        count = raf.readInt();
        int firstPosition = raf.readInt();
        int lastPosition = raf.readInt();
        first = readRange(firstPosition);
        last = readRange(lastPosition);
    }

    /** Maps a position past the end of the file to where it continues after the header. */
    static int wrapPosition(ByteArchive archive, int position) {
        // Handles only one wrap, so position must stay below twice fileLength minus the header.
        // For example, with fileLength 100, position 104 maps to 20.
        return position < archive.fileLength ? position : HEADER_LENGTH + position - archive.fileLength;
    }

    static <T> T checkNotNull(T object, String name) {
        if (object == null) {
            throw new NullPointerException(name);
        }
        return object;
    }

    void readAt(int position, byte[] buffer, int offset, int length) throws IOException {
        position = wrapPosition(this, position);
        // before is the part that fits up to the end of the file, and the rest continues at byte
        // 16. For example, with fileLength 100, position 96 and length 8: 4 bytes come from 96 and
        // 4 from 16.
        int before = Math.min(length, fileLength - position);
        raf.seek(position);
        raf.readFully(buffer, offset, before);
        if (before < length) {
            raf.seek(HEADER_LENGTH);
            raf.readFully(buffer, offset + before, length - before);
        }
    }

    private void writeAt(int position, byte[] buffer, int offset, int length) throws IOException {
        position = wrapPosition(this, position);
        int before = Math.min(length, fileLength - position);
        raf.seek(position);
        raf.write(buffer, offset, before);
        if (before < length) {
            raf.seek(HEADER_LENGTH);
            raf.write(buffer, offset + before, length - before);
        }
    }

    private void writeHeader(int recordCount, int firstPosition, int lastPosition) throws IOException {
        raf.seek(0);
        raf.writeInt(fileLength);
        raf.writeInt(recordCount);
        raf.writeInt(firstPosition);
        raf.writeInt(lastPosition);
    }

    private ByteRange readRange(int position) throws IOException {
        // 0 never names a record, because records start at 16 or later.
        if (position == 0) {
            return ByteRange.EMPTY;
        }
        byte[] length = new byte[4];
        readAt(position, length, 0, 4);
        // Assembles the 4-byte big-endian length in the same order add writes it.
        return new ByteRange(position, ((length[0] & 0xFF) << 24) | ((length[1] & 0xFF) << 16)
                | ((length[2] & 0xFF) << 8) | (length[3] & 0xFF));
    }

    /**
     * Counts the header plus the bytes from the oldest record's start to the end of the newest
     * record.
     */
    private int usedBytes() {
        if (count == 0) {
            return HEADER_LENGTH;
        }
        // lastEnd is not wrapped, so it can pass fileLength when the newest record runs round the
        // end.
        int lastEnd = last.position + 4 + last.length;
        if (last.position >= first.position) {
            // For example, first at 16 and last at 40 with length 10: lastEnd is 54, and used is
            // 54 - 16 + 16 = 54.
            return lastEnd - first.position + HEADER_LENGTH;
        }
        // The newest record starts before the oldest, so data runs from first to the file end and
        // again from just after the header to lastEnd; lastEnd already includes the header bytes.
        return lastEnd + fileLength - first.position;
    }

    /** Appends a record, dropping the oldest ones until it fits. */
    synchronized void add(byte[] data) throws IOException {
        checkNotNull(data, "data");
        // A record needs its 4-byte prefix plus its data after the header. A larger one could
        // never fit, and rejecting it here keeps the loop below finite.
        if (4 + data.length > fileLength - HEADER_LENGTH) {
            throw new IOException("Record of " + data.length + " bytes does not fit in " + fileLength);
        }
        // Drops the oldest records until the free space holds the prefix and the data.
        while (fileLength - usedBytes() < 4 + data.length) {
            remove();
        }
        // An empty archive writes at 16; otherwise the record goes right after the newest one,
        // wrapped.
        int position = count == 0 ? HEADER_LENGTH : wrapPosition(this, last.position + 4 + last.length);
        int length = data.length;
        // The length prefix is written big-endian, as readRange expects.
        writeAt(position, new byte[] {(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length}, 0, 4);
        // position + 4 may pass the end of the file; writeAt wraps it.
        writeAt(position + 4, data, 0, length);
        ByteRange added = new ByteRange(position, length);
        if (count == 0) {
            first = added;
        }
        last = added;
        count++;
        // The header is written last, so it names the new record only after the record's bytes are
        // in place.
        writeHeader(count, first.position, last.position);
    }

    /** Drops the oldest record. */
    synchronized void remove() throws IOException {
        if (count == 0) {
            throw new NoSuchElementException();
        }
        // Removing the only record goes through clear, so the positions return to 0.
        if (count == 1) {
            clear();
            return;
        }
        // The next record starts right after the first record's prefix and data, and its length is
        // read from the file.
        first = readRange(wrapPosition(this, first.position + 4 + first.length));
        count--;
        writeHeader(count, first.position, last.position);
    }

    /**
     * Only the header and the cached ranges are reset; record bytes stay in the file until they
     * are overwritten.
     */
    synchronized void clear() throws IOException {
        count = 0;
        first = ByteRange.EMPTY;
        last = ByteRange.EMPTY;
        writeHeader(0, 0, 0);
    }

    /** Hands each record, oldest first, to the callback as a stream with its length. */
    synchronized void forEach(ValueCallback callback) throws IOException {
        // Walks from the oldest record, stepping over each record's prefix and length, and wraps
        // as needed.
        int position = first.position;
        for (int i = 0; i < count; i++) {
            ByteRange current = readRange(position);
            callback.onValue(new SliceInputStream(this, current), current.length);
            position = wrapPosition(this, current.position + 4 + current.length);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("[fileLength=")
                .append(fileLength).append(", size=").append(count).append(", first=").append(first)
                .append(", last=").append(last).append(", record lengths=[");
        try {
            // Appends each record's length. A read error ends the list with the exception's text
            // instead of throwing.
            forEach(new ValueJoiner(this, builder));
        } catch (IOException e) {
            builder.append(e);
        }
        return builder.append("]]").toString();
    }
}
