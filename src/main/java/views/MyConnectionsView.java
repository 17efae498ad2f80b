package views;

/**
 * Gives the thumbnail views of a media type, one per layout, for the screen it was made for.
 */
@FunctionalInterface
public interface MyConnectionsView {

    RangeUtils forMediaType(String mediaType);
}
