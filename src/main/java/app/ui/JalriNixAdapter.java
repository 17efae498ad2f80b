/*
 * Shows a list of highlight cards as rows inside a composite recycler adapter, under one
 * registered view type. Binding a row subscribes to the card's title and description streams on
 * the main thread and keeps those subscriptions per holder. A holder's previous set is disposed
 * before each rebind, so a recycled row only receives text from its current card. A click on the
 * row runs the card's click tracking and action, and the close button runs its dismiss tracking
 * and action. setHints disposes all subscriptions, swaps the list and then refreshes, while
 * detaching disposes whatever is still stored.
 */
package app.ui;

import android.content.Context;

import cards.HighlightCard;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ethiotelecom.androidsync.R;
import com.gallavio.util.RxUtils;

import app.gallery.CompositeAdapter;

import com.bumptech.glide.signature.ObjectKey;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class JalriNixAdapter extends CompositeAdapter.TypedAdapter {
    /**
     * Set in onCreateViewHolder and used by Glide while binding; RecyclerView creates a holder
     * before binding it, so it is set by then.
     */
    private Context context;
    /**
     * Static and shared by all instances: maps this adapter's view-type name to the same number
     * returned by getItemViewType.
     */
    private static final Map<String, Integer> viewTypes = new HashMap<>();
    public static class JalriNixViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageView imageView;
        private final ImageView remoteImageView;
        private final ImageView closeButton;

        @Setter private HighlightCard hint;

        public JalriNixViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_feature_hint_title);
            descriptionView = itemView.findViewById(R.id.txt_feature_hint_description);
            imageView = itemView.findViewById(R.id.img_feature_hint_img);
            remoteImageView = itemView.findViewById(R.id.img_feature_hint_remote_img);
            closeButton = itemView.findViewById(R.id.feature_hint_close_btn);
        }
    }

    static {
        viewTypes.put("jalriNix_viewType", 99823);
    }

    /**
     * One composite per holder object, replaced on each bind and cleared when the hint list is
     * swapped.
     */
    private final Map<JalriNixViewHolder, CompositeDisposable> bindings = new HashMap<>();

    private List<HighlightCard> hints;

    public JalriNixAdapter(List<HighlightCard> hints) {
        this.hints = hints;
    }

    @Override
    public int getItemCount() {
        return hints.size();
    }

    @Override
    public long getItemId(int position) {
        // Derived from the hash of the description object the card returns, not from the text it
        // emits.
        return hints.get(position).getDescription().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 99823;
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(viewTypes);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        JalriNixViewHolder vh = (JalriNixViewHolder) holder;
        // A recycled holder still has the subscriptions from its previous card; disposing them
        // stops stale title or description updates from landing in this row.
        CompositeDisposable composite = bindings.get(vh);

        if (composite != null) {
            composite.dispose();
        }

        composite = new CompositeDisposable();

        bindings.put(vh, composite);

        HighlightCard hint = hints.get(position);
        vh.setHint(hint);

        // click on the whole hint
        vh.itemView.setOnClickListener(v -> onCloseClicked(hint, v));

        composite.addAll(
                hint.getTitle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(vh.titleView::setText, RxUtils.logError),

                hint.getDescription()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(vh.descriptionView::setText, RxUtils.logError)
        );

        // image resource
        if (hint.getImageRes() != null) {
            // Both branches set visibility because a recycled row keeps whatever its last card
            // left.
            vh.imageView.setImageResource(hint.getImageRes());
            vh.imageView.setVisibility(View.VISIBLE);
        } else {
            vh.imageView.setVisibility(View.GONE);
        }

        // remote image url
        if (hint.getImageUrl() != null && !hint.getImageUrl().isEmpty()) {
            // Loads only non-null, non-empty URLs; the signature adds the card's hash to Glide's
            // cache key, so two card objects with the same URL use separate cache entries.
            Glide.with(context)
                    .load(hint.getImageUrl())
                    .signature(new ObjectKey(hint.hashCode()))
                    .into(vh.remoteImageView);
            vh.remoteImageView.setVisibility(View.VISIBLE);
        } else {
            vh.remoteImageView.setVisibility(View.GONE);
        }

        vh.closeButton.setOnClickListener(v -> onActionClicked(hint, v));
        // Called on every bind, including rebinds caused by notifyDataSetChanged or scrolling.
        hint.onDisplayed();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.lay_highlights_feature_hint, parent, false);

        return new JalriNixViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (Disposable disposable : bindings.values()) {
            // Map entries are left in place; only the stored disposables are handed to
            // RxUtils.disposeAndNull.
            RxUtils.disposeAndNull(disposable);
        }
    }

    private static void onCloseClicked(HighlightCard hint, View view) {
        hint.trackClick();
        hint.getClickAction().run();
    }

    private static void onActionClicked(HighlightCard hint, View view) {
        hint.trackDismiss();
        hint.getDismissAction().run();
    }

    public void setHints(List<HighlightCard> hints) {
        // Disposes each stored composite, then clears the map and installs the new list, then
        // calls notifyDataSetChanged on the main thread; errors go to RxUtils.logError.
        Observable.fromIterable(bindings.values())
        .subscribeOn(AndroidSchedulers.mainThread())
        .doOnNext(CompositeDisposable::dispose)
        .ignoreElements()
        .andThen(Completable.fromAction(() -> replaceHints(hints)))
        .observeOn(AndroidSchedulers.mainThread())
        .andThen(Completable.fromAction(this::notifyDataSetChanged))
        .subscribe(RxUtils.emptyAction, RxUtils.logError);
    }

    private void replaceHints(List hints) throws Throwable {
        bindings.clear();
        this.hints = hints;
    }
}
