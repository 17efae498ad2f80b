package com.altarel.IMP.device;

import android.content.Context;

import java.io.File;

/**
 * The sandbox folder that keeps story material: downloaded theme and featured tracks.
 */
public class SandboxRtsDevice extends AppSandboxDevice {
    public SandboxRtsDevice(Context context) {
        super(context, 0x4000, "sandbox_rts", new File(context.getFilesDir(), "rts"));
    }
}
