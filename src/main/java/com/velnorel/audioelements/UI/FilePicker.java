/*
 * A dialog that browses folders and hands back one chosen audio file, or one .aet file when built
 * with aetOnly. loadDirectory reads a folder into two lists kept in step: file paths, and display
 * strings that carry marker text. Each list holds an optional parent entry, then visible folders,
 * then matching files, each group sorted by name. bindList hands the display strings to
 * FileListAdapter, which turns the markers into icons and labels. A click looks up the path at the
 * same row: a readable folder is loaded in place, and a file goes to the FilePickListener before
 * the dialog closes.
 */
package com.velnorel.audioelements.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.audioelements.R;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePicker extends AppCompatDialog {
    ListView listView;
    public interface FilePickListener
    {
        void onFileChosen(String filePath, String title);
    }

	/**
	 * filePaths and displayNames stay in step: entry n of each describes row n, and a click reads
	 * filePaths by row position.
	 */
	private List<String> filePaths = null;
    private List<String> displayNames = null;
	private String[] items = null;
    private String rootPath = "/sdcard";
	/**
	 * Case-insensitive match on the whole name, so "Track.MP3" matches but "Track.mp3.bak" does
	 * not.
	 */
	private String audioPattern = "(?i:.*\\.(ogg|mp3|wav|m4a))";
    private String aetPattern = "(?i:.*\\.(aet))";
    TextView titleView;
    FilePickListener chosenListener;
    Activity activity;
    boolean useAetFilter = false;
    File currentFile;

    // Comparator for sorting files by name
    Comparator<File> sorter = new Comparator<File>() {
        public int compare(File a, File b) {
            return a.getName().compareTo(b.getName());
        }
    };

	public FilePicker(Activity activity, boolean aetOnly)
	{
		super(activity);
		// The layout must be set before the findViewById calls below, or both lookups find
		// nothing.
		setContentView(R.layout.file_explorer);
        this.listView = (ListView) findViewById(R.id.list);
        this.titleView = (TextView) this.findViewById(R.id.explo_text);
        this.useAetFilter = aetOnly;
        this.activity = activity;
	}
	
	private void onEntryClicked(AdapterView<?> parent, final View view, int position, long id)
	{
		File selected = new File(filePaths.get(position));
		if (selected.isDirectory()) {
            if (selected.canRead()) {
            	loadDirectory(filePaths.get(position));
            	return;
            }
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.music_icon_black)
                    .setTitle("Please select a Music File")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                            	// Nothing runs here beyond the dialog's own dismissal.
                            	public void onClick(DialogInterface dialog, int which) {
                            		
                            	}
                            }).show();
            return;
        }
		// Get filename and strip extension
        String name = selected.getName();
        // Only names that matched a pattern with an extension reach this point, so pos is not -1;
        // "Song.Live.mp3" gives "Song.Live".
        int pos = name.lastIndexOf(".");
        String cleanName = name.substring(0, pos);
        chosenListener.onFileChosen(filePaths.get(position), cleanName);
    	// The dialog closes only after the listener has been called.
    	dismiss();
	}
	
	public void setChosenListener(FilePickListener listener)
	{
		this.chosenListener = listener;
	}
	
	/**
	 * Rebuilds both lists from scratch. If listFiles returns null, both lists and the shown rows
	 * are kept as they were.
	 */
	public void loadDirectory(String path)
	{
		File root = new File(path);
        File[] foundFiles = root.listFiles();
        if (foundFiles == null) return;
		displayNames = new ArrayList<>();
		filePaths = new ArrayList<>();
        if (sorter != null) Arrays.sort(foundFiles, sorter);
        // For "/", getParent returns null, so this check avoids new File(null). The parent row is
        // added only when the parent folder is readable.
        if (!path.equals("/")) {
        	if (new File(root.getParent()).canRead())
        	{
        		// Marker string that the adapter shows as the Go Back row.
        		displayNames.add("back1543");
        		filePaths.add(root.getParent());
        	}
        }

        // Add folders first
        for (int i = 0; i < foundFiles.length; i++) {
            currentFile = foundFiles[i];
			if (currentFile.isDirectory()) {
				// Skips folders whose name starts with a dot or that the file system reports as
				// hidden; files get no such check.
				if (!currentFile.getName().startsWith(".") && !currentFile.isHidden()) {
					String folderPath = currentFile.getPath();
					filePaths.add(folderPath);
					// The suffix has no space, so "Music" becomes "Musicis dir", and the adapter
					// strips it off again.
					displayNames.add(currentFile.getName() + "is dir");
                }
            }
        }

        // Add files
        for (int i = 0; i < foundFiles.length; i++) {
            currentFile = foundFiles[i];
            // aetOnly, passed to the constructor, decides which pattern applies.
            String pattern = useAetFilter ? aetPattern : audioPattern;
            if (currentFile.getName().matches(pattern)) {
                // Add the file the ListView
                String filePath = currentFile.getPath();
                filePaths.add(filePath);
                // getBaseName drops the folders and the last extension, so "/sdcard/a/Song.mp3"
                // shows as "Song".
                String fileName = FilenameUtils.getBaseName(filePath);
                displayNames.add(fileName);
            }
        }
        bindList();
	}
	
	public void bindList()
	{
		// Needs displayNames from a loadDirectory call that found files. Each call replaces both
		// the adapter and the click listener.
		items = new String[displayNames.size()];
	    items = displayNames.toArray(items);
	    FileListAdapter adapter= new FileListAdapter(activity, items);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				onEntryClicked(parent, view, position, id);
			}
		});
	}
	
	public class FileListAdapter extends ArrayAdapter<String>
	{
		private final Activity activity;
		private final String[] items;
		public FileListAdapter(Activity activity, String[] items) 
		{
			super(activity, R.layout.singlelist, items);
			this.activity = activity;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			View rowView= inflater.inflate(R.layout.singlelist, null, true);
			TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
			txtTitle.setGravity(Gravity.CENTER);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
			imageView.setPadding(10, 10, 10, 10);
			// The folder suffix is checked before the back marker. "Musicis dir" has length 11,
			// and dropping the 6 suffix characters leaves "Music".
			if (items[position].contains("is dir")) {
				txtTitle.setText(items[position].substring(0, items[position].length() - 6));
				imageView.setImageResource(R.drawable.folder_music);
			} else if (items[position].contains("back1543")) {
				txtTitle.setText("Go Back Folder");
				imageView.setImageResource(R.drawable.back_icon);
			} else {
				txtTitle.setText(items[position]);
				imageView.setImageResource(R.drawable.music_icon_black);
			}
			
			return rowView;
		}
	}
}
