/*
 * Photo and video kinds, each convertible to a MediaTypeProxy.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.MediaTypeProxy;

public enum MediaType {
    PHOTO,
    VIDEO;

    MediaTypeProxy toProxy() {
        return new MediaTypeProxy(this);
    }
}
