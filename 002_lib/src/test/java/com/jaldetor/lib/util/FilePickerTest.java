/*
 * Checks the file-picker dialog: it builds a firmware folder on external storage with a subfolder,
 * two files whose extension differs from ".BIN" only in case, and one other file. It then opens
 * the picker filtered by ".BIN", enters the folder by clicking its row, and picks a file. The
 * helpers find rows by the strings the list adapter returns. The list is reached as the first
 * child of the dialog's content view.
 */
package com.jaldetor.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** U1: the file-picker dialog lists a folder and hands back the file picked. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Test
    public void listsFolderAndHandsBackPickedFile() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "firmware");
        // mkdirs also creates the firmware folder itself, so the files below can be created in it.
        assertTrue(new File(folder, "old").mkdirs());
        // b.BIN is created before a.bin, so the expected order shows sorting rather than creation
        // order; notes.txt shows that files without the extension are left out.
        for (String name : new String[] {"b.BIN", "a.bin", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<File> picked = new AtomicReference<>();

        FilePicker picker = new FilePicker(activity, null);
        picker.setExtension(".BIN");
        picker.setFileListener(picked::set).showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);

        // click throws AssertionError if the first listing has no firmware row, so the dialog is
        // expected to open on the external storage folder.
        click(list, "firmware");
        // The parent row, then folders, then the files that carry the extension, each sorted.
        assertArrayEquals(new String[] {"..", "old", "a.bin", "b.BIN"}, items(list));

        click(list, "b.BIN");
        assertEquals(new File(folder, "b.BIN"), picked.get());
        // Picking a file also closes the dialog, not only calls the listener.
        assertFalse(dialog.isShowing());
    }

    private static void click(ListView list, String name) {
        String[] items = items(list);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(name)) {
                // The clicked view is passed as null and the row index serves as both position and
                // id, so this works only while the picker's click handling reads the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String[] items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            // Rows are expected to be the names as Strings; any other item type makes this cast
            // throw ClassCastException.
            items[i] = (String) adapter.getItem(i);
        }
        return items;
    }
}
