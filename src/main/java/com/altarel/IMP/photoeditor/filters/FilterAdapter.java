/*
 * Shows a fixed row of eight colour swatches in a RecyclerView and reports the option the user
 * taps. Positions map to ColorFilterOption values through optionAt and back through toPosition,
 * and blackAndWhiteEnabled decides whether the end slots mean WHITE and BLACK or NONE and
 * BLACK_AND_WHITE. selectedPosition drives the highlight: binding marks the matching item
 * selected, taps change it and notify the old and new items, and setSelectedOption sets it without
 * calling the listener.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class FilterAdapter extends RecyclerView.Adapter {
	/**
	 * Index of the highlighted swatch, 0 until a tap or setSelectedOption changes it.
	 */
	private int selectedPosition = 0;
	/**
	 * Set only by the constructors; it switches both the meaning and the look of positions 0 and
	 * 7.
	 */
	private boolean blackAndWhiteEnabled;
	
	private FilterSelectionListener listener;
	
	/**
	 * Inverse of optionAt that works in either mode: NONE and WHITE both land on 0,
	 * BLACK_AND_WHITE and BLACK both on 7, and PINK gives 6.
	 */
	private static int toPosition(ColorFilterUtils.ColorFilterOption tint) {
		switch (tint) {
			case NONE:
			case WHITE:
				return 0;
			case RED:
				return 1;
			case YELLOW:
				return 2;
			case GREEN:
				return 3;
			case BLUE:
				return 4;
			case PURPLE:
				return 5;
			case PINK:
				return 6;
			case BLACK_AND_WHITE:
			case BLACK:
				return 7;
			default:
				throw new IllegalArgumentException("invalid position");
		}
	}
	
	public FilterAdapter() {
		this(false);
	}
	
	public FilterAdapter(boolean blackAndWhiteEnabled) {
		this.blackAndWhiteEnabled = blackAndWhiteEnabled;
	}
	
	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(LayoutIds.filterItem, parent, false);
		return new FilterViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindItem((FilterViewHolder) holder, position);
	}
	
	@Override
	public int getItemCount() {
		// Must match the eight positions handled by createBackground and optionAt, which throw for
		// any other index.
		return 8;
	}
	
	/**
	 * Builds a fresh selector on every bind; the item view's selected flag chooses between the
	 * checked and unchecked drawables.
	 */
	private Drawable createBackground(int position, Resources resources) {
		StateListDrawable drawable = new StateListDrawable();
		
		// mutate gives each copy its own state, so setColor below tints only this swatch and not
		// every drawable loaded from the same resource.
		Drawable checked = resources.getDrawable(DrawableIds.swatchSelected).mutate();
		Drawable unchecked = resources.getDrawable(DrawableIds.swatchUnselected).mutate();
		
		switch (position) {
			case 0:
				if (blackAndWhiteEnabled) {
					((GradientDrawable) checked).setColor(Color.WHITE);
					((GradientDrawable) unchecked).setColor(Color.WHITE);
				} else {
					checked = resources.getDrawable(DrawableIds.noneSelected);
					unchecked = resources.getDrawable(DrawableIds.noneUnselected);
				}
				break;
			case 1:
				((GradientDrawable) checked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.RED));
				((GradientDrawable) unchecked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.RED));
				break;
			case 2:
				((GradientDrawable) checked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.YELLOW));
				((GradientDrawable) unchecked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.YELLOW));
				break;
			case 3:
				((GradientDrawable) checked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.GREEN));
				((GradientDrawable) unchecked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.GREEN));
				break;
			case 4:
				((GradientDrawable) checked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.BLUE));
				((GradientDrawable) unchecked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.BLUE));
				break;
			case 5:
				((GradientDrawable) checked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.PURPLE));
				((GradientDrawable) unchecked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.PURPLE));
				break;
			case 6:
				((GradientDrawable) checked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.PINK));
				((GradientDrawable) unchecked).setColor(ColorFilterUtils.ColorFilterOption.getColor(ColorFilterUtils.ColorFilterOption.PINK));
				break;
			case 7:
				// In black-and-white mode the unchecked black swatch also gets an outline stroke
				// taken from the dimension and colour resources.
				if (blackAndWhiteEnabled) {
					((GradientDrawable) checked).setColor(Color.BLACK);
					((GradientDrawable) unchecked).setColor(Color.BLACK);
					((GradientDrawable) unchecked)
							.setStroke(Math.round(resources.getDimension(DimenIds.swatchStrokeWidth)),
									resources.getColor(ColorIds.swatchStroke));
				} else {
					checked = resources.getDrawable(DrawableIds.blackAndWhiteSelected);
					unchecked = resources.getDrawable(DrawableIds.blackAndWhiteUnselected);
				}
				break;
			default:
				throw new IllegalArgumentException("invalid position");
		}
		
		// The selected state must be added first: a StateListDrawable uses the first matching
		// entry, and the empty set after it matches every state.
		drawable.addState(new int[]{android.R.attr.state_selected}, checked);
		drawable.addState(new int[]{}, unchecked);
		return drawable;
	}
	
	/**
	 * Mirrors createBackground slot for slot; positions 0 and 7 return different options depending
	 * on blackAndWhiteEnabled.
	 */
	private ColorFilterUtils.ColorFilterOption optionAt(int position) {
		switch (position) {
			case 0:
				if (blackAndWhiteEnabled) {
					return ColorFilterUtils.ColorFilterOption.WHITE;
				} else {
					return ColorFilterUtils.ColorFilterOption.NONE;
				}
			case 1:
				return ColorFilterUtils.ColorFilterOption.RED;
			case 2:
				return ColorFilterUtils.ColorFilterOption.YELLOW;
			case 3:
				return ColorFilterUtils.ColorFilterOption.GREEN;
			case 4:
				return ColorFilterUtils.ColorFilterOption.BLUE;
			case 5:
				return ColorFilterUtils.ColorFilterOption.PURPLE;
			case 6:
				return ColorFilterUtils.ColorFilterOption.PINK;
			case 7:
				if (blackAndWhiteEnabled) {
					return ColorFilterUtils.ColorFilterOption.BLACK;
				} else {
					return ColorFilterUtils.ColorFilterOption.BLACK_AND_WHITE;
				}
			default:
				throw new IllegalArgumentException("invalid position");
		}
	}
	
	private void bindItem(FilterViewHolder holder, int position) {
		Resources resources = holder.itemView.getResources();
		holder.itemView.setSelected(selectedPosition == position);
		holder.swatch.setBackground(createBackground(position, resources));
	}
	
	public void setListener(FilterSelectionListener listener) {
		this.listener = listener;
	}
	
	public void setSelectedOption(ColorFilterUtils.ColorFilterOption option) {
		selectedPosition = toPosition(option);
		// Rebinds every item so both the old and new highlight update; unlike a tap, this does not
		// call the listener.
		notifyDataSetChanged();
	}
	
	private class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		private final View swatch;
		
		public FilterViewHolder(View view) {
			super(view);
			
			swatch = view.findViewById(ResourceIds.swatch);
			
			view.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			// A holder being removed or not yet laid out has no adapter position, so the tap is
			// ignored.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) {
				return;
			}
			
			int position = getAdapterPosition();
			// Tapping the swatch that is already selected does nothing and does not call the
			// listener again.
			if (position != selectedPosition) {
				notifyItemChanged(selectedPosition);
				notifyItemChanged(position);
				// Rebinding happens on a later layout pass, so setting selectedPosition after the
				// notify calls still lets both items bind with the new value.
				selectedPosition = position;
				
				if (listener != null) {
					// listener stays null until setListener is called; the option comes from
					// optionAt, so it respects blackAndWhiteEnabled.
					listener.onColorFilterSelected(optionAt(selectedPosition));
				}
			}
		}
	}
}
