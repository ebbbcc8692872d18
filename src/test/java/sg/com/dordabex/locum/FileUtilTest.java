/*
 * Exercises FileUtil on real files in a JUnit temporary folder. It covers zipping a folder and
 * extracting it elsewhere, refusing zip entries that climb out of the target, and choosing the
 * next free copy name.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.dordabex.locum.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipOfFolderExtractedElsewhereGivesTheSameFiles() throws Exception
	{
		File source = tmp.newFolder("source");
		byte[] a = "first file\n".getBytes();
		byte[] b = new byte[5000];
		new java.util.Random(3).nextBytes(b);
		Files.write(new File(source, "a.txt").toPath(), a);
		Files.write(new File(source, "b.bin").toPath(), b);
		new File(source, "sub").mkdir();
		Files.write(new File(source, "sub/c.txt").toPath(), a);
		File zip = new File(tmp.getRoot(), "docs.zip");

		// The archive is extracted into a folder named after the zip, docs, not after the source
		// folder. The nested file keeps its sub path.
		FileUtil.zipDirectory(source, zip);
		File out = tmp.newFolder("out");
		assertTrue(FileUtil.extract(zip, out.getPath()));
		// Every descriptor the process holds is listed through /proc/self/fd, so this check needs
		// Linux. A stream left open on the zip would show up as a link to it.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse("zip file left open", fd.getCanonicalFile().equals(zip.getCanonicalFile()));
		}

		File folder = new File(out, "docs");
		// getAllFiles counts files in subfolders too: a.txt, b.bin and sub/c.txt make 3.
		assertEquals(3, FileUtil.getAllFiles(folder.getPath()).size());
		assertArrayEquals(a, FileUtil.readFile(new File(folder, "a.txt")));
		assertArrayEquals(b, FileUtil.readFile(new File(folder, "b.bin").getPath()));
		assertArrayEquals(a, FileUtil.readFile(new File(folder, "sub/c.txt")));

		// The folder is there already, so nothing is extracted a second time.
		assertFalse(FileUtil.extract(zip, out.getPath()));
	}

	@Test
	public void entryThatWouldLeaveTheFolderIsRefused() throws Exception
	{
		File zip = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The single entry's name starts with ../, pointing one level above the extraction
			// folder.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write("outside".getBytes());
		}
		File out = tmp.newFolder("out");

		// Extraction reports failure and writes nothing outside the target folder.
		assertFalse(FileUtil.extract(zip, out.getPath()));
		assertFalse(new File(out, "escaped.txt").exists());
	}

	@Test
	public void nextFreeNameSkipsExistingCopies() throws Exception
	{
		File folder = tmp.newFolder("files");
		String first = new File(folder, "a.pdf").getPath();
		// A name that is still free comes back unchanged.
		assertEquals(first, FileUtil.getNextFilename(first));

		new File(first).createNewFile();
		new File(folder, "a[1].pdf").createNewFile();
		String expected = new File(folder, "a[2].pdf").getPath();
		// a.pdf and a[1].pdf exist, so the first free number is 2. Starting from a[1].pdf gives
		// the same answer, so an existing bracketed number is dropped before counting.
		assertEquals(expected, FileUtil.getNextFilename(first));
		assertEquals(expected, FileUtil.getNextFilename(new File(folder, "a[1].pdf").getPath()));

		// A dot in the folder name must not be taken for the file's extension.
		File dotted = tmp.newFolder("my.files");
		new File(dotted, "a.pdf").createNewFile();
		assertEquals(new File(dotted, "a[1].pdf").getPath(), FileUtil.getNextFilename(new File(dotted, "a.pdf").getPath()));
	}
}
