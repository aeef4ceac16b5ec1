/*
 * Wraps one note folder, whose name is the note's id, and looks up the files inside it: data,
 * title, and a snapshot named after the id ending in .png or .jpeg. compareTo sorts notes newest
 * first by the data file's modification time.
 */
package tw.alrodor.koji.kakimemo.library;

import java.io.File;

public class NoteEntity implements Comparable<NoteEntity> {

	private File directory;
	private String entityId;

	public NoteEntity(File directory) {
		this.directory = directory;
		this.entityId = directory.getName();
	}

	public File getDirectory() {
		return directory;
	}

	public File getTitleImg() {
		return new File(directory, "title");
	}

	/**
	 * If both snapshots exist the newer one is returned, and a tie goes to PNG; if neither exists
	 * the JPEG path is returned anyway.
	 */
	public File getImage() {
		File pngFile = new File(directory, entityId + ".png");
		File jpegFile = new File(directory, entityId + ".jpeg");

		if (pngFile.exists() && jpegFile.exists()) {
			return pngFile
					.lastModified() >= jpegFile.lastModified() ? pngFile
					: jpegFile;
		} else if (pngFile.exists()) {
			return pngFile;
		} else {
			return jpegFile;
		}
	}

	public boolean hasSnapshot() {
		File pngFile = new File(directory, entityId + ".png");
		File jpegFile = new File(directory, entityId + ".jpeg");
		return pngFile.exists() || jpegFile.exists();
	}

	public boolean isIntegrity() {
		File data = new File(directory, "data");
		File title = new File(directory, "title");
		return data.exists() && title.exists();
	}

	public long lastModifyTime() {
		File data = new File(directory, "data");
		// lastModified returns 0 for a missing file, so notes without data sort last.
		return data.lastModified();
	}

	@Override
	public int compareTo(NoteEntity another) {
		return lastModifyTime() > another.lastModifyTime() ? -1
				: (lastModifyTime() == another.lastModifyTime() ? 0 : 1);
	}

	public String getId() {
		return entityId;
	}

}
