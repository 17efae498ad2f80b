/*
 * Supplies a URL string asynchronously as a one-value RxJava Single.
 */
package app.media.link;

import io.reactivex.rxjava3.core.Single;

public interface UrlSupplier {
    Single<String> fetch();
}
