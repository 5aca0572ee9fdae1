/*
 * Shows a full-screen dialog that browses the file system, starting at the external storage root,
 * and reports the file the user picks. The constructor builds the dialog and its ListView and
 * fills the list at once. Each tap resolves the tapped name against currentDir: a directory
 * refills the same list, while a file goes to the listener and closes the dialog. Call
 * setFileListener before showDialog, or picking a file only closes the dialog.
 */
package com.jaldetor.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FilePicker {
    private static final String TAG = "FilePicker";
    private static final boolean DEBUG = false;

    private static final String PARENT_DIR_NAME = "..";

    public interface FileSelectedListener {
        public void fileSelected(File file);
    }

    private final Context context;
    /**
     * Matched with endsWith against lowercased file names; null shows every file.
     */
    private String extension = null;
    private Dialog dialog;
    private ListView listView;
    private File currentDir;
    private FileSelectedListener listener;

    public FilePicker(Context context, String extension) {
        this.context = context;
        this.extension = extension;

        dialog = new Dialog(context);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileName = (String) listView.getItemAtPosition(which);
                // ".." resolves to the parent, and any other name is a child of the directory now
                // shown.
                File file = resolveFile(fileName);
                if (file.isDirectory()) {
                    populateList(file);
                } else {
                    if (listener != null) {
                        listener.fileSelected(file);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(listView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        populateList(Environment.getExternalStorageDirectory());
    }

    private void populateList(File dir) {
        // currentDir changes even when dir does not exist, and in that case the title and list
        // still show the previous directory.
        currentDir = dir;

        if (dir.exists()) {
            // Only readable directories are listed, so tapping one can list its contents.
            File[] dirs = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory() && file.canRead();
                }
            });

            // listFiles returns null on an I/O error, and the sizing below counts that as zero
            // entries.
            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    boolean result = !file.isDirectory();

                    if (result && (extension != null)) {
                        result = file.getName().toLowerCase().endsWith(extension);
                    }

                    return result;
                }
            });

            int i = 0;
            String[] fileList;
            // The root has no parent, so it gets no ".." entry. Example: a non-root directory with
            // 2 directories and 3 matching files gives 6 entries, ".." first, then the
            // directories, then the files.
            if (dir.getParentFile() == null) {
                fileList = new String[((dirs != null) ? dirs.length : 0) + ((files != null) ? files.length : 0)];
            } else {
                fileList = new String[((dirs != null) ? dirs.length : 0) + ((files != null) ? files.length : 0) + 1];
                fileList[i++] = PARENT_DIR_NAME;
            }

            if (dirs != null) {
                // Directories and files are sorted separately, so all directories come before the
                // files.
                Arrays.sort(dirs);
                for (File file : dirs) {
                    fileList[i++] = file.getName();
                }
            }

            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    fileList[i++] = file.getName();
                }
            }

            dialog.setTitle(currentDir.getPath());
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, fileList) {
                @Override
                public View getView(int pos, View view, ViewGroup parent) {
                    view = super.getView(pos, view, parent);
                    ((TextView) view).setSingleLine(true);
                    return view;
                }
            });
        }
    }

    private File resolveFile(String fileName) {
        if (fileName.equals(PARENT_DIR_NAME)) {
            return currentDir.getParentFile();
        } else {
            return new File(currentDir, fileName);
        }
    }

    public void setExtension(String extension) {
        // Lowercased because file names are lowercased before the endsWith test.
        this.extension = (extension == null) ? null : extension.toLowerCase();
    }

    public FilePicker setFileListener(FileSelectedListener fileListener) {
        this.listener = fileListener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }
}
