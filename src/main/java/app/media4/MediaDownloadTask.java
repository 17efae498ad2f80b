/*
 * Downloads one media item through an external media provider and reports the outcome. run
 * resolves the provider for the source URI and writes the file to the destination URL's file,
 * starting from the stored offset and using the given quality options. It then reports progress,
 * drops the task from the scheduler, logs the elapsed time and notifies the listener. Any
 * exception takes the failure path instead: the scheduler drop is flagged false and the listener
 * receives the exception.
 */
package app.media4;

import android.net.Uri;

import com.altarel.IMP.imagemanager.ImageProviderSelector;
import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

public class MediaDownloadTask extends FileDownloadTask {


    /**
     * Offset handed to the provider's downloadFile; the three-argument constructor sets -1.
     */
    private final long startOffset;

    private final ExternalMediaQualityOptions qualityOptions;

    public MediaDownloadTask(URL url, URL destinationUrl, ExternalMediaQualityOptions qualityOptions) {
        super( url, destinationUrl );
        this.startOffset = -1L;
        this.qualityOptions = qualityOptions;
    }

    /**
     * True only for a non-null URL whose scheme is exactly "rtexternal"; a null URL, a null scheme
     * or any other spelling gives false.
     */
    public static boolean isExternalUrl( URL url )
    {
        return url != null && url.getScheme() != null && "rtexternal".equals( url.getScheme() );
    }

    public MediaDownloadTask(URL url, URL destinationUrl, long startOffset, ExternalMediaQualityOptions qualityOptions ) {
        super( url, destinationUrl );
        this.startOffset = startOffset;
        this.qualityOptions = qualityOptions;
    }

    @Override
    public void run() {
        long downloadStartTime = RtLog2.now();

        Uri parsedUri = Uri.parse( url.toString() );

        ExternalMediaProvider ep = ImageProviderSelector.providerForUri( parsedUri );

        try {
            ep.downloadFile( parsedUri, altUrl.toFile(), startOffset, qualityOptions );
            reportProgress();

            if ( scheduler != null )
            {
                scheduler.dropDownload( this, true );
            }

            RtLog2.logTimeAtLevel("      Downloading from" + parsedUri + " completed", downloadStartTime, 5 );

            if ( listener != null )
            {
                listener.onCompleted( this );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            if ( scheduler != null )
            {
                scheduler.dropDownload( this, false );
            }

            if ( listener != null )
            {
                listener.onFailed( this, e );
            }
        }
    }
}
