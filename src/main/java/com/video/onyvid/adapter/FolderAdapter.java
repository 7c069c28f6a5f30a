/*
 * Shows one folder button per TrackState in a RecyclerView. Enabled entries are drawn with a
 * primary-colored background and white text; the others get a transparent background and
 * primary-colored text. A tap first reports the folder's label to the FolderListener, then marks
 * that entry enabled before notifyDataSetChanged() is called.
 */
package com.video.onyvid.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.video.onyvid.R;
import com.video.onyvid.model.TrackState;

import java.util.List;

public final class FolderAdapter extends RecyclerView.Adapter {
    private Context context;
    FolderListener listener;
    private List<TrackState> folders;

    public FolderAdapter(Context context, List<TrackState> folders, FolderListener listener) {
        this.folders = folders;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any folders are supplied.
        int count = 0;
        if (folders != null) {
            count = folders.size();
        }

        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_h_menu, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderViewHolder folderViewHolder = (FolderViewHolder) holder;

        final TrackState folder = folders.get(position);

        // The btn_folder background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        if(folder.enabled) {
            ((GradientDrawable) folderViewHolder.button.getBackground().mutate()).setColor(context.getResources().getColor(R.color.colorPrimary));
            folderViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            ((GradientDrawable) folderViewHolder.button.getBackground().mutate()).setColor(context.getResources().getColor(R.color.transparent));
            folderViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        // A null label is passed through unchanged instead of being uppercased, which avoids a
        // NullPointerException.
        folderViewHolder.nameText.setText(folder.label != null ? folder.label.toUpperCase() : folder.label);

        folderViewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFolderSelected(folder.label);
                // Only this entry's flag is set here; this handler never clears the flag on any
                // other entry.
                folder.enabled = true;
                notifyDataSetChanged();
            }
        });
    }

    public final class FolderViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private LinearLayout button;

        public FolderViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.txt_folder);
            button = (LinearLayout) v.findViewById(R.id.btn_folder);
        }
    }

    /**
     * Receives the raw label of the tapped folder, which may be null, not the uppercased text
     * shown on the button.
     */
    public interface FolderListener {
        void onFolderSelected(String folder);
    }
}
