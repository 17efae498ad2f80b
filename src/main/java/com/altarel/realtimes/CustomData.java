package com.altarel.realtimes;

import java.io.Serializable;

/**
 * Data of the SDK host's own that a media item carries through the SDK unchanged; the host
 * subclasses it.
 */
public class CustomData implements Serializable {
    private static final long serialVersionUID = 1L;
}
