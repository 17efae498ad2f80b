/*
 * Creates a typed service instance, either at a default base URL or at one passed in.
 */
package app.http;

public interface ServiceCreator {

    <T> T createService(Class<T> service);

    <T> T createService(Class<T> service, String baseUrl);
}
