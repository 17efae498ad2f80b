/*
 * Lists the loaded fonts in a RecyclerView, showing each name in its own typeface and highlighting
 * the current font. The constructor copies only loaded fonts into the adapter's own list, so later
 * changes to the passed list are not seen. Tapping a row hands that font to the listener.
 */
package app.media4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import com.altarel.IMP.ui.text.DownloadedFont;

import java.util.ArrayList;

/**
 * RecyclerView adapter listing the downloaded fonts
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder2>
{
    /**
     * Data for the font view holder
     */
    private ArrayList<DownloadedFont> fonts = new ArrayList<>();

    private Context context;
    private FontDownloadListener listener;
    private int selectedFontId;

    /**
     * Create new instance of adapter
     */
    public FontListAdapter(ArrayList<DownloadedFont> fonts, Context context, int fontId, FontDownloadListener listener)
    {
        // Fonts that are not yet loaded are skipped, and the selected id is taken only from a
        // loaded font; if none matches, selectedFontId stays at its default of 0.
        for(DownloadedFont font : fonts)
        {
            if (font.isLoaded())
            {
                if (font.getId() == fontId)
                {
                    selectedFontId = fontId;
                }
                this.fonts.add(font);
            }
        }

        this.context = context;
        this.listener = listener;
    }

    /**
     * Font View holder
     */
    public class FontViewHolder2 extends RecyclerView.ViewHolder
    {
        TextView nameView;
        View itemView;
        ColorStateList defaultTextColors;

        FontViewHolder2(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(ResourceIds.fontName);
            // Captured once at creation so that a recycled row that was highlighted can return to
            // the layout's own colors.
            defaultTextColors = nameView.getTextColors();
        }

        public void bind(DownloadedFont item, boolean selected)
        {
            Typeface typeface = item.getTypeface();
            String name = item.getFamily();
            nameView.setText(name);
            nameView.setTypeface(typeface);
            // Both branches set a color because views are reused; without the else, a row would
            // keep the highlight of the font it showed before.
            if (selected)
            {
                nameView.setTextColor(nameView.getResources().getColor(ColorIds.selectedFont));

            }
            else
            {
                nameView.setTextColor(defaultTextColors);
            }
        }
    }

    @Override
    public FontViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(context)
            .inflate(LayoutIds.fontListItem,
                parent, false);
        return new FontViewHolder2(v);
    }

    @Override
    public void onBindViewHolder(final FontViewHolder2 holder, int position)
    {
        final DownloadedFont font = fonts.get(position);
        holder.bind(font, font.getId() == selectedFontId);
        // Replaced on every bind so that the click always refers to the font this row now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FontListAdapter.this.listener.onFontDownloaded(font);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return fonts.size();
    }
}
