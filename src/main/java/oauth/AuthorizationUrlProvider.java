package oauth;

/**
 * Builds the URL that starts an OAuth2 authorization in the web view.
 */
public interface AuthorizationUrlProvider {

    String buildAuthorizationUrl();
}
