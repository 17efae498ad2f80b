/*
 * Builds one share action and runs it. A with method picks how the shared content is produced:
 * resolved local items, a link fetched for items or a label, or a plain URI. subscribe then hands
 * that action, together with the controller, its connection provider and its storage, to
 * ShareWithChooser. Each with call replaces the previous choice, so only the last one before
 * subscribe counts.
 */
package app.share;

import android.content.Context;
import android.net.Uri;

import app.media.MediaApi;
import app.media.link.LabelLinkProvider;
import app.media.link.MediaSetUrlFetcher;
import app.plugins.SyncSource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.intent.impl.ShareIntentProvider;
import com.gallavio.client.share.intent.impl.ItemsIntentProvider;
import com.gallavio.client.share.intent.impl.LinkIntentProvider;
import com.gallavio.client.share.intent.impl.LocalItemsResolver;
import com.gallavio.client.share.intent.impl.ShareWithChooser;
import com.gallavio.client.share.intent.impl.UriIntentProvider;
import com.gallavio.client.source.Label;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Collections;
import java.util.List;

public class ShareBuilder {

    private final Context context;
    private final Controller controller;

    /**
     * Null until a with method runs. subscribe passes it to ShareWithChooser as it is.
     */
    private ShareIntentProvider shareAction;

    private ShareBuilder(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    public static ShareBuilder create(Context context, Controller controller) {
        return new ShareBuilder(context, controller);
    }

    public Disposable subscribe() {
        return ShareWithChooser.create(shareAction, context, controller.getConnectionProvider(), controller.getStorage(), controller).share();
    }

    public ShareBuilder withItem(Long itemId, SyncSource syncSource) {
        return withItems(Collections.singletonList(itemId), syncSource);
    }

    public ShareBuilder withItems(List<Long> itemIds, SyncSource syncSource) {
        // resolveAll runs here, when the builder is configured, not when subscribe is called.
        shareAction = ItemsIntentProvider.create(new LocalItemsResolver(itemIds, syncSource, context, controller.getMessageHelper()).resolveAll());
        return this;
    }

    public ShareBuilder withItemsAndTarget(List<Long> itemIds, SyncSource syncSource) {
        // Passes a null target name.
        return this.withItemsTargetAndName(itemIds, syncSource, null);
    }

    public ShareBuilder withItemsTargetAndName(List<Long> itemIds, SyncSource syncSource, String targetName) {
        // Shares the items as a fetched link, unlike withItems, which resolves the local items
        // themselves.
        shareAction = LinkIntentProvider.create(MediaSetUrlFetcher.create(itemIds, syncSource, targetName), context);
        return this;
    }

    public ShareBuilder withLabel(Label label, MediaApi mediaApi) {
        shareAction = LinkIntentProvider.create(LabelLinkProvider.create(label, mediaApi), context);
        return this;
    }

    public ShareBuilder withUri(Uri uri) {
        shareAction = UriIntentProvider.Companion.create(uri, context);
        return this;
    }

}
