package app.media4;

import androidx.core.content.FileProvider;

/**
 * The story SDK's own file provider ("<package>.RTFileProvider", MediaShareHelper), declared apart
 * from the app's FileProvider.
 */
public class RTFileProvider extends FileProvider {
}
