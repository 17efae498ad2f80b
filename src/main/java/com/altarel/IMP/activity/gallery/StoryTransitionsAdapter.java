/*
 * Supplies a RecyclerView with one tile per transition from a caller-owned list, and puts an
 * overlay on the tile at the index given at construction. onCreateViewHolder inflates the shared
 * story item layout and attaches one click listener. onBindViewHolder fills a TransitionItem with
 * a placeholder and a title string, then tags the view with its transition so the listener can
 * report it on click. Titles come from getTitleForTransitionType, which throws for any transition
 * it has no case for.
 */
package com.altarel.IMP.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;

import app.media4.PlaceholderBitmaps;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

/**
 * The adapter for the transitions recycler view items.
 */
public class StoryTransitionsAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference. Positions index straight into it on each bind, and its size is the item
     * count.
     */
    private final ArrayList<RealTimesTransition> mTransitions;
    private final boolean mShowPremiumBadge;
    /**
     * Final, so the highlight stays on this index however many tiles are clicked. An out-of-range
     * value highlights nothing.
     */
    private final int mSelectedTransitionPos;
    private View.OnClickListener mOnItemClickedListener;

    public StoryTransitionsAdapter(ArrayList<RealTimesTransition> transitions, int selectedPos, StoryTransitionItemClickListener listener) {
        mTransitions = transitions;
        mSelectedTransitionPos = selectedPos;
        // The premium item badge is not shown
        mShowPremiumBadge = false;
        // Shared by all tiles. It reads the transition from the tag set in onBindViewHolder, and
        // with a null listener a click is ignored.
        mOnItemClickedListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTransitionItemClick((RealTimesTransition) view.getTag());
                }
            }
        };
    }

    /*
     * Maps each transition to its title string resource.
     */
    private static int getTitleForTransitionType(RealTimesTransition transitionType) {
        // A constant with no case here leaves the switch and reaches the throw below. A null
        // transition throws NullPointerException at the switch itself.
        switch (transitionType) {
            case BLEND:
                return StringIds.rstr_transition_blend;
            case CUT:
                return StringIds.rstr_transition_cut;
            case SWIPE:
                return StringIds.rstr_transition_swipe;
            case BAR_SWIPE:
                return StringIds.rstr_transition_bar_swipe;
            case SQUARES:
                return StringIds.rstr_transition_squares;
            case FLASH:
                return StringIds.rstr_transition_flash;
            case ACTION:
                return StringIds.rstr_transition_all_action;
            case HEARTS:
                return StringIds.rstr_transition_all_hearts;
            case PARTY:
                return StringIds.rstr_transition_all_party;
            case BIRTHDAY:
                return StringIds.rstr_transition_all_birthday;
            case MEMORIES:
                return StringIds.rstr_transition_all_memories;
            case COMIC:
                return StringIds.rstr_transition_all_comic;
        }
        throw new IllegalArgumentException("getTitleForTransitionType invalid transition: " + transitionType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view; the parent is passed only
        // so the layout params resolve.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.layoutStoryItem, viewGroup, false);
        view.setOnClickListener(mOnItemClickedListener);
        return new TransitionItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RealTimesTransition transition = mTransitions.get(i);
        TransitionItem item = (TransitionItem)viewHolder;
        // Selection is a plain position match, e.g. selectedPos 0 highlights only the first tile.
        item.bind(transition, mShowPremiumBadge, mSelectedTransitionPos == i);
        // Tagging after bind keeps the click listener in step with the transition now shown by
        // this recycled view.
        viewHolder.itemView.setTag(transition);
    }

    @Override
    public int getItemCount() {
        return mTransitions.size();
    }

    /**
     * The view holder for the transition item.
     */
    public static final class TransitionItem extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public ImageView mImageView;
        public View mSelectedOverlay;

        public TransitionItem(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(ResourceIds.idTitle);
            mImageView = (ImageView) v.findViewById(ResourceIds.idItemImage);
            mSelectedOverlay = v.findViewById(ResourceIds.idSelectedOverlay);
            // The view lookups run once per holder, so each rebind only updates their contents.
            mImageView.setContentMode(3);
        }

        public void bind(RealTimesTransition transition, boolean showPremiumBadge, boolean selected) {
            mImageView.setPlaceholderImage(PlaceholderBitmaps.getPlaceholderForTransition(transition));
            mTextView.setText(getTitleForTransitionType(transition));
            // Set in both directions because a reused holder would otherwise keep the overlay from
            // its previous position.
            mSelectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The interface for the transition item click callbacks.
     */
    public interface StoryTransitionItemClickListener {

        /**
         * Called when a transition item is clicked.
         * @param transition The transition clicked.
         */
        public void onTransitionItemClick(RealTimesTransition transition);
    }
}
