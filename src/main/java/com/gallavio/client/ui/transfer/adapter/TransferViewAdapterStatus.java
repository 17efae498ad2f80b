package com.gallavio.client.ui.transfer.adapter;

/**
 * What the transfer card list shows: nothing, the upload card, the download card, both, or the
 * backup mode invite.
 */
public enum TransferViewAdapterStatus {
    Idle,
    Upload,
    Download,
    UploadAndDownload,
    BackupMode
}
