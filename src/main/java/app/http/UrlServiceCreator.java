/*
 * Creates a typed service instance for an interface at a given base URL.
 */
package app.http;

public interface UrlServiceCreator {

    <T> T createService(Class<T> service, String baseUrl);
}
