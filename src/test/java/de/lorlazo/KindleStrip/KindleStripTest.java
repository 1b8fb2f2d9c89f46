/*
 * Tests the Kindle SRCS stripper by building minimal MOBI files byte by byte in a temporary folder
 * and passing them to Main or Tools.stripSRCS. The tests then read the output back at fixed header
 * offsets. book writes the input, strip runs Main in-process and returns the output bytes, and
 * record slices one record out of a result using its record list. Error cases call Tools.stripSRCS
 * directly to check exception messages, while main launches a separate JVM so the exit status and
 * standard error can be observed.
 */
package de.lorlazo.KindleStrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KindleStripTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files made
     * by book and strip never outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a book: record 0 (PalmDOC and MOBI header, EXTH with a 121 item), then the records. */
    private File book(int srcsIndex, int srcsCount, int boundary, String... records)
            throws IOException {
        // Record 0 starts after the 78-byte header, eight bytes per record-list entry and two
        // padding bytes; with four records given, n is 5 and r0 is 120.
        int n = records.length + 1, r0 = 78 + 8 * n + 2;
        ByteBuffer b = ByteBuffer.allocate(4096);
        b.position(60);
        b.put("BOOKMOBI".getBytes("US-ASCII")).putInt(68, 2 * n + 1).putShort(76, (short) n);
        // A MOBI header length of 232 puts EXTH at r0 + 16 + 232, and the 0x40 flag at r0 + 128
        // marks that an EXTH block follows; offsets 224 and 228 hold the SRCS index and count.
        b.putInt(78, r0).putInt(r0 + 20, 232).putInt(r0 + 128, 0x40);
        b.putInt(r0 + 224, srcsIndex).putInt(r0 + 228, srcsCount);
        b.position(r0 + 16);
        b.put("MOBI".getBytes("US-ASCII"));
        b.position(r0 + 248);
        // EXTH length 24 covers the 12-byte EXTH head plus one 12-byte item of type 121 ending in
        // the boundary value, which therefore sits at r0 + 268.
        b.put("EXTH".getBytes("US-ASCII")).putInt(24).putInt(1).putInt(121).putInt(12).putInt(boundary);
        for (int i = 1; i < n; i++) {
            // Each entry gets the current write offset and id 2 * i, so records lie back to back
            // with no gaps.
            b.putInt(78 + 8 * i, b.position()).putInt(82 + 8 * i, 2 * i);
            b.put(records[i - 1].getBytes("US-ASCII"));
        }
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(b.array(), 0, b.position());
        out.close();
        return file;
    }

    private ByteBuffer strip(File in) throws IOException {
        File out = folder.newFile();
        Main.main(new String[] { in.getPath(), out.getPath() });
        return ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
    }

    private static String record(ByteBuffer b, int i) {
        int start = b.getInt(78 + 8 * i);
        // The last record has no following entry, so it runs to the end of the buffer.
        int end = i + 1 < b.getShort(76) ? b.getInt(86 + 8 * i) : b.limit();
        return new String(b.array(), start, end - start);
    }

    /** Starts Main in a child JVM, as the jar does. */
    private static Process main(String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")
                + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).start();
    }

    @Test
    public void stripsSrcsRecordsBeforeBoundary() throws Exception {
        // Records 2 and 3 are SRCS and lie before boundary 4, so three records remain, the id seed
        // becomes 2 * 3 + 1, kf8 gets id 4 and the boundary drops by two.
        ByteBuffer b = strip(book(2, 2, 4, "text", "SRCSzip", "SRCSmore", "kf8"));
        int r0 = b.getInt(78);
        assertEquals(3, b.getShort(76));
        assertEquals(7, b.getInt(68));
        assertEquals(4, b.getInt(82 + 8 * 2));
        assertEquals("text", record(b, 1));
        assertEquals("kf8", record(b, 2));
        assertEquals(0xFFFFFFFF, b.getInt(r0 + 224));
        assertEquals(0, b.getInt(r0 + 228));
        assertEquals(2, b.getInt(r0 + 248 + 20));
    }

    @Test
    public void keepsBoundaryBeforeSrcsRecords() throws Exception {
        // The SRCS record at index 3 follows boundary 2, so the boundary stays put and "more"
        // moves from record 4 to record 3.
        ByteBuffer b = strip(book(3, 1, 2, "text", "kf8", "SRCSzip", "more"));
        assertEquals("more", record(b, 3));
        assertEquals(2, b.getInt(b.getInt(78) + 248 + 20));
    }

    @Test
    public void copiesBookWithoutSrcs() throws Exception {
        File in = book(-1, 0, 1, "text");
        // With index -1 and count 0 the output must match the input byte for byte.
        assertArrayEquals(Files.readAllBytes(in.toPath()), strip(in).array());
    }

    @Test
    public void refusesInvalidBooks() throws Exception {
        File pastEnd = book(-1, 0, 1, "text");
        RandomAccessFile file = new RandomAccessFile(pastEnd, "rw");
        file.seek(78);
        file.writeInt(1 << 20);
        file.close();
        // In order: an empty file, a record 0 offset past the end, a count of 9 reaching beyond
        // the two records, and a record at the SRCS index lacking the SRCS tag.
        File[] books = { folder.newFile(), pastEnd, book(1, 9, 1, "SRCSzip"),
                book(1, 1, 1, "text", "more") };
        String[] messages = { "Unsupported Mobi Format", "Invalid Header Offset",
                "Invalid SRCS Record Count", "Broken SRCS Record" };
        for (int i = 0; i < books.length; i++) {
            try {
                Tools.stripSRCS(books[i], folder.newFile());
                fail(messages[i]);
            } catch (InvalidMobiFileException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
        // The child's first error line is the exception's toString and its exit status is 1; a
        // missing input file also exits with 1.
        Process p = main(books[0].getPath(), folder.newFile().getPath());
        assertEquals(InvalidMobiFileException.class.getName() + ": Unsupported Mobi Format",
                new Scanner(p.getErrorStream()).nextLine());
        assertEquals(1, p.waitFor());
        File missing = new File(folder.getRoot(), "missing");
        assertEquals(1, main(missing.getPath(), folder.newFile().getPath()).waitFor());
    }

    @Test
    public void exitsOneOnWrongArgumentCount() throws Exception {
        Process p = main("in.mobi");
        assertEquals(1, p.waitFor());
        // read returning -1 means the child wrote nothing to standard error.
        assertEquals(-1, p.getErrorStream().read());
    }
}
