package com.ge.med.dragon.rispacs.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * File helpers for the worklist folders, configuration files and shared documents. Paths are
 * taken as given, so a relative path is resolved against the working directory of the server.
 */
public final class FileUtil {
	private static final Logger LOGGER = Logger.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/** The separator of path names on this platform, "/" or "\". */
	public static String getFileSeparator() {
		return File.separator;
	}

	/** Whether a file or folder exists at path; null does not exist. */
	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Reads a whole configuration file as UTF-8 text; a missing or unreadable file throws
	 * IOException.
	 */
	public static String loadConfigFileToString(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	/**
	 * Makes sure the folder exists, creating it and its missing parents. True when it exists
	 * afterwards; false when it cannot be created or the path is a file.
	 */
	public static boolean createNonexistentDir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		if (dir.isDirectory()) {
			return true;
		}
		// mkdirs also returns false when another thread made the folder in the meantime, so the
		// folder is checked again.
		if (dir.mkdirs() || dir.isDirectory()) {
			return true;
		}
		LOGGER.error("Cannot create the folder " + dir.getAbsolutePath());
		return false;
	}

	/**
	 * Makes sure the file exists, creating an empty one (and its missing folders) if needed. True
	 * when it exists afterwards; an existing file is left untouched.
	 */
	public static boolean createNonexistentFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		if (file.isFile()) {
			return true;
		}
		// The absolute form gives a parent even for a bare file name in the working directory.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !createNonexistentDir(parent.getPath())) {
			return false;
		}
		try {
			// createNewFile returns false when the file already exists. isFile then still refuses
			// a folder of that name.
			return file.createNewFile() || file.isFile();
		} catch (IOException e) {
			LOGGER.error("Cannot create the file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Deletes the file. True when it is gone afterwards, also when there was none.
	 */
	public static boolean removeFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// A missing file counts as removed.
		if (!file.exists()) {
			return true;
		}
		if (file.delete()) {
			return true;
		}
		LOGGER.error("Cannot delete the file " + file.getAbsolutePath());
		return false;
	}

	/**
	 * Moves the file into the folder dir under its own name, replacing a file of that name there.
	 * With createDir the folder is created when missing; otherwise a missing folder fails the
	 * move. True when the file was moved.
	 */
	public static boolean moveFileToDir(String path, String dir, boolean createDir) {
		if (path == null || dir == null) {
			return false;
		}
		File file = new File(path);
		if (!file.isFile()) {
			LOGGER.error("No file to move: " + file.getAbsolutePath());
			return false;
		}
		File target = new File(dir);
		if (createDir) {
			if (!createNonexistentDir(dir)) {
				return false;
			}
		} else if (!target.isDirectory()) {
			LOGGER.error("The folder " + target.getAbsolutePath() + " does not exist");
			return false;
		}
		File dest = new File(target, file.getName());
		try {
			// Moving a file into its own folder does nothing. Without this check, the forceDelete
			// below would delete the file itself.
			if (dest.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
			if (dest.exists()) {
				// FileUtils.moveFile refuses an existing target, so the target is deleted first.
				FileUtils.forceDelete(dest);
			}
			FileUtils.moveFile(file, dest);
			return true;
		} catch (IOException e) {
			LOGGER.error("Cannot move " + file.getAbsolutePath() + " to " + target.getAbsolutePath() + ": "
					+ e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Copies the file to dest, creating the folders of dest and replacing a file there.
	 */
	public static void copy(File source, File dest) throws IOException {
		FileUtils.copyFile(source, dest);
	}
}
