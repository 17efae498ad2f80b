/*
 * Keeps shared placeholder bitmaps, state colors and a small palette in static fields for the
 * whole app. loadBitmaps decodes every bitmap and reads colors through a Context and its theme.
 * The getters and drawable factories then hand these out, and releaseBitmaps drops the bitmap
 * references again. Bitmap getters return null before loading or after release. getMaxHeight needs
 * loadBitmaps to have run, and getThumbnail also needs the bitmaps not to have been released.
 * State drawables are StateListDrawables of CapsuleDrawable pills, one per view state.
 */
package app.media4;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;

import app.resources.ColorIds;
import app.resources.DrawableIds;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.application.ApplicationState;

public final class PlaceholderBitmaps {
	/**
	 * Preview images returned by getPlaceholderForFilter, one for each RealTimesFilter value it
	 * handles.
	 */
	private static Bitmap sAzureFilterImage;
	private static Bitmap sBlackAndWhiteFilterImage;
	private static Bitmap sInstantFilterImage;
	private static Bitmap sLivelyFilterImage;
	private static Bitmap sLivelyFreshFilterImage;
	private static Bitmap sLivelyWarmFilterImage;
	private static Bitmap sNightFallFilterImage;
	private static Bitmap sNoirFilterImage;
	private static Bitmap sNostalgiaFilterImage;
	private static Bitmap sOriginalFilterImage;
	private static Bitmap sSepiaFilterImage;
	private static Bitmap sVibrantFilterImage;
	private static Bitmap sPosterFilterImage;
	private static Bitmap sAvantgardeFilterImage;
	private static Bitmap sSurrealFilterImage;
	
	/**
	 * Preview images returned by getPlaceholderForTransition, one for each RealTimesTransition
	 * value it handles.
	 */
	private static Bitmap sBlendTransitionImage;
	private static Bitmap sCutTransitionImage;
	private static Bitmap sBarSwipeTransitionImage;
	private static Bitmap sSwipeTransitionImage;
	private static Bitmap sSquaresTransitionImage;
	private static Bitmap sFlashTransitionImage;
	private static Bitmap sActionTransitionImage;
	private static Bitmap sHeartsTransitionImage;
	private static Bitmap sPartyTransitionImage;
	private static Bitmap sBirthdayTransitionImage;
	private static Bitmap sMemoriesTransitionImage;
	private static Bitmap sComicTransitionImage;
	
	/**
	 * Colors filled in by loadBitmaps in sets of four: A, B, C and D go to createStateDrawable's
	 * pressed, selected, default and disabled pills. The STATE_ALPHA values are read with getColor
	 * like the other two sets.
	 */
	private static int PRESSED_STATE_COLOR_A;
	private static int PRESSED_STATE_COLOR_B;
	private static int PRESSED_STATE_COLOR_C;
	private static int PRESSED_STATE_COLOR_D;
	private static int DIM_STATE_COLOR_A;
	private static int DIM_STATE_COLOR_B;
	private static int DIM_STATE_COLOR_C;
	private static int DIM_STATE_COLOR_D;
	private static int STATE_ALPHA_B;
	private static int STATE_ALPHA_C;
	private static int STATE_ALPHA_A;
	private static int STATE_ALPHA_D;
	
	/**
	 * Two-slot arrays indexed by view mode 0 or 1, as getThumbnail and getMaxHeight use them; slot
	 * 1 comes from the matching _H resource. The check and radio pairs instead hold the plain
	 * image in slot 0 and the _checked one in slot 1.
	 */
	private static Bitmap[] sLowHeightPlaceholders;
	private static Bitmap[] sHighHeightPlaceholders;
	private static Bitmap[] sFilterPlaceholders;
	private static Bitmap[] sTransitionPlaceholders;
	private static Bitmap[] sRadioPlaceholders;
	private static Bitmap[] sCheckPlaceholders;
	private static Bitmap[] sDimmedPlaceholders;
	private static Bitmap[] sAlternatePlaceholders;
	
	private static Bitmap sExtraPlaceholder;
	
	/**
	 * Tallest bitmap per view mode across the six placeholder pairs; check and radio images are
	 * left out. Kept through releaseBitmaps.
	 */
	private static int[] sMaxHeights;
	
	private static Bitmap sShadowImage;
	/**
	 * Black at alpha 0x99 (153 of 255) once loadBitmaps has run, 0 before; releaseBitmaps keeps
	 * it.
	 */
	private static int sShadowColor;
	
	private static Bitmap sOverlayImage;
	private static Bitmap sDrawablePlaceholder;
	private static Bitmap sTrueVariantPlaceholder;
	private static Bitmap sFalseVariantPlaceholder;
	private static Bitmap sTrueAltPlaceholder;
	private static Bitmap sFalseAltPlaceholder;
	
	/**
	 * Five fixed opaque colors indexed by pickColor.
	 */
	private static int[] sColorPalette;
	private static int sPrimaryColor;
	private static int sSecondaryColor;
	
	/**
	 * Pills in the DIM_STATE colors at alpha 178 of 255, about 70 % opacity.
	 */
	static public StateListDrawable createRadioStateDrawable() {
		return createStateDrawable(DIM_STATE_COLOR_A, DIM_STATE_COLOR_B, DIM_STATE_COLOR_C, DIM_STATE_COLOR_D, 178);
	}

	/**
	 * Pills in the STATE_ALPHA colors at alpha 178, the same result as
	 * createStateDrawableWithAlpha(178).
	 */
	static public StateListDrawable createDimStateDrawable() {
		return createStateDrawable(STATE_ALPHA_A, STATE_ALPHA_B, STATE_ALPHA_C, STATE_ALPHA_D, 178);
	}
	
	/**
	 * 0 until loadBitmaps reads it through the Context's theme.
	 */
	public static int getPrimaryColor() {
		return sPrimaryColor;
	}
	
	public static int getSecondaryColor() {
		return sSecondaryColor;
	}

	/**
	 * Call with a Context before using anything else here; calling again decodes everything anew
	 * and replaces each field. decodeResource with no options scales bitmaps to the screen
	 * density. It returns null for a resource it cannot decode, and the getHeight calls below then
	 * throw NullPointerException.
	 */
	public static void loadBitmaps(Context context) {
		
		// Recreated on each call so heights from an earlier load are dropped; both slots start at
		// 0 and only grow through Math.max.
		sMaxHeights = new int[2];
		
		Resources.Theme theme = context.getTheme();

		Resources res = context.getResources();
		
		sLowHeightPlaceholders = new Bitmap[2];
		sLowHeightPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.P_0);
		sLowHeightPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.P_0_H);
		// Each pair raises the running maximum of its mode: heights 40, 56 and 48 for mode 0 leave
		// sMaxHeights[0] at 56.
		sMaxHeights[0] = Math.max(sMaxHeights[0], sLowHeightPlaceholders[0].getHeight());
		sMaxHeights[1] = Math.max(sMaxHeights[1], sLowHeightPlaceholders[1].getHeight());

		sHighHeightPlaceholders = new Bitmap[2];
		sHighHeightPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.P_h0);
		sHighHeightPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.P_h0_H);
		sMaxHeights[0] = Math.max(sMaxHeights[0], sHighHeightPlaceholders[0].getHeight());
		sMaxHeights[1] = Math.max(sMaxHeights[1], sHighHeightPlaceholders[1].getHeight());
		
		sDimmedPlaceholders = new Bitmap[2];
		sDimmedPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.P_00);
		sDimmedPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.P_00_H);
		sMaxHeights[0] = Math.max(sMaxHeights[0], sDimmedPlaceholders[0].getHeight());
		sMaxHeights[1] = Math.max(sMaxHeights[1], sDimmedPlaceholders[1].getHeight());
		
		sAlternatePlaceholders = new Bitmap[2];
		sAlternatePlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.P_a0);
		sAlternatePlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.P_a0_H);
		sMaxHeights[0] = Math.max(sMaxHeights[0], sAlternatePlaceholders[0].getHeight());
		sMaxHeights[1] = Math.max(sMaxHeights[1], sAlternatePlaceholders[1].getHeight());
		
		sTransitionPlaceholders = new Bitmap[2];
		sTransitionPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.P_t0);
		sTransitionPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.P_t0_H);
		sMaxHeights[0] = Math.max(sMaxHeights[0], sTransitionPlaceholders[0].getHeight());
		sMaxHeights[1] = Math.max(sMaxHeights[1], sTransitionPlaceholders[1].getHeight());

		sFilterPlaceholders = new Bitmap[2];
		sFilterPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.P_f0);
		sFilterPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.P_f0_H);
		sMaxHeights[0] = Math.max(sMaxHeights[0], sFilterPlaceholders[0].getHeight());
		sMaxHeights[1] = Math.max(sMaxHeights[1], sFilterPlaceholders[1].getHeight());

		// Check and radio pairs do not count toward sMaxHeights.
		sCheckPlaceholders = new Bitmap[2];
		sCheckPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.btn_multi_select);
		sCheckPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.btn_multi_select_checked);
		
		sRadioPlaceholders = new Bitmap[2];
		sRadioPlaceholders[0] = BitmapFactory.decodeResource(res, DrawableIds.btn_radio);
		sRadioPlaceholders[1] = BitmapFactory.decodeResource(res, DrawableIds.btn_radio_checked);

		sFalseVariantPlaceholder = BitmapFactory.decodeResource(res, DrawableIds.list_icon_variant_off);
		sTrueVariantPlaceholder = BitmapFactory.decodeResource(res, DrawableIds.list_icon_variant_on);
		
		sFalseAltPlaceholder = BitmapFactory.decodeResource(res, DrawableIds.shared_indicator_off);
		sTrueAltPlaceholder = BitmapFactory.decodeResource(res, DrawableIds.shared_indicator_on);

		sShadowImage = BitmapFactory.decodeResource(res, DrawableIds.bg_overlay_gradient);
		
		sOverlayImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_overlay_selected);
		sShadowColor = 0X99000000;
		
		sDrawablePlaceholder = BitmapFactory.decodeResource(res, DrawableIds.thumb_placeholder);
		
		// Resolved against the Context's theme, so colors that refer to theme attributes take that
		// theme's values.
		sPrimaryColor = ResourcesCompat.getColor(res, ColorIds.color_primary, theme);
		
		sSecondaryColor = ResourcesCompat.getColor(res, ColorIds.color_secondary, theme);
		
		// pickColor maps a remainder of 0 to 4 straight to these slots, so their order fixes which
		// number gets which color.
		sColorPalette = new int[5];
		sColorPalette[0] = 0XFFAA66CC;
		sColorPalette[1] = 0XFFF18815;
		sColorPalette[2] = 0XFF00B2B2;
		sColorPalette[3] = 0XFF4AB471;
		sColorPalette[4] = 0XFFFF4D4D;
 
		sBlackAndWhiteFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_blackandwhite);
		sNightFallFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_nightfall);
		sOriginalFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_none);
		sLivelyFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_lively);
		sLivelyWarmFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_livelywarm);
		sLivelyFreshFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_livelyfresh);
		sNoirFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_noir);
		sNostalgiaFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_nostalgia);
		sInstantFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_instant);
		sSepiaFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_sepia);
		sVibrantFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_violet);
		sAzureFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_azure);
		sPosterFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_poster);
		sAvantgardeFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_avantgarde);
		sSurrealFilterImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_filter_surreal);

		sBlendTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_blend);
		sCutTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_cut);
		sBarSwipeTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_barswipe);
		sSwipeTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_swipe);
		sSquaresTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_squares);
		sFlashTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_flash);
		sActionTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_action);
		sHeartsTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_hearts);
		sPartyTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_party);
		sBirthdayTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_birthday);
		sMemoriesTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_memories);
		sComicTransitionImage = BitmapFactory.decodeResource(res, DrawableIds.thumb_transition_comic);
		
		// Four colors per set, used by the state-drawable factories in A, B, C, D order.
		PRESSED_STATE_COLOR_C = ResourcesCompat.getColor(res, ColorIds.pressed_state_color_c, theme);
		PRESSED_STATE_COLOR_A = ResourcesCompat.getColor(res, ColorIds.pressed_state_color_a, theme);
		PRESSED_STATE_COLOR_B = ResourcesCompat.getColor(res, ColorIds.pressed_state_color_b, theme);
		PRESSED_STATE_COLOR_D = ResourcesCompat.getColor(res, ColorIds.pressed_state_color_d, theme);
		
		STATE_ALPHA_C = ResourcesCompat.getColor(res, ColorIds.state_alpha_c, theme);
		STATE_ALPHA_A = ResourcesCompat.getColor(res, ColorIds.state_alpha_a, theme);
		STATE_ALPHA_B = ResourcesCompat.getColor(res, ColorIds.state_alpha_b, theme);
		STATE_ALPHA_D = ResourcesCompat.getColor(res, ColorIds.state_alpha_d, theme);
		
		DIM_STATE_COLOR_C = ResourcesCompat.getColor(res, ColorIds.dim_state_color_c, theme);
		DIM_STATE_COLOR_A = ResourcesCompat.getColor(res, ColorIds.dim_state_color_a, theme);
		DIM_STATE_COLOR_B = ResourcesCompat.getColor(res, ColorIds.dim_state_color_b, theme);
		DIM_STATE_COLOR_D = ResourcesCompat.getColor(res, ColorIds.dim_state_color_d, theme);

		sExtraPlaceholder = BitmapFactory.decodeResource(res, DrawableIds.img_onthisday_placeholder);

	}

	/**
	 * viewMode must be 0 or 1, else ArrayIndexOutOfBoundsException. Before the first loadBitmaps
	 * it throws NullPointerException. The value survives releaseBitmaps.
	 */
	public static int getMaxHeight(int viewMode) {
		return sMaxHeights[viewMode];
	}

	public static int pickColor(long number) {
		final int INDEX_MODULO = 5;

		// % keeps the sign of number, so Math.abs folds negatives in: -7 % 5 is -2, giving index
		// 2, the same as 7 or 12. Equal numbers always get the same color. Before loadBitmaps the
		// palette is null and this throws NullPointerException.
		int index = (int) Math.abs((number % INDEX_MODULO));
		
		final int color = sColorPalette[index];
	 	return color;
	}

	// The entity's own device type mask, when set, replaces the given one.
	public static Bitmap getThumbnail(MediaEntity mediaEntity, int viewMode, int baseEntityDeviceType) {
		int type = mediaEntity.getDeviceTypeMask();
		if (type != 0) {
			baseEntityDeviceType = type;
		}
		
		// Only bit 0x200, any bit of 0x8403 (0x8000, 0x400, 0x2, 0x1) and bit 0x8 affect the
		// choice below; other bits are ignored.
		boolean isTransition = (baseEntityDeviceType & 0x200) != 0;
		boolean useHDPlaceholder = (baseEntityDeviceType & 0x8403) != 0;
		boolean isShared = ShareIconUtils.isShareActive(mediaEntity);
		// A shared entity never takes the routes that need bit 0x8, whatever its mask holds.
		boolean useHighResolutionPlaceholder = !isShared && (baseEntityDeviceType & 0x8) != 0;
		
		Bitmap placeholder = null;
		
		// The four tests exclude each other, so at most one assignment runs. 0x8 without 0x8403
		// bits gives the low-height pair, and 0x8 with them gives the high-height pair. 0x8403
		// bits alone give the dimmed pair, and 0x200 with neither gives the filter pair. For
		// example, 0x9 gives high-height, 0x201 dimmed, 0x200 the filter pair and 0x4 null.
		if (useHighResolutionPlaceholder && !useHDPlaceholder)
			placeholder = sLowHeightPlaceholders[viewMode];
		
		if ((placeholder == null) && useHighResolutionPlaceholder && useHDPlaceholder )
			placeholder = sHighHeightPlaceholders[viewMode];
		
		if ((placeholder == null) && !useHighResolutionPlaceholder && useHDPlaceholder )
			placeholder = sDimmedPlaceholders[viewMode];
		
		if ((placeholder == null) && isTransition && !useHighResolutionPlaceholder && !useHDPlaceholder )
			placeholder = sFilterPlaceholders[viewMode];

		// Null when no case matches, for example a shared entity whose mask has only bit 0x8.
		return placeholder;
	}
	
    public static Bitmap getPlaceholderForFilter(RealTimesFilter filterType) {
		Bitmap placeholderImage = null;
		// Switching on a null filterType throws NullPointerException, and a value with no case
		// here throws IllegalArgumentException. Before loadBitmaps or after releaseBitmaps, the
		// matching field, and so the result, is null.
		switch (filterType) {
		case AVANTGARDE: placeholderImage = sAvantgardeFilterImage; break;
		case AZURE: placeholderImage = sAzureFilterImage; break;
		case BLACK_AND_WHITE: placeholderImage = sBlackAndWhiteFilterImage; break;
		case INSTANT: placeholderImage = sInstantFilterImage; break;
		case VIBRANT: placeholderImage = sVibrantFilterImage; break;
		case LIVELY: placeholderImage = sLivelyFilterImage; break;
		case LIVELY_FRESH: placeholderImage = sLivelyFreshFilterImage; break;
		case LIVELY_WARM: placeholderImage = sLivelyWarmFilterImage; break;
		case NIGHT_FALL: placeholderImage = sNightFallFilterImage; break;
		case NOIR: placeholderImage = sNoirFilterImage; break;
		case NOSTALGIA: placeholderImage = sNostalgiaFilterImage; break;
		case ORIGINAL: placeholderImage = sOriginalFilterImage; break;
		case POSTER: placeholderImage = sPosterFilterImage; break;
		case SEPIA: placeholderImage = sSepiaFilterImage; break;
		case SURREAL: placeholderImage = sSurrealFilterImage; break;
		default:
			throw new IllegalArgumentException("getPlaceholderImageForFilterType invalid filter: " + filterType);
		}
		return placeholderImage;
    }

    public static Bitmap getPlaceholderForTransition(RealTimesTransition transitionType) {
		Bitmap placeholderImage = null;
		// Same contract as getPlaceholderForFilter, for RealTimesTransition values.
		switch (transitionType) {
		case ACTION: placeholderImage = sActionTransitionImage; break;
		case BAR_SWIPE: placeholderImage = sBarSwipeTransitionImage; break;
		case BIRTHDAY: placeholderImage = sBirthdayTransitionImage; break;
		case BLEND: placeholderImage = sBlendTransitionImage; break;
		case COMIC: placeholderImage = sComicTransitionImage; break;
		case CUT: placeholderImage = sCutTransitionImage; break;
		case FLASH: placeholderImage = sFlashTransitionImage; break;
		case HEARTS: placeholderImage = sHeartsTransitionImage; break;
		case MEMORIES: placeholderImage = sMemoriesTransitionImage; break;
		case PARTY: placeholderImage = sPartyTransitionImage; break;
		case SQUARES: placeholderImage = sSquaresTransitionImage; break;
		case SWIPE: placeholderImage = sSwipeTransitionImage; break;
		default:
			throw new IllegalArgumentException("getPlaceholderImageForTransitionType invalid transition: " + transitionType);
		}
		return placeholderImage;
    }
    
    public static Bitmap getVariantPlaceholder(boolean varianType) {
		// true gives the list_icon_variant_on image and false the _off one.
		Bitmap placeholderImage = varianType ? sTrueVariantPlaceholder : sFalseVariantPlaceholder;
		return placeholderImage;
    }

	public static Drawable getBackgroundColorDrawable() {
		// Builds a new drawable on each call. It reads the color through ApplicationState's
		// Resources with the one-argument getColor, which applies no theme, unlike the colors
		// fetched in loadBitmaps.
		return new ColorDrawable(ApplicationState.getInstance().getResources().getColor(ColorIds.rounded_placeholder));
	}

	/**
	 * StateListDrawable uses the first entry whose state set matches the view. A pressed view
	 * therefore gets pressedColor even when selected or disabled, and the empty set added last
	 * catches every other case. selectedColor paints the selected state, focusedColor that default
	 * state and nonFocusedColor the disabled state. stateAlpha, 0 to 255, goes to each of the four
	 * pills.
	 */
	public static StateListDrawable createStateDrawable( 
			int pressedColor, int selectedColor,  int focusedColor, int nonFocusedColor, int stateAlpha) {
		
		CapsuleDrawable pressedState = new CapsuleDrawable(pressedColor);
		pressedState.setAlpha(stateAlpha);
		
		CapsuleDrawable focusedState = new CapsuleDrawable(selectedColor);
		focusedState.setAlpha(stateAlpha);
		
		CapsuleDrawable nonFocusedState = new CapsuleDrawable(focusedColor);
		nonFocusedState.setAlpha(stateAlpha);
		
		CapsuleDrawable nonEnabledState = new CapsuleDrawable(nonFocusedColor);
		nonEnabledState.setAlpha(stateAlpha);
		
		StateListDrawable drawable = new StateListDrawable();
		
		drawable.addState(new int [] {android.R.attr.state_pressed}, pressedState); 
		
		drawable.addState(new int [] {android.R.attr.state_selected}, focusedState); 
		
		// A negative attribute id matches when that state is off, here when the view is disabled.
		drawable.addState(new int [] {-android.R.attr.state_enabled}, nonEnabledState); 
		
		// Must stay last: an empty set matches every state, so any entry added after it would
		// never be chosen.
		drawable.addState(new int [] { },nonFocusedState); 
		return drawable;
	}

	/**
	 * stateAlpha runs from 0, invisible, to 255, fully opaque.
	 */
	public static StateListDrawable createStateDrawableWithAlpha(int stateAlpha) {
		return createStateDrawable(STATE_ALPHA_A, STATE_ALPHA_B, STATE_ALPHA_C, STATE_ALPHA_D, stateAlpha);
	}
	
	/**
	 * Pressed-state colors at alpha 178.
	 */
	public static StateListDrawable createCheckStateDrawable() {
		return createStateDrawable(PRESSED_STATE_COLOR_A, PRESSED_STATE_COLOR_B, PRESSED_STATE_COLOR_C, PRESSED_STATE_COLOR_D, 178);
	}

	public static Drawable getPlaceholderDrawable() {
		// Wraps the shared bitmap in a new drawable on each call, so every such drawable draws the
		// same pixels. After releaseBitmaps it wraps null.
		return new BitmapDrawable(sDrawablePlaceholder);
	}

	/** The shared thumbnail placeholder bitmap, for items without artwork; null after releaseBitmaps. */
	public static Bitmap getPlaceholderArtwork() {
		return sDrawablePlaceholder;
	}

	public static Bitmap getAltPlaceholder(boolean isRemote) {
		// true gives the shared_indicator_on image and false the _off one.
		return isRemote ? sTrueAltPlaceholder : sFalseAltPlaceholder;
	}

	public static Bitmap getOverlayImage() {
		return sOverlayImage;
	}

	public static Bitmap getShadowImage() {
		return sShadowImage;
	}

	public static int getShadowColor() {
		return sShadowColor;
	}
	

	/**
	 * Only drops references and never calls Bitmap.recycle, so pixel memory is freed once no view
	 * still holds a bitmap. Colors, sColorPalette and sMaxHeights keep their values, so pickColor,
	 * getMaxHeight and the state drawables keep working. Bitmap getters return null, and
	 * getThumbnail throws NullPointerException if it reaches a placeholder array, until
	 * loadBitmaps runs again. The null checks let this run before loading, or twice, without
	 * throwing.
	 */
	public static void releaseBitmaps() {			
		if (null != sLowHeightPlaceholders && sLowHeightPlaceholders.length > 1) {
			sLowHeightPlaceholders[0] = null;
			sLowHeightPlaceholders[1] = null;
		}
		sLowHeightPlaceholders = null;
		if (null != sHighHeightPlaceholders && sHighHeightPlaceholders.length > 1) {
			sHighHeightPlaceholders[0] = null;
			sHighHeightPlaceholders[1] = null;
		}
		sHighHeightPlaceholders = null;
		if (null != sDimmedPlaceholders && sDimmedPlaceholders.length > 1) {
			sDimmedPlaceholders[0] = null;
			sDimmedPlaceholders[1] = null;
		}
		sDimmedPlaceholders = null;
		if (null != sAlternatePlaceholders && sAlternatePlaceholders.length > 1) {
			sAlternatePlaceholders[0] = null;
			sAlternatePlaceholders[1] = null;
		}
		sAlternatePlaceholders = null;
		if (null != sTransitionPlaceholders && sTransitionPlaceholders.length > 1) {
			sTransitionPlaceholders[0] = null;
			sTransitionPlaceholders[1] = null;
		}
		sTransitionPlaceholders = null;
		if (null != sFilterPlaceholders && sFilterPlaceholders.length > 1) {
			sFilterPlaceholders[0] = null;
			sFilterPlaceholders[1] = null;
		}
		sFilterPlaceholders = null;
		if (null != sCheckPlaceholders && sCheckPlaceholders.length > 1) {
			sCheckPlaceholders[0] = null;
			sCheckPlaceholders[1] = null;
		}
		sCheckPlaceholders = null;
		if (null != sRadioPlaceholders && sRadioPlaceholders.length > 1) {
			sRadioPlaceholders[0] = null;
			sRadioPlaceholders[1] = null;
		}
		sRadioPlaceholders = null;
		sTrueVariantPlaceholder = null;
		sFalseVariantPlaceholder = null;
		sFalseAltPlaceholder = null;
		sTrueAltPlaceholder = null;
		sShadowImage = null;
		sOverlayImage = null;
		sDrawablePlaceholder = null;
		sBlackAndWhiteFilterImage = null;
		sNightFallFilterImage = null;
		sOriginalFilterImage = null;
		sLivelyFilterImage = null;
		sLivelyWarmFilterImage = null;
		sLivelyFreshFilterImage = null;
		sNoirFilterImage  = null;
		sNostalgiaFilterImage = null;
		sInstantFilterImage = null;
		sSepiaFilterImage = null;
		sVibrantFilterImage = null;
		sAzureFilterImage = null;
		sPosterFilterImage = null;
		sAvantgardeFilterImage = null;
		sSurrealFilterImage = null;
		sBlendTransitionImage = null;
		sCutTransitionImage = null;
		sBarSwipeTransitionImage = null;
		sSwipeTransitionImage = null;
		sSquaresTransitionImage = null;
		sFlashTransitionImage = null;
		sActionTransitionImage = null;
		sHeartsTransitionImage = null;
		sPartyTransitionImage = null;
		sBirthdayTransitionImage = null;
		sMemoriesTransitionImage = null;
		sComicTransitionImage = null;
		sExtraPlaceholder = null;
	}
}
