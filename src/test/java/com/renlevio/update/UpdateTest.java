/*
 * Tests that Update unpacks a zip archive into a base directory and reports each entry to an
 * UpdateCallback. It checks that a second run over the same archive skips entries already
 * unpacked, that the META-INF entry is not written, and that an entry climbing out of the base
 * directory fails. It also checks that an UpdateBreakException thrown from a callback stops the
 * update but still lets finish run. Recorder turns each callback into a string with a path
 * relative to the directory given to start, so each test compares the whole event order in one
 * assert.
 */
package com.renlevio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 记录回调：事件名:相对路径 */
	static class Recorder extends UpdateCallback {
		/**
		 * Events are kept in call order; the tests compare the list's toString against the
		 * expected sequence.
		 */
		List events = new ArrayList();
		String root;

		String name(File f) {
			// Relies on root being set by start first, and only yields a relative path for files
			// under root: root /t/root/app and file /t/root/app/dir/b.txt give dir/b.txt.
			return f.getAbsolutePath().substring(root.length() + 1);
		}

		public void start(String basedir) {
			root = new File(basedir).getAbsolutePath();
			events.add("start");
		}

		public void finish() {
			events.add("finish");
		}

		public void success(File f, boolean isDirectory) throws UpdateBreakException {
			events.add("success:" + name(f));
		}

		public void failure(File f, boolean isDirectory) {
			// Uses only the file name rather than name(), because a failing entry such as
			// ../evil.txt resolves outside root and the substring would not give a relative path.
			events.add("failure:" + f.getName());
		}

		public void skip(File f, boolean isDirectory) {
			events.add("skip:" + name(f));
		}
	}

	private File zip() throws Exception {
		File zip = tmp.newFile("update.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The five entries cover a manifest, a plain file, a directory entry (trailing slash, so
		// no content is written), a nested file and an entry that climbs to the parent directory.
		String[] names = { "META-INF/MANIFEST.MF", "a.txt", "dir/", "dir/b.txt", "../evil.txt" };
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			if (!names[i].endsWith("/"))
				out.write(("内容" + i).getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		// Sets the archive's timestamp 60000 ms before now, earlier than any file the update
		// writes afterwards.
		zip.setLastModified(System.currentTimeMillis() - 60000);
		return zip;
	}

	@Test
	public void unpacksOnceThenSkips() throws Exception {
		File zip = zip();
		File root = new File(tmp.getRoot(), "root/app");
		Update update = new Update(root.getPath());
		Recorder first = new Recorder();
		update.update(zip, first);
		assertEquals("[start, success:a.txt, success:dir, success:dir/b.txt, failure:evil.txt, finish]",
				first.events.toString());
		// The directory entry is created, and the nested file's bytes match what was zipped at
		// index 3.
		assertEquals("内容3", new String(Files.readAllBytes(new File(root, "dir/b.txt").toPath()), "UTF-8"));
		// Neither the META-INF entry nor the climbing entry may reach the disk, even though the
		// climbing entry is still reported as a failure.
		assertFalse(new File(root, "META-INF").exists());
		assertFalse(new File(root.getParentFile(), "evil.txt").exists());

		Recorder second = new Recorder();
		// The second run uses the String path overload on the same archive; every unpacked entry
		// is reported as skip, and the climbing entry fails again.
		update.update(zip.getPath(), second);
		assertEquals("[start, skip:a.txt, skip:dir, skip:dir/b.txt, failure:evil.txt, finish]",
				second.events.toString());
	}

	@Test
	public void breakStopsTheUpdateAndStillFinishes() throws Exception {
		File root = new File(tmp.getRoot(), "root");
		// Throws right after recording the first success, so the expected events stop at a.txt yet
		// still end with finish, and the exception must reach the caller.
		Recorder breaker = new Recorder() {
			public void success(File f, boolean isDirectory) throws UpdateBreakException {
				events.add("success:" + name(f));
				throw new UpdateBreakException();
			}
		};
		try {
			new Update(root.getPath()).update(zip(), breaker);
			fail();
		} catch (UpdateBreakException e) {
		}
		assertEquals("[start, success:a.txt, finish]", breaker.events.toString());
		// The entry reported as a success stays on disk, while the directory that came after the
		// break is never created.
		assertTrue(new File(root, "a.txt").exists());
		assertFalse(new File(root, "dir").exists());
	}
}
