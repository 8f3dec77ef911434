/*
 * Backs a selectable RecyclerView of completed received files, sorted newest first, with name
 * search and single-choice radio buttons. The rows start from the files manager's completed-file
 * list. The Filter re-reads that list in performFiltering, which Android's Filter runs on a worker
 * thread, and keeps names containing the query case-insensitively. publishResults then swaps the
 * array and the highlight text. setFiles lets a caller replace the array directly. While attached,
 * a data observer announces the item count for accessibility on each full data change.
 */
package com.cisco.jabber.im.chat.filetransfer.cachedfile;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.FileIconResolver;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.widget.choice.SelectableAdapter;

import com.bumptech.glide.Glide;
import app.selection.CheckBoxViewHolder;
import app.compat.AccessibilityUtils;
import app.compat.ViewOutlines;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CachedFileListAdapter extends SelectableAdapter<CachedFileListAdapter.CachedFileViewHolder, File> implements Filterable {

    /**
     * These are the current rows, kept sorted. getItemCount and sortFiles treat null as empty.
     */
    private File[] files;
    private final LayoutInflater inflater;
    /**
     * This query bolds the matching part of each name in onBindViewHolder. It is null until a
     * filter result or setFiles supplies one.
     */
    private String filterText;
    private final Context context;
    private RecyclerView.AdapterDataObserver dataObserver2;

    CachedFileListAdapter(Context context) {
        files = JabberFilesManager.getInstance().listCompletedFiles();
        sortFiles(files);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Example: with Report.pdf and photo.JPG and the text "rep", both sides are lowercased in the
     * default locale, so only Report.pdf matches. Null or empty text returns the whole list,
     * sorted.
     */
    private File[] filterFiles(String text) {
        File[] result;
        File[] allFiles = JabberFilesManager.getInstance().listCompletedFiles();
        if (TextUtils.isEmpty(text)) {
            result = allFiles;
            sortFiles(result);
        } else {
            ArrayList<File> resultSet = new ArrayList<>();
            for (File file : allFiles) {
                if (file.getName().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                    resultSet.add(file);
                }
            }
            result = resultSet.toArray(new File[resultSet.size()]);
            sortFiles(result);
        }
        return result;
    }

    private void sortFiles(File[] fileArray) {
        if (fileArray != null) {
            Arrays.sort(fileArray, new ComparatorByLastModified());
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                File[] filteredFiles = filterFiles(constraint.toString());
                filterResults.values = filteredFiles;
                filterResults.count = filteredFiles.length;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero matches, or null results, show an empty list. Both branches call
                // notifyDataSetChanged, which also fires the item-count announcement registered in
                // onAttachedToRecyclerView.
                if (results != null && results.count > 0) {
                    files = (File[]) results.values;
                    filterText = constraint.toString();
                    notifyDataSetChanged();
                } else {
                    files = new File[0];
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.length;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from File.hashCode, which depends on the path, so a row keeps its id across
        // re-sorting and filtering.
        return getItem(position).hashCode();
    }

    @Override
    protected File getItem(int position) {
        return files[position];
    }

    @Override
    public void onBindViewHolder(CachedFileViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        File file = getItem(position);
        holder.nameText.setText(JabberUtils.highlightMatch(file.getName(), filterText, new StyleSpan(Typeface.BOLD)));
        holder.sizeText.setText(ChatUtils.formatFileSize(file.length()));
        holder.createTimeText.setText(DateTimeUtil.formatDate(context, file.lastModified()));

        Glide.with(context).load(file.getPath()).placeholder(FileIconResolver.getIconResourceForName(file.getPath())).error(FileIconResolver.getIconResourceForName(file.getPath())).into(holder.thumbnail);
        // In selection mode the row is deactivated and the radio button is hidden. Otherwise the
        // radio appears only if selection is enabled, and it is checked only for the single
        // selected position.
        if (isInSelectionMode()) {
            holder.itemView.setActivated(false);
            holder.radioButton.setVisibility(View.GONE);
        } else if (!isSelectionEnabled()) {
            holder.radioButton.setVisibility(View.GONE);
        } else if (isSingleSelected(position)) {
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.radioButton.setChecked(false);
        }
    }

    @Override
    public void onBindViewHolder(CachedFileViewHolder holder, int position, List<Object> payloads) {
        // Without a payload this does a full bind. With the refresh_single_choice payload, only
        // the radio check state is updated, and the thumbnail and texts are not reloaded.
        if (payloads == null || payloads.size() == 0) {
            onBindViewHolder(holder, position);
        } else {
            if ("refresh_single_choice".equals(payloads.get(0))) {
                if (isSingleSelected(position)) {
                    holder.radioButton.setChecked(true);
                } else {
                    holder.radioButton.setChecked(false);
                }
            }
        }
    }

    @Override
    public CachedFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CachedFileViewHolder(inflater.inflate(R.layout.item_cached_file_list, parent, false));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The observer is registered here and removed on detach, so each full data change
        // announces the new item count to accessibility services.
        dataObserver2 = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        };
        registerAdapterDataObserver(dataObserver2);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (dataObserver2 != null) {
            unregisterAdapterDataObserver(dataObserver2);
        }
    }

    /**
     * Posts a payload update for every row, so the partial bind only re-checks radio buttons after
     * the single selection changes.
     */
    void refreshSingleChoice() {
        notifyItemRangeChanged(0, getItemCount(), "refresh_single_choice");
    }

    /**
     * The array is sorted in place, so the caller's array is reordered as well.
     */
    void setFiles(File[] files, String filterText) {
        this.files = files;
        sortFiles(this.files);
        this.filterText = filterText;
        notifyDataSetChanged();
    }

    // Orders files newest first.
    private static class ComparatorByLastModified implements Comparator<File>, Serializable {
        @Override
        public int compare(File o1, File o2) {
            // Example: o1 modified at 2000 ms and o2 at 1000 ms give r = 1000 > 0, so -1 puts o1
            // first. Only the sign of the long difference is returned, so it always fits the int
            // result.
            long r = o1.lastModified() - o2.lastModified();
            if (r == 0) {
                return 0;
            } else if (r > 0) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    static class CachedFileViewHolder extends CheckBoxViewHolder {
        CheckBox checkBox2;
        RadioButton radioButton;
        ImageView thumbnail;
        TextView nameText;
        TextView sizeText;
        TextView createTimeText;

        public CachedFileViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.cached_file_thumbnail);
            // Rounds the thumbnail corners with a radius from the line_spacing_extra dimension and
            // clips the image to that outline.
            thumbnail.setOutlineProvider(new ViewOutlines.RoundedOutline(itemView.getResources().getDimensionPixelSize(R.dimen.line_spacing_extra)));
            thumbnail.setClipToOutline(true);
            nameText = itemView.findViewById(R.id.cached_file_name);
            sizeText = itemView.findViewById(R.id.cached_file_size);
            createTimeText = itemView.findViewById(R.id.cached_file_create_time);
            checkBox2 = itemView.findViewById(R.id.check_box);
            radioButton = itemView.findViewById(R.id.cached_file_selected);
        }
    }
}
