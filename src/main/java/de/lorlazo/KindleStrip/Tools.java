/*
 * Copies a record-based e-book container to a new file while removing a contiguous run of records
 * whose index and count are read 224 and 228 bytes into the first record. It validates the header,
 * writes a shrunk record table with shifted offsets, pads up to the first record, and copies
 * record data around the removed byte range. It then clears those two fields and shifts one EXTH
 * item that points past the removed run. Input without such a run is copied unchanged.
 */
package de.lorlazo.KindleStrip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Tools {
    /**
     * Eight-byte value expected at file offset 60, compared as two unsigned big-endian halves.
     */
    private static final long MOBI_FORMAT_IDENTIFIER = 0x424F4F4B4D4F4249L;
    /**
     * Expected in the first four bytes of the removed byte range.
     */
    private static final int MOBI_SRCS_RECORD_IDENTIFIER = 0x53524353;
    private static final int MOBI_EXTH_RECORD_IDENTIFIER = 0x45585448;
    /**
     * EXTH item type whose four-byte value is a record index, decremented when it lies at or after
     * the removed run.
     */
    private static final int MOBI_EXTH_BOUNDARY_SECTION_IDENTIFIER = 0x79;

    public static void stripSRCS(File mobi, File stripped)
            throws IOException, InvalidMobiFileException {
        FileChannel inChannel = null, outChannel = null;
        try {
            FileInputStream input = new FileInputStream(mobi);
            inChannel = input.getChannel();
            RandomAccessFile output = new RandomAccessFile(stripped, "rw");
            outChannel = output.getChannel();
            // Truncates any existing output so stale bytes past the new end cannot remain.
            output.setLength(0);

            ByteBuffer longBuf = ByteBuffer.allocateDirect(8), intBuf = ByteBuffer
                    .allocateDirect(4);
            inChannel.read(longBuf, 60);
            // Find Mobi identifier
            if ((getUInt(longBuf, 0) << 32 | getUInt(longBuf, 4)) != MOBI_FORMAT_IDENTIFIER) {
                throw new InvalidMobiFileException("Unsupported Mobi Format");
            }
            // Get Record Count & Header Offset
            longBuf.clear();
            inChannel.read(longBuf, 76);
            // Offset 76 holds the 16-bit record count, read unsigned via getChar; the table of
            // 8-byte entries starts at 78, so the next four bytes are entry 0's offset, where the
            // first record (the header) starts.
            int record_count = longBuf.getChar(0);
            long header_offset = getUInt(longBuf, 2);
            longBuf.clear();
            // The header must start after the table (e.g. 10 records: table ends at 10*8+78 =
            // 158), and the bytes from file start through header+232 must exist and fit an
            // int-sized buffer.
            if (header_offset < record_count * 8L + 78 || header_offset + 232 > inChannel.size()
                    || header_offset + 232 > Integer.MAX_VALUE) {
                throw new InvalidMobiFileException("Invalid Header Offset");
            }
            ByteBuffer data = ByteBuffer.allocateDirect((int) (header_offset + 232));
            // Table entries and header fields are later read from this buffer by absolute index.
            inChannel.read(data, 0);
            long srcs_record_number = getUInt(data, (int) (header_offset + 224));
            long srcs_record_count = getUInt(data, (int) (header_offset + 228));
            if (srcs_record_number == 0xffffffffL || srcs_record_count == 0) {
                // We got no SRCS Section, so there is nothing to strip
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                return;
            }
            // The removed run must lie inside the record table.
            if (srcs_record_number + srcs_record_count > record_count) {
                throw new InvalidMobiFileException("Invalid SRCS Record Count");
            }

            // The byte range to drop runs from the first removed record's offset to the offset in
            // the entry right after the run.
            long strip_start_offset = getUInt(data, (int) (srcs_record_number * 8 + 78));
            long strip_end_offset = getUInt(data,
                    (int) ((srcs_record_number + srcs_record_count) * 8 + 78));
            if (strip_start_offset < header_offset || strip_end_offset < strip_start_offset
                    || strip_end_offset > inChannel.size()) {
                throw new InvalidMobiFileException("Invalid SRCS Offsets");
            }
            long strip_length = strip_end_offset - strip_start_offset;
            // Check the SRCS magic
            inChannel.read(longBuf, strip_start_offset);
            // Only the first four of the eight bytes read are compared.
            if (getUInt(longBuf, 0) != MOBI_SRCS_RECORD_IDENTIFIER) {
                throw new InvalidMobiFileException("Broken SRCS Record");
            }
            longBuf.clear();
            // Strip SRCS header record
            // Change Record Count
            int new_record_count = (int) (record_count - srcs_record_count);
            // Copies the file prefix plus a table sized for the new count; the entries are
            // rewritten below, e.g. 10 records minus 2 leaves 8, so 8*8+78 = 142 bytes.
            inChannel.transferTo(0, new_record_count * 8 + 78, outChannel);
            // With 8 remaining records this writes 2*8+1 = 17 at offset 68.
            putUnsignedInt(intBuf, 0, new_record_count * 2 + 1);
            outChannel.write(intBuf, 68);
            intBuf.rewind();
            // Only two bytes are set, but all four are written; the extra two land at 78 and are
            // overwritten by the x = 0 pass of the next loop.
            intBuf.putChar(0, (char) (new_record_count));
            outChannel.write(intBuf, 76);
            // Update Record offsets before SRCS
            long delta = -8 * srcs_record_count;
            for (int x = 0; x <= srcs_record_number; x++) {
                longBuf.clear();
                putUnsignedInt(longBuf, 0, getUInt(data, x * 8 + 78) + delta);
                putUnsignedInt(longBuf, 4, getUInt(data, x * 8 + 82));
                outChannel.write(longBuf, x * 8 + 78);
            }
            // Update Record Offsets after SRCS
            delta -= strip_length;
            for (int x = (int) (srcs_record_number + srcs_record_count); x < record_count; x++) {
                longBuf.clear();
                putUnsignedInt(longBuf, 0, getUInt(data, x * 8 + 78) + delta);
                putUnsignedInt(longBuf, 4, ((x - srcs_record_count) * 2));
                outChannel.write(longBuf, (x - srcs_record_count) * 8 + 78);
            }

            // Read first record offset and pad with zeros up to it
            intBuf.clear();
            // Entry 0 of the table just written gives where record data must start in the output.
            outChannel.read(intBuf, 78);
            long first_record_offset = getUInt(intBuf, 0);
            if (first_record_offset < outChannel.size()) {
                throw new InvalidMobiFileException("Invalid Record Offsets");
            }
            // Writes zero bytes equal to the gap between the output's current size and that
            // offset.
            outChannel.write(ByteBuffer.allocateDirect((int) (first_record_offset
                    - outChannel.size())));
            // Strip SRCS
            // Copy records before the SRCS section
            inChannel.transferTo(header_offset, strip_start_offset - header_offset, outChannel);
            // Copy stuff after the SRCS section
            inChannel.transferTo(strip_start_offset + strip_length, inChannel.size(), outChannel);
            // Update SRCS offset
            longBuf.clear();
            // Sets the two header fields to the values treated above as no section, so processing
            // the output again copies it unchanged.
            putUnsignedInt(longBuf, 0, 0xffffffffL);
            putUnsignedInt(longBuf, 4, 0);
            outChannel.write(longBuf, first_record_offset + 224);

            // Do we have an EXTH Header?
            intBuf.clear();
            outChannel.read(intBuf, first_record_offset + 20);
            // Header length sits at +20 and the flag word at +128 of the first record; the EXTH
            // block starts 16 bytes past the header length.
            long mobi_header_length = getUInt(intBuf, 0);
            intBuf.clear();
            outChannel.read(intBuf, first_record_offset + 128);
            long exth_flag = getUInt(intBuf, 0);
            long exth_start_offset = first_record_offset + mobi_header_length + 16;
            if ((exth_flag & 0x40) == 0x40) { // We got a EXTH header
                intBuf.clear();
                outChannel.read(intBuf, exth_start_offset);
                if (getUInt(intBuf, 0) != MOBI_EXTH_RECORD_IDENTIFIER)
                    return; // broken EXTH Header--return to be fail safe
                intBuf.clear();
                outChannel.read(intBuf, exth_start_offset + 8);
                long item_count = getUInt(intBuf, 0);
                // Items start after the four-byte identifier, a four-byte field and the item
                // count; each item begins with its type and total size, the size including those 8
                // bytes.
                int pos = 12;
                // for every item, check the content
                for (int x = 0; x < item_count; x++) {
                    if (exth_start_offset + pos + 8 > outChannel.size())
                        return; // broken EXTH Header--return to be fail safe
                    longBuf.clear();
                    outChannel.read(longBuf, exth_start_offset + pos);
                    long item_type = getUInt(longBuf, 0);
                    long item_size = getUInt(longBuf, 4);
                    // A size below 8 would not move pos past the item head, so it is rejected as
                    // broken.
                    if (item_size < 8 || pos + item_size > outChannel.size())
                        return; // broken EXTH Header--return to be fail safe
                    if (item_type == MOBI_EXTH_BOUNDARY_SECTION_IDENTIFIER) {
                        // Boundary Section Identifier Found
                        intBuf.clear();
                        outChannel.read(intBuf, exth_start_offset + pos + 8);
                        long boundary_pointer = getUInt(intBuf, 0);
                        // Pointers at or past the removed run drop by its count, e.g. pointer 50
                        // with a run starting at 40 and count 3 becomes 47.
                        if (srcs_record_number <= boundary_pointer) {
                            // correct boundary pointer
                            intBuf.clear();
                            putUnsignedInt(intBuf, 0, boundary_pointer - srcs_record_count);
                            // first_record_offset + mobi_header_length + pos + 24 equals
                            // exth_start_offset + pos + 8, the place the pointer was read from.
                            outChannel.write(intBuf, first_record_offset + mobi_header_length + pos
                                    + 24);
                        }
                    }
                    pos += item_size;
                }
            }
        } finally {
            // Runs after exceptions and early returns too; after an early EXTH return the output
            // already holds the stripped data.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
    
    /**
     * Writes the low 32 bits big-endian at an absolute index, leaving the buffer's position
     * unchanged.
     */
    private static void putUnsignedInt(ByteBuffer bb, int position, long value) {
        bb.putInt(position, (int) (value & 0xFFFFFFFFL));
    }

    /**
     * Masks away sign extension, so bytes FF FF FF FF give 4294967295 rather than -1.
     */
    private static long getUInt(ByteBuffer b, int idx) {
        return ((long) b.getInt(idx)) & 0xffffffffL;
    }
}
