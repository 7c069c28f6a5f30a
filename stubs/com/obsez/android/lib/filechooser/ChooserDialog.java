package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.obsez.android.lib.filechooser.b.a_2;
import com.obsez.android.lib.filechooser.b.b;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the file chooser dialog, which no registry here serves. Lists a folder, starting at
 * external storage, with the project's own row adapter: a ".." row for the way up, then the
 * folders, then the files with one of the given extensions, each group by name. A folder opens, a
 * file goes to {@link #i} and closes the dialog; cancelling calls {@link #j}.
 */
public class ChooserDialog {
    private final Context context;
    private final List<String> extensions = new ArrayList<>();
    private a_2 adapter;
    private AlertDialog dialog;

    /** Told the absolute path of the chosen file. */
    public e i;
    /** Told when the dialog is cancelled (Cancel, Back or a tap outside). */
    public DialogInterface.OnCancelListener j;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    /** Shows only files ending in one of these extensions, any case. */
    public ChooserDialog a(String... extensions) {
        for (String extension : extensions) {
            this.extensions.add(extension.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    /** Builds the dialog on the external storage folder. */
    public ChooserDialog a() {
        adapter = new a_2(context, null);
        dialog = new AlertDialog.Builder(context)
                .setTitle(Environment.getExternalStorageDirectory().getAbsolutePath())
                .setAdapter(adapter, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (j != null) {
                            j.onCancel(dialogInterface);
                        }
                    }
                })
                .create();
        // Rows are clicked here rather than through the builder, which would close the dialog on
        // every click, folders included.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = adapter.getItem(position);
                if (file.isDirectory()) {
                    // The ".." header row is built on the parent's path.
                    list(new File(file.getPath()));
                } else {
                    dialog.dismiss();
                    if (i != null) {
                        i.a(file.getAbsolutePath());
                    }
                }
            }
        });
        list(Environment.getExternalStorageDirectory());
        return this;
    }

    /** Shows the built dialog. */
    public ChooserDialog b() {
        dialog.show();
        return this;
    }

    private void list(File dir) {
        List<File> rows = new ArrayList<>();
        if (dir.getParentFile() != null) {
            rows.add(new b(dir.getParentFile().getAbsolutePath(), ".."));
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() != f2.isDirectory()) {
                        return f1.isDirectory() ? -1 : 1;
                    }
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
            for (File file : files) {
                if (file.isDirectory() || accepts(file.getName())) {
                    rows.add(file);
                }
            }
        }
        adapter.a(rows);
        dialog.setTitle(dir.getAbsolutePath());
    }

    private boolean accepts(String name) {
        if (extensions.isEmpty()) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Told the absolute path of the chosen file. */
    public interface e {
        void a(String path);
    }
}
