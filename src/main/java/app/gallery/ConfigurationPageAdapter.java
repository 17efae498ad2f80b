/*
 * Shows a fixed list of configuration page entries as rows, each with an icon, a title and the
 * entry's own click listener. onCreateViewHolder inflates the row layout and the holder caches its
 * icon and text views; onBindViewHolder maps the entry's icon enum to a drawable id and fills the
 * row.
 */
package app.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.ConfigurationPageEntry;

import java.util.Collections;
import java.util.List;

public class ConfigurationPageAdapter extends RecyclerView.Adapter<ConfigurationPageAdapter.ConfigurationPageViewHolder> {

    private final List<ConfigurationPageEntry> entries;

    public static class ConfigurationPageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;

        public ConfigurationPageViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.configuration_page_entry_icon);
            title = itemView.findViewById(R.id.configuration_page_entry_text);
        }

        public void setIconResource(int iconResource) {
            icon.setImageResource(iconResource);
            // Redraws the icon right after its resource changes.
            icon.invalidate();
        }

        public void setTitle(String entryTitle) {
            title.setText(entryTitle);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }

    public ConfigurationPageAdapter(List<ConfigurationPageEntry> entries) {
        super();
        // The wrapper is a read-only view of the caller's list: the adapter cannot change it, but
        // changes made through the caller's list still show through without any notify call.
        this.entries = Collections.unmodifiableList(entries);
    }

    private int getIconResId(ConfigurationPageEntry.Icon icon) {
        // Each listed icon value maps to a fixed resource id; any value not listed falls back to
        // the id in the default branch.
        switch (icon) {
            case about:
                return 2131232413;
            case app_list:
                return 2131230850;
            case call_log:
                return 2131230946;
            case contacts:
                return 2131231041;
            case help:
                return 2131231418;
            case privacy:
                return 2131231040;
            case sms:
                return 2131232675;
            default:
                return 2131232655;
        }
    }

    @Override
    public void onBindViewHolder(ConfigurationPageViewHolder holder, int position) {
        ConfigurationPageEntry entry = entries.get(position);
        holder.setIconResource(getIconResId(entry.getIcon()));
        holder.setTitle(entry.getTitle());
        // The entry's listener replaces any listener left from the entry previously bound to this
        // row.
        holder.setOnClickListener(entry.getOnClickListener());
    }

    @Override public ConfigurationPageViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
        // Inflating with no parent drops the layout params of the layout's root, so they are set
        // here: full width and content height.
        View v = View.inflate(parent.getContext(), R.layout.lay_configuration_page_entry, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ConfigurationPageViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
