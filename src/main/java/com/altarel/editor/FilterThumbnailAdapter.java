/*
 * Feeds a RecyclerView of filter thumbnails. Each row shows a filter's title and a preview made by
 * running that filter over one shared 128-size thumbnail of the source image, plus an indicator on
 * the selected row. Previews are computed lazily in onBindViewHolder and kept in previewCache
 * until clearPreviews or detachment recycles them. One click listener is shared by all rows; it
 * reads the filter from the row's tag, which onBindViewHolder sets, and forwards it to the
 * OnFilterItemClickListener. Selection is kept as an index into the filter list.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import app.media4.BitmapScaler;
import app.media4.RtLog2;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import com.altarel.IMP.photoeditor.filters.FilterEngine;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FilterThumbnailAdapter extends RecyclerView.Adapter {

    /**
     * Holds the views of one row. The selection indicator's aspect ratio is taken only from the
     * first usable preview bound to the holder, because ratioApplied is never reset.
     */
    public static final class FilterViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView thumbnail;
        public View selectionIndicator;

        public FilterViewHolder( View view, Bitmap sourceBitmap ) {
            super( view );
            this.sourceBitmap = sourceBitmap;
            title = (TextView) view.findViewById( ResourceIds.filterTitle );
            thumbnail = (ImageView)view.findViewById( ResourceIds.filterThumbnail );
            selectionIndicator = view.findViewById( ResourceIds.filterSelection );
            container = (ConstraintLayout) view.findViewById( ResourceIds.filterContainer );
            thumbnail.setContentMode( 3 );

            ratioApplied = false;
        }

        public void bind( RealTimesFilter filter, Bitmap preview, boolean disabled, boolean selected )
        {
            thumbnail.setPlaceholderImage( preview );
            applyAspectRatio( preview );
            title.setText( getTitleRes( filter ) );
            selectionIndicator.setVisibility( selected ? View.VISIBLE : View.GONE );
        }

        /**
         * Sets a ConstraintLayout dimension ratio on the selection indicator from the preview's
         * pixel size. A landscape 200x100 preview yields "H,200:100", so the height is derived
         * from the width (half of it). A portrait or square 100x200 yields "W,100:200", deriving
         * the width from the height. A null or zero-height bitmap leaves the layout untouched, so
         * a later bind can try again.
         */
        private void applyAspectRatio( Bitmap bitmap ) {
            if( !ratioApplied && bitmap != null && bitmap.getHeight() != 0 ) {
                ConstraintSet set = new ConstraintSet();
                // Cloning copies the container's current constraints, so applyTo changes only the
                // ratio.
                set.clone( container );

                String dimension;
                if( bitmap.getWidth() > bitmap.getHeight() ) {
                    dimension = String.format( Locale.US, "H,%d:%d", bitmap.getWidth(), bitmap.getHeight() );
                }
                else {
                    dimension = String.format( Locale.US, "W,%d:%d", bitmap.getWidth(), bitmap.getHeight() );
                }

                set.setDimensionRatio( ResourceIds.filterSelection, dimension );

                set.applyTo( container );
                ratioApplied = true;
            }
        }

        private ConstraintLayout container;
        private final Bitmap sourceBitmap;
        private boolean ratioApplied;
    }

    public interface OnFilterItemClickListener
    {
        void onFilterItemClick( RealTimesFilter filter );
    }

    /**
     * Maps each supported filter to its title string. Any other enum value throws, so a filter
     * added to the list also needs a case here.
     */
    private static int getTitleRes( RealTimesFilter filter )
    {
        switch( filter ) {
            case LIVELY:
                return StringIds.filterLively;
            case LIVELY_WARM:
                return StringIds.filterLivelyWarm;
            case LIVELY_FRESH:
                return StringIds.filterLivelyFresh;
            case ORIGINAL:
                return StringIds.filterOriginal;
            case BLACK_AND_WHITE:
                return StringIds.filterBlackAndWhite;
            case SEPIA:
                return StringIds.filterSepia;
            case NIGHT_FALL:
                return StringIds.filterNightFall;
            case VIBRANT:
                return StringIds.filterVibrant;
            case POSTER:
                return StringIds.filterPoster;
            case AVANTGARDE:
                return StringIds.filterAvantgarde;
            case SURREAL:
                return StringIds.filterSurreal;
            case AZURE:
                return StringIds.filterAzure;
            case NOIR:
                return StringIds.filterNoir;
            case NOSTALGIA:
                return StringIds.filterNostalgia;
            case INSTANT:
                return StringIds.filterInstant;
            default:
                throw new IllegalArgumentException( "getTitleForFilterType invalid filter: " + filter );
        }
    }

    public FilterThumbnailAdapter(Bitmap bitmap, ArrayList<RealTimesFilter> values, int startIndex, OnFilterItemClickListener listener) {

        this.listener = listener;
        // Every preview, including ORIGINAL's, derives from this one thumbnail rather than the
        // full bitmap.
        this.sourceThumbnail = BitmapScaler.scaleSquare(bitmap, 128);
        this.filters = values;
        this.selectedIndex = startIndex;
        dimmed = false;

        // Created once and attached to every row in onCreateViewHolder. It relies on the tag set
        // in onBindViewHolder to know which filter was tapped.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FilterThumbnailAdapter.this.listener != null) {
                    FilterThumbnailAdapter.this.listener.onFilterItemClick((RealTimesFilter) view.getTag());
                }
            }
        };
    }

    public void clearPreviews()
    {
        // The map is swapped out before recycling, so no later loadPreview can return a recycled
        // bitmap from it. loadPreview stores only applyFilter results, never sourceThumbnail
        // directly.
        HashMap<RealTimesFilter, Bitmap> originals = previewCache;
        previewCache = new HashMap<RealTimesFilter, Bitmap>();

        for( Bitmap bitmap : originals.values() ) {
            if( bitmap != null ) {
                bitmap.recycle();
            }
        }
    }

    public void setListener( OnFilterItemClickListener listener )
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return filters.size();
    }

    public RealTimesFilter getSelectedFilter() {
        RealTimesFilter answer;

        // An out-of-range index, such as a startIndex of -1 or one equal to the list size, reports
        // ORIGINAL instead.
        if( this.selectedIndex < 0 || this.selectedIndex >= this.filters.size() ) {
            answer = RealTimesFilter.ORIGINAL;
        }
        else {
            answer = this.filters.get( this.selectedIndex );
        }

        return answer;
    }

    public void setSelectedFilter( RealTimesFilter filter )
    {
        // A filter missing from the list is ignored. Otherwise every row is rebound, so both the
        // old and new selection indicators update.
        int index = filters.indexOf( filter );
        if( index >= 0 )
        {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RealTimesFilter filter = filters.get( position );

        ((FilterViewHolder)viewHolder).bind(
                filter,
                loadPreview( filter ),
                dimmed,
                selectedIndex == position );

        // The tag is set on each bind because rows are reused for different positions, and the
        // shared click listener reads it.
        viewHolder.itemView.setTag( filter );
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(LayoutIds.filterItem, viewGroup, false);

        itemView.setOnClickListener( clickListener );

        return new FilterViewHolder(itemView, sourceThumbnail);
    }

    /**
     * Returns the thumbnail itself for ORIGINAL, a cached preview if present, or a newly filtered
     * one that is then cached. If filtering throws, the error is logged and the plain thumbnail is
     * shown without caching, so the next bind tries again.
     */
    private Bitmap loadPreview(RealTimesFilter filter)
    {
        Bitmap filteredOriginal;

        if( filter == RealTimesFilter.ORIGINAL )
        {
            filteredOriginal = sourceThumbnail;
        }
        else if( previewCache.containsKey( filter ) ) {
            filteredOriginal = previewCache.get( filter );
        }
        else
        {
            filteredOriginal = sourceThumbnail;
            try {
                filteredOriginal = FilterEngine.applyFilter(
                        sourceThumbnail,
                        filter,
                        ApplicationState.getInstance()
                                .getApplicationContext()
                );
                previewCache.put( filter, filteredOriginal );
            } catch( Exception e ) {
                RtLog2.error( "PhotoEditor", "Could not create filter preview bitmap. Error:" + e.getMessage() );
            }
        }

        return filteredOriginal;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching from the list frees all cached previews; rows bound afterwards rebuild them.
        clearPreviews();
    }

    private final Bitmap sourceThumbnail;
    private final ArrayList<RealTimesFilter> filters;
    private final boolean dimmed;
    private View.OnClickListener clickListener;
    /**
     * Package-visible, and replaced wholesale by clearPreviews.
     */
    HashMap<RealTimesFilter, Bitmap> previewCache = new HashMap<>();
    private int selectedIndex;
    private OnFilterItemClickListener listener;
}
