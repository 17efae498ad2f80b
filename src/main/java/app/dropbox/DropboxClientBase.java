/*
 * Groups Dropbox API areas around one AppComponent. The constructor wraps the given client in each
 * holder type, and subclasses supply that component, as DropboxClient does with its access-token
 * client.
 */
package app.dropbox;

import app.holder.ServiceHolder;
import app.util.ProviderHolder;
import app.wrapper.SourceHolder;
import app.wrapper2.ReferenceHolder;
import app.channel.ChannelHolder;
import app.link.LinkHolder;
import app.task.TaskHolder;
import app.extra.ExtraHolder;

public class DropboxClientBase
{
    protected final AppComponent client;

    private final ReferenceHolder usersApi;

    private final SourceHolder filesApi;

    private final app.source2.SourceHolder sharingApi;

    private final ExtraHolder paperApi;

    private final ServiceHolder teamApi;

    private final ProviderHolder accountApi;

    private final app.service.ServiceHolder contactsApi;

    private final config.holder.ServiceHolder auditApi;

    private final ChannelHolder propertiesApi;

    private final LinkHolder revisionApi;

    private final TaskHolder searchApi;

    protected DropboxClientBase(AppComponent client)
    {
        this.client = client;

        // Every holder receives the same client, so the request config and headers it applies hold
        // for all API groups alike.
        this.usersApi = new ReferenceHolder(client);
        this.filesApi = new SourceHolder(client);
        this.sharingApi = new app.source2.SourceHolder(client);
        this.paperApi = new ExtraHolder(client);
        this.teamApi = new ServiceHolder(client);
        this.accountApi = new ProviderHolder(client);
        this.contactsApi = new app.service.ServiceHolder(client);
        this.auditApi = new config.holder.ServiceHolder(client);
        this.propertiesApi = new ChannelHolder(client);
        this.revisionApi = new LinkHolder(client);
        this.searchApi = new TaskHolder(client);
    }

    /**
     * Returns the holder built in the constructor, the same object on every call.
     */
    public TaskHolder getSearchApi()
    {
        return this.searchApi;
    }
}
