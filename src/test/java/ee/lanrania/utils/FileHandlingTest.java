/*
 * Checks the static FileHandling helpers on files in a JUnit temporary folder. It covers byte
 * round-trips, temporary files, copy, move and delete, unique file names, and the resolution of
 * paths in the web application.
 */
package ee.lanrania.utils;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 9 to 12. */
public class FileHandlingTest {

	/**
	 * Includes 0 and -1, so zero bytes and bytes with the high bit set must both survive a round
	 * trip.
	 */
	static final byte[] DATA = {1, 2, 3, 0, -1};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedBytesReadBack() throws Exception {
		File file = tmp.newFile("saved.bin");
		assertEquals(file.getPath(), FileHandling.saveToFile(DATA, file));
		assertArrayEquals(DATA, FileHandling.getBytesFromFile(file));
		// saveToFile returns the path on success and null when the parent folder is missing.
		assertNull(FileHandling.saveToFile(DATA, new File(tmp.getRoot(), "missing/saved.bin")));
		File temp = new File(FileHandling.saveToTempFile(DATA));
		// The temporary file lies outside TemporaryFolder, so it is removed when the JVM exits.
		temp.deleteOnExit();
		// The extension must be added with exactly one dot, as in "x.cdoc", never "x..cdoc".
		assertTrue(temp.getName().endsWith(".cdoc") && !temp.getName().endsWith("..cdoc"));
		assertArrayEquals(DATA, FileHandling.getBytesFromFile(temp));
	}

	@Test
	public void copyMoveAndDelete() throws Exception {
		File source = tmp.newFile("a.bin");
		File copy = new File(tmp.getRoot(), "b.bin");
		File moved = new File(tmp.getRoot(), "c.bin");
		FileHandling.saveToFile(DATA, source);
		FileHandling.copyFiles(source, copy);
		assertArrayEquals(DATA, FileHandling.getBytesFromFile(copy));
		FileHandling.moveFile(copy, moved);
		assertFalse(copy.exists());
		assertArrayEquals(DATA, FileHandling.getBytesFromFile(moved));
		assertTrue(FileHandling.deleteFile(moved.getPath()));
		assertFalse(moved.exists());
	}

	@Test
	public void uniqueNamesSkipExistingFiles() throws Exception {
		String dir = tmp.getRoot().getPath() + File.separator;
		File first = new File(FileHandling.generateUniqueFilename(dir, "file", FileHandling.DDOC));
		assertTrue(first.getName().startsWith("file_") && first.getName().endsWith(".ddoc"));
		// createNewFile returning true proves that no file already had the generated name.
		assertTrue(first.createNewFile());
		// Once the first name is taken, the File-returning variant must produce a different name
		// that does not exist yet.
		File second = FileHandling.generateUniqueFilep(dir, "file", FileHandling.DDOC);
		assertNotEquals(first, second);
		assertFalse(second.exists());
		assertTrue(second.createNewFile());
		// With two candidates taken, a third call must still find a free name.
		assertFalse(new File(FileHandling.generateUniqueFilename(dir, "file", FileHandling.DDOC)).exists());
	}

	@Test
	public void webApplicationFileLiesTwoLevelsAboveTheClasspathRoot() throws Exception {
		// the classpath root is target/test-classes, and the tests run in stubs/
		File root = new File("").getAbsoluteFile().getParentFile();
		// Only the resolved paths are compared; the file itself need not exist.
		assertEquals(new File(root, "WEB-INF/web.xml"), FileHandling.getWebApplicationFile("WEB-INF/web.xml"));
	}
}
