package ly.img.android.pesdk.ui.activity;

import android.view.LayoutInflater;

import inflater.AsyncInflater;

import ly.img.android.pesdk.backend.model.state.AssetConfig;

/**
 * This interface should be used by all Views or Contexts with knowledge about StyledContext.
 */
public interface ImgLyContext extends StateHandlerOwner {
    /**
     * Returns a context with the given style id.
     *
     * @param themeRes The resource id of the new style
     * @return ImgLyActivity.StyledContext with defined style
     * @see #createStyledInflater(int)
     */
    ImgLyActivity.StyledContext createStyledContext(int themeRes);

    /**
     * Create a LayoutInflater for the new style
     *
     * @param themeRes The resource id of the new style
     * @return LayoutInflater
     */
    LayoutInflater createStyledInflater(int themeRes);

    /**
     * Get the AsyncInflater.
     *
     * @return AsyncInflater
     * @see AsyncInflater
     */
    AsyncInflater getAsyncInflater();

    /**
     * Get the AssetConfig
     *
     * @return AssetConfig
     */
    AssetConfig getConfig();

    /**
     * Get The base inflater
     *
     * @return LayoutInflater
     */
    LayoutInflater getInflater();
}
