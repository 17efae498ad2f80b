package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of the story's scenes; tapping an available scene selects it and reports its
 * segment. The selected scene is drawn at full opacity, the others dimmed.
 */
public class SceneSelectionPickerView extends RecyclerView {

    public interface OnScenePickListener {
        void onScenePick(Segment scene);
    }

    private final List<SceneSelection> scenes = new ArrayList<>();
    private int selectedPosition = -1;
    private OnScenePickListener listener;

    public SceneSelectionPickerView(Context context) {
        this(context, null);
    }

    public SceneSelectionPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new SceneAdapter());
    }

    public void setScenes(List<SceneSelection> scenes, int selectedPosition) {
        this.scenes.clear();
        if (scenes != null) {
            this.scenes.addAll(scenes);
        }
        this.selectedPosition = selectedPosition;
        getAdapter().notifyDataSetChanged();
    }

    public void setOnScenePickListener(OnScenePickListener listener) {
        this.listener = listener;
    }

    private class SceneAdapter extends Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int size = Math.round(72 * parent.getResources().getDisplayMetrics().density);
            ImageView view = new ImageView(parent.getContext());
            view.setContentMode(2);
            view.setLayoutParams(new LayoutParams(size, size));
            return new ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final SceneSelection scene = scenes.get(position);
            ImageView view = (ImageView) holder.itemView;
            view.setImageURL(scene.isAvailable() ? scene.getSegment().getMediaItem().getArtworkURL() : null);
            view.setAlpha(position == selectedPosition ? 1f : 0.5f);
            view.setOnClickListener(scene.isEnabled() ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int picked = holder.getAdapterPosition();
                    int previous = selectedPosition;
                    selectedPosition = picked;
                    notifyItemChanged(previous);
                    notifyItemChanged(picked);
                    if (listener != null) {
                        listener.onScenePick(scene.getSegment());
                    }
                }
            } : null);
        }

        @Override
        public int getItemCount() {
            return scenes.size();
        }
    }
}
