// Stand-in for Firebase Dynamic Links' pending link data: the deep link it carries.
package app.links;

import android.net.Uri;

public final class PendingLinkData {

    private final Uri link;

    public PendingLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
