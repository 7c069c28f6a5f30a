/*
 * Shows the File entries of a file chooser list, binding each row's name, icon, size and date, and
 * tinting the rows whose entry is marked as selected. The selection is kept in the SparseArray
 * field a, keyed by each File's hashCode. getItemId returns that same key, so the toggle in a(int)
 * and the lookup in getView agree. a(List) replaces the whole list in one step. If an a_3 provider
 * is set, its view stands in for the built-in row binding, and a list holding only a b section
 * header counts as empty.
 */
package com.obsez.android.lib.filechooser.b;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obsez.android.lib.filechooser.a.d;
import com.obsez.android.lib.filechooser.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * <p>Adapter to display the files in the current path
 */
public final class a_2 extends ArrayAdapter<File> {
    /**
     * Built once in the constructor, so every row uses the same pattern.
     */
    private SimpleDateFormat dateFormatter;
    private Drawable folderIcon = null;
    private Drawable fileIcon = null;
    private boolean useAppIcons = false;
    /**
     * Holds the selected files keyed by File.hashCode(); an entry being present is what marks a
     * row as selected.
     */
    public SparseArray<File> a = new SparseArray<>();
    private PorterDuffColorFilter selectedColorFilter;

    private a_3 rowViewProvider = null;
    public Stack<Integer> b_3 = new Stack<>();

    public a_2(Context context, String dateFormatPattern) {
        super(context, R.layout.li_row_textview, R.id.text, new ArrayList<File>());
        // A null or blank pattern falls back to yyyy/MM/dd HH:mm:ss; any other pattern is trimmed
        // first, so " dd.MM " becomes "dd.MM".
        dateFormatter = new SimpleDateFormat(dateFormatPattern == null || "".equals(dateFormatPattern.trim()) ? "yyyy/MM/dd HH:mm:ss" : dateFormatPattern.trim());

        if (folderIcon == null) {
            folderIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_folder);
        }
        if (fileIcon == null) {
            fileIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_file);
        }

        // The selection tint comes from the theme's FileChooser fileListItemSelectedTint and falls
        // back to the li_row_background_tint color; the TypedArray is recycled once the color has
        // been read.
        TypedArray ta = getContext().obtainStyledAttributes(R.styleable.FileChooser);
        int fileListItemSelectedTint = ta.getColor(R.styleable.FileChooser_fileListItemSelectedTint, getContext().getResources().getColor(R.color.li_row_background_tint));
        ta.recycle();

        // MULTIPLY blends the tint into the row background instead of replacing it.
        selectedColorFilter = new PorterDuffColorFilter(fileListItemSelectedTint, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Toggles the selection: the first call for a position adds its file and a second call removes
     * it. The redraw lets getView apply or clear the tint.
     */
    public final void a(int position) {
        int itemId = (int) getItemId(position);
        if (a.get(itemId, null) == null) {
            a.append(itemId, getItem(position));
        } else {
            a.delete(itemId);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Notification is off during clear so the list is not redrawn empty, and it is back on before
     * addAll so the new contents cause one refresh.
     */
    public final void a(List<File> entries) {
        setNotifyOnChange(false);
        super.clear();
        setNotifyOnChange(true);
        super.addAll(entries);
    }

    @Override
    public final long getItemId(int position) {
        // The id is the item's hashCode, the same key used for selection. An out-of-range position
        // falls back to the first item's hash, and an empty list yields 0.
        try {
            return getItem(position).hashCode();
        } catch (IndexOutOfBoundsException e) {
            try {
                return getItem(0).hashCode();
            } catch (IndexOutOfBoundsException ignore) {
            }
        }
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        File file = super.getItem(position);
        if (file == null) {
            return super.getView(position, convertView, parent);
        }

        // Uses the same hashCode key as a(int), so the tint follows the file and not its row
        // position.
        boolean isSelected = a.get(file.hashCode(), null) != null;

        // When rowViewProvider is set, its view is returned as is and none of the binding below
        // runs.
        if (rowViewProvider != null) {
            LayoutInflater.from(getContext());
            return rowViewProvider.a();
        }

        // The superclass inflates or reuses li_row_textview; the cast requires that layout's root
        // to be a ViewGroup.
        ViewGroup listItem = (ViewGroup) super.getView(position, convertView, parent);
        TextView text1 = listItem.findViewById(R.id.text);
        TextView txtSize = listItem.findViewById(R.id.txt_size);
        TextView txtDate = listItem.findViewById(R.id.txt_date);

        // Recycled rows may still be GONE from a directory with no date, so the date view is reset
        // on every bind.
        txtDate.setVisibility(View.VISIBLE);
        // Replace the text view with the filename
        text1.setText(file.getName());

        Drawable icon;
        if (file.isDirectory()) {
            // newDrawable gives each row its own instance, so mutating it for hidden files leaves
            // the shared folder icon untouched.
            icon = folderIcon.getConstantState().newDrawable();
            txtSize.setText("");
            // A lastModified of 0 hides the date; b always returns 0, so section headers show no
            // date.
            if (file.lastModified() == 0) {
                txtDate.setVisibility(View.GONE);
            } else {
                txtDate.setText(dateFormatter.format(new Date(file.lastModified())));
            }
        } else {
            Drawable appIcon = null;
            // The icon of the first app that can open the file is used only when useAppIcons is
            // set. With no matching app, the default file icon stays.
            if (useAppIcons) {
                // Use the icon of the first app that can open this file
                Context context = getContext();
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String type;
                if (uri.getScheme().equals("content")) {
                    type = context.getApplicationContext().getContentResolver().getType(uri);
                } else {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                }
                intent.setDataAndType(uri, type);
                PackageManager packageManager = context.getPackageManager();
                Iterator<ResolveInfo> iterator = packageManager.queryIntentActivities(intent, 0).iterator();
                if (iterator.hasNext()) {
                    appIcon = iterator.next().loadIcon(packageManager);
                }
                if (appIcon != null) {
                    appIcon = new d(appIcon);
                }
            }
            // Copied for the same reason as the folder icon: the hidden-file filter must not
            // change the shared drawable.
            icon = (appIcon != null ? appIcon : fileIcon).getConstantState().newDrawable();
            String size;
            float sizeInByte = file.length();
            DecimalFormat df = new DecimalFormat("###.#");
            float sizeInKb;
            // Sizes are shown with up to one decimal in the largest fitting unit. For example,
            // 1536 bytes gives 1.5 KB and 3145728 bytes gives 3 MB. Anything of 1024 bytes or less
            // shows 0 KB.
            if (sizeInByte > 1024) {
                sizeInKb = sizeInByte / 1024;
                if (sizeInKb > 1024) {
                    float sizeInMb = sizeInKb / 1024;
                    if (sizeInMb > 1024)
                        size = df.format(sizeInMb / 1024) + " GB";
                    else
                        size = df.format(sizeInMb) + " MB";
                } else {
                    size = df.format(sizeInKb) + " KB";
                }
            } else {
                size = df.format(0) + " KB";
            }
            txtSize.setText(size);

            txtDate.setText(dateFormatter.format(new Date(file.lastModified())));
        }

        if (file.isHidden()) {
            // SRC_ATOP draws the filter color only over the icon's own pixels, fading hidden
            // entries; mutate() keeps the change on this row's copy.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_ATOP);
            icon.mutate().setColorFilter(colorFilter);
        }

        // Add the icons
        text1.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        View root = listItem.findViewById(R.id.root);
        // The default background is set only when the layout has none, so the color filter below
        // always has a drawable to act on.
        if (root.getBackground() == null) {
            root.setBackgroundResource(R.color.li_row_background);
        }

        // The filter is cleared explicitly because a recycled row may still carry the tint of an
        // earlier selected file.
        if (!isSelected) {
            root.getBackground().clearColorFilter();
        } else {
            root.getBackground().setColorFilter(selectedColorFilter);
        }

        return listItem;
    }

    @Override
    public final boolean isEmpty() {
        // A list holding just one b section header has no real files, so it counts as empty.
        return getCount() == 0 || getCount() == 1 && getItem(0) instanceof b;
    }

    @FunctionalInterface
    public interface a_3 {
        View a();
    }
}
