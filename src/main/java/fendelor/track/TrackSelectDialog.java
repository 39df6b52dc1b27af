package fendelor.track;

import fendelor.gui.FileDialog;

/**
 * This class is a wrapper for the filedialog to select track files.
 */
public abstract class TrackSelectDialog extends FileDialog
{
	/**
	 * File extensions offered when selecting a track.
	 */
	private static final String[] mFilter = {".trk", ".pk", ".gpx"};
	private static final String[] mFilterNoPk = {".trk", ".gpx"};

	/*
		Constructor
	*/
	public TrackSelectDialog(String s)
	{
		super("Track auswählen", s, 31, mFilter);
	}

	/**
	 * Subclasses close the dialog and handle the selected path.
	 */
	public abstract void hide();

	public abstract void onFileSelected(String track);
}
