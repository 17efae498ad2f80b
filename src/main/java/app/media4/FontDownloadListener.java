package app.media4;

import com.altarel.IMP.ui.text.DownloadedFont;

/**
 * Success-only callback; this interface has no failure method.
 */
public interface FontDownloadListener {
    /**
     * Called upon successful font download.
     * @param font the downloaded font
     */
    void onFontDownloaded (DownloadedFont font);
}
