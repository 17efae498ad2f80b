/*
 * Supplies a RecyclerView with one tile per filter from a caller-owned list, and puts an overlay
 * on the tile whose position matches the index given at construction. onCreateViewHolder inflates
 * the shared story item layout and attaches a single click listener. onBindViewHolder fills a
 * FilterItem with a placeholder image, a title from getTitleForFilterType and the selection
 * overlay, then stores the filter as the view's tag. The click listener reads that tag back to
 * report the clicked filter. The selected index is final, so a click does not move the highlight
 * inside this adapter.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;

import app.media4.PlaceholderBitmaps;
import app.media4.RtLog2;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

/**
 * The adapter for the filters recycler view items.
 */
public class StoryFiltersAdapter extends RecyclerView.Adapter {

	/**
	 * Held by reference, not copied. Each bind reads from it by position and getItemCount uses its
	 * size, so the caller's later changes show up only on later binds.
	 */
	private final ArrayList<RealTimesFilter> mFilters;
	private final boolean mShowPremiumBadge;
	/**
	 * Compared with every bound position, so a value outside 0 to size-1 highlights no tile.
	 */
	private final int mSelectedFilterPos;
	private View.OnClickListener mOnItemClickedListener;

	public StoryFiltersAdapter(ArrayList<RealTimesFilter> filters, int selectedPos, StoryFilterItemClickListener listener) {
		mFilters = filters;
		mSelectedFilterPos = selectedPos;
		// The premium item badge is not shown
		mShowPremiumBadge = false;
		// One instance is shared by every tile. It reports the filter stored in the view's tag,
		// which is set on each bind, so a recycled view reports the filter it last showed. A null
		// listener makes clicks do nothing.
		mOnItemClickedListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (listener != null) {
					listener.onFilterItemClick((RealTimesFilter) view.getTag());
				}
			}
		};
	}

	private static int getTitleForFilterType(RealTimesFilter filterType) {
		// Passing a null filter throws NullPointerException here, before any case is checked.
		switch (filterType) {
		case ORIGINAL:			return StringIds.rstr_original;
		// Although default sits among the cases, Java runs it only when no case label matches. It
		// logs the value and then matches by constant name, so a constant named "NOIR" that missed
		// its label still gets rstr_noir. A name that matches none of these throws.
		default:
			// Unexpected enum constant: fall back to matching by name
			RtLog2.error("FILTERS","Invalid filter enum name="+filterType.name()+" value="+filterType.ordinal()+" - "+filterType.toString());
			if("ORIGINAL".equals(filterType.name()))    return StringIds.rstr_original;
			if("LIVELY".equals(filterType.name()))      return StringIds.rstr_lively;
			if("LIVELY_WARM".equals(filterType.name())) return StringIds.rstr_warm;
			if("LIVELY_FRESH".equals(filterType.name()))return StringIds.rstr_fresh;
			if("INSTANT".equals(filterType.name()))     return StringIds.rstr_instant;
			if("VIBRANT".equals(filterType.name()))     return StringIds.rstr_vibrant;
			if("NOSTALGIA".equals(filterType.name()))   return StringIds.rstr_nostalgia;
			if("POSTER".equals(filterType.name()))      return StringIds.rstr_poster;
			if("AVANTGARDE".equals(filterType.name()))  return StringIds.rstr_avantgarde;
			if("NIGHT_FALL".equals(filterType.name()))  return StringIds.rstr_nightfall;
			if("NOIR".equals(filterType.name()))        return StringIds.rstr_noir;
			if("SEPIA".equals(filterType.name()))       return StringIds.rstr_sepia;
			if("BLACK_AND_WHITE".equals(filterType.name()))return StringIds.rstr_monochrome;
			if("AZURE".equals(filterType.name()))       return StringIds.rstr_azure;
			if("SURREAL".equals(filterType.name()))     return StringIds.rstr_surreal;
			throw new IllegalArgumentException("getTitleForFilterType invalid filter: " + filterType);
		case LIVELY:			return StringIds.rstr_lively;
		case LIVELY_WARM:		return StringIds.rstr_warm;
		case LIVELY_FRESH:			return StringIds.rstr_fresh;
		case INSTANT:		return StringIds.rstr_instant;
		case VIBRANT:		return StringIds.rstr_vibrant;
		case NOSTALGIA:		return StringIds.rstr_nostalgia;
		case POSTER:			return StringIds.rstr_poster;
		case AVANTGARDE:		return StringIds.rstr_avantgarde;
		case NIGHT_FALL:			return StringIds.rstr_nightfall;
		case NOIR:				return StringIds.rstr_noir;
		case SEPIA:			return StringIds.rstr_sepia;
		case BLACK_AND_WHITE:		return StringIds.rstr_monochrome;
		case AZURE:				return StringIds.rstr_azure;
		case SURREAL:			return StringIds.rstr_surreal;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Passing the parent with attachToRoot false lets the layout params resolve while
		// RecyclerView adds the view itself.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.layoutStoryItem, viewGroup, false);
		view.setOnClickListener(mOnItemClickedListener);
		return new FilterItem(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		RealTimesFilter filter = mFilters.get(i);
		FilterItem item = (FilterItem)viewHolder;
		// The overlay is chosen by position, e.g. selectedPos 2 highlights only the third tile.
		item.bind(filter, mShowPremiumBadge, mSelectedFilterPos == i);
		// The tag must be set here because the shared click listener reads the filter from it.
		viewHolder.itemView.setTag(filter);
	}

	@Override
	public int getItemCount() {
		return mFilters.size();
	}

	/**
	 * The view holder for the filter item.
	 */
	public static final class FilterItem extends RecyclerView.ViewHolder {

		public TextView mTextView;
		public ImageView mImageView;
		public View mSelectedOverlay;

		public FilterItem(View v) {
			super(v);
			mTextView = (TextView) v.findViewById(ResourceIds.idTitle);
			mImageView = (ImageView) v.findViewById(ResourceIds.idItemImage);
			mSelectedOverlay = v.findViewById(ResourceIds.idSelectedOverlay);
			// The image, text and overlay views are looked up once per holder, so later binds
			// reuse them.
			mImageView.setContentMode(3);
		}

		public void bind(RealTimesFilter filter, boolean showPremiumBadge, boolean selected) {
			mImageView.setPlaceholderImage(PlaceholderBitmaps.getPlaceholderForFilter(filter));
			mTextView.setText(getTitleForFilterType(filter));
			// Both states are set because holders are recycled; setting only VISIBLE would leave a
			// stale overlay on a reused tile.
			mSelectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The interface for the filter item click callbacks.
	 */
	public interface StoryFilterItemClickListener {

		/**
		 * Called when a filter item is clicked.
		 * @param filter The filter clicked.
		 */
		public void onFilterItemClick(RealTimesFilter filter);
	}
}
