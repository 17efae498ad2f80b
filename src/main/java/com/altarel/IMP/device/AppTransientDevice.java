package com.altarel.IMP.device;

import android.content.Context;

import java.io.File;

/**
 * A sandbox in the cache folder for media made by the editors before the user keeps it.
 */
public class AppTransientDevice extends AppSandboxDevice {
    public AppTransientDevice(Context context) {
        super(context, 0x8000, "transient", new File(context.getCacheDir(), "transient"));
    }
}
