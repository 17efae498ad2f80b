package app.gallery;

/**
 * An adapter that names the section of each of its positions.
 */
public interface AppLog {

    String getTitleAt(int position);
}
