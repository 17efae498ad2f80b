/*
 * Shows a zoomable preview of the item passed in the activity's Config and, for videos, offers a
 * play button that opens an external player. onCreate requires both the Config and its Item and
 * creates the URL provider and image loader. onViewCreated wires the tap listener, progress bar
 * and play icon, then starts loading. The bitmap comes from the image loader, keyed by the item's
 * large thumbnail URL; a bundled drawable is used when the loader completes empty, and the result
 * is delivered on the main thread. Playing first goes through the bandwidth saver, then launches
 * an ACTION_VIEW Intent for either the transcoded URL or the original one.
 */
package com.gallavio.ui.itempreviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.domain.service.ThumbnailUrlProvider;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Video;
import com.gallavio.util.StringUtil;
import com.gallavio.util.AppLogger;

import app.display.BaseScreen;
import app.factory.ServiceProvider;
import app.dialog.FileNameParser;
import app.dialog.PlatformLocator;

import io.reactivex.rxjava3.core.Maybe;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class MediaItemPreviewFragment extends BasicFragment {

  /**
   * Set once in onCreate, which throws rather than leave it null.
   */
  private Item item;

  /**
   * Supplies the thumbnail URL that loadPreviewBitmap uses as the image loader's key.
   */
  private ThumbnailUrlProvider cacheKeyGenerator;
  private ImageLoader imageLoader;

  private ProgressBar progressBar;
  private GallavioSubsamplingScaleImageView imageView;

  public static MediaItemPreviewFragment newInstance() {
    final MediaItemPreviewFragment fragment = new MediaItemPreviewFragment();
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initServices();

    final Activity activity = getActivity();
    final Intent intent = activity.getIntent();
    MediaItemPreviewActivity.Config config =
        (MediaItemPreviewActivity.Config) intent
            .getSerializableExtra(MediaItemPreviewActivity.REQUEST_CONFIG);

    // Failing here, before any view exists, means later methods can use item without checking it.
    if (config == null) {
      throw new NullPointerException("Config extra cannot be null");
    }

    this.item = config.getItem();
    if (item == null) {
      throw new NullPointerException("Item from config extra cannot be null");
    }
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState
  ) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view =
            inflater.inflate(R.layout.fragment_media_item_preview,
                    container,
                    false);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the listener so the image view stops calling into the activity once the view is
    // destroyed.
    if (imageView != null) {
      imageView.setSingleTapListener(null);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    imageView = view.findViewById(R.id.item_image);
    GallavioSubsamplingScaleImageView.SingleTapListener singleTapListener =
        null;
    // An activity that does not implement SingleTapListener makes the cast throw, which is logged.
    // A null activity also leaves the listener null, and in both cases none is set.
    try {
      singleTapListener =
          (GallavioSubsamplingScaleImageView.SingleTapListener) getActivity();

    } catch (ClassCastException e) {
      // The activity does not listen to taps, so no listener is set
      AppLogger.error("MediaItemPreviewFragment", () -> "unable to cast activity to singletaplistener");
    }

    if (singleTapListener != null) {
      imageView.setSingleTapListener(singleTapListener);
    }

    imageView.setZoomable(true);

    progressBar = view.findViewById(R.id.openitem_progress);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(View.VISIBLE);

    final ViewStub stubVideoIcon = view.findViewById(R.id.stub_videoicon);
    // The stub is inflated for every item, but the play button inside it gets a click listener and
    // is made visible only for videos.
    View videoIcon = stubVideoIcon.inflate();
    videoIcon.setVisibility(View.VISIBLE);

    final ImageView videoPlay = videoIcon.findViewById(R.id.openitem_btnplay);
    if (videoPlay != null) {
      // Compares the media type's value with "video"; for any other item the button gets no click
      // listener.
      if (item.getMediatype().getValue().equals("video")) {
        videoPlay.setVisibility(View.VISIBLE);
        videoPlay.setOnClickListener(this::onPlayClicked);
      }
    }

    loadPreview();
  }

  /**
   * Stops and hides the spinner before giving the bitmap to the image view.
   */
  private void showPreview(Bitmap previewBitmap) throws Throwable {
    progressBar.setVisibility(View.GONE);
    progressBar.setIndeterminate(false);

    imageView.setImage(ImageSource.bitmap(previewBitmap));
  }

  /**
   * Only the spinner is cleared and the item's GUID logged; the image view is left without an
   * image.
   */
  private void onPreviewError(Throwable e) throws Throwable {
    progressBar.setVisibility(View.GONE);
    progressBar.setIndeterminate(false);

    String errorMessage = "Error loading the preview of the item " + item.getGuid();
    AppLogger.error("MediaItemPreviewFragment", () -> errorMessage);
  }

  private void initServices() {
    // init the services.
    this.cacheKeyGenerator = ServiceProvider.createImageUrlProvider();
    this.imageLoader =
        ServiceProvider.createDomainServices(getActivity().getApplicationContext());
  }

  /**
   * Takes the file name from the video URL and passes it through stripExtension; when that returns
   * null, video/mp4 is used.
   */
  private String resolveMimeType(Video video) {
    FileNameParser fileNameParser = PlatformLocator.getNameParser();
    String fileNameWithExtension = fileNameParser.getNameFromUrl(video.getUrl());
    String mimeType = fileNameParser.stripExtension(fileNameWithExtension);

    if (mimeType == null) {
      mimeType = "video/mp4";
    }

    return mimeType;
  }

  private void onPlayClicked(View ignored) {
    checkBandwidthAndPlay();
  }

  private void loadPreview() {
    MediaItemPreviewFragment that = this;

    Maybe<Bitmap> loadBitmap = loadPreviewBitmap();
    Maybe<Bitmap> fallbackBitmapSingle = getFallbackBitmap();

    // switchIfEmpty replaces only an empty result, so an error from the loader goes straight to
    // onPreviewError without the fallback. Adding the subscription to getDisposable ties its
    // disposal to that container.
    getDisposable().add(loadBitmap.switchIfEmpty(fallbackBitmapSingle)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            this::showPreview,
            that::onPreviewError
        ));
  }

  private Maybe<Bitmap> getFallbackBitmap() {
    Resources resources = getResources();
    // Decoded every time loadPreview runs, even when the loader later supplies a bitmap.
    Bitmap fallbackBitmap = BitmapFactory.decodeResource(resources, 2131231686);
    return Maybe.just(fallbackBitmap);
  }

  private Maybe<Bitmap> loadPreviewBitmap() {
    // The key combines the GUID, converted to a string, with the item's etag.
    String cacheKey = cacheKeyGenerator.getLargeThumbnailUrlWithFingerprint(
        String.valueOf(item.getGuid()),
        item.getEtag()
    );

    ImageLoadOptions loadOptions = ImageLoadOptions.defaults();

    return imageLoader.loadBitmap(cacheKey, loadOptions);
  }

  private void checkBandwidthAndPlay() {
    try {
      // The container screen is cast to BaseScreen. A failure in that cast or in starting the
      // transfer is logged and reported as a general play error.
      Controller.getInstance().getBandwidthSaver()
        .runTransferDefault(
                (BaseScreen) getContainerUiScreen(),
                new BandwidthSaverController.TransferCallback() {
                  /**
                   * @inheritDoc
                   */
                  @Override
                  public boolean allowBytes(long bytes) {
                    // Example: an item of 10,000 bytes checked against 5,000 returns true, and
                    // against 20,000 returns false.
                    return getItem().getSize() > bytes;
                  }

                  /**
                   * @inheritDoc
                   */
                  @Override
                  public void setResult(boolean result) {
                    MediaItemPreviewFragment that = MediaItemPreviewFragment.this;
                    playItem(that.getItem());
                  }
                },
                true,
                false,
                false);

    } catch (Exception e) {
      AppLogger.errorWithCause("MediaItemPreviewFragment", // NOI18N
          () -> "Error playing the video", e);
      reportPlayError();
    }
  }

  /**
   * Items that are not Video instances are ignored.
   */
  private void playItem(final Item item) {
    try {
      if (item instanceof Video) {
        Video video = (Video) item;
        String itemUrl = video.getUrl();
        String playbackUrl = video.getPlaybackurl();
        String playbackMimeType = video.getPlaybackMimeType();
        String transcodingstatus = video.getTranscodingstatus();
        PlaybackInfo playbackInfo =
            new PlaybackInfo(playbackUrl, playbackMimeType, transcodingstatus);

        // While PlaybackInfo reports transcoding, the playback URL and its MIME type are used;
        // otherwise the original URL is used with a MIME type derived from its file name.
        if (playbackInfo.isTranscoding()) {
          launchVideoIntent(playbackUrl, playbackMimeType);

        } else {
          // We should play the original video:
          String mimeType = resolveMimeType(video);
          launchVideoIntent(itemUrl, mimeType);
        }
      }
    } catch (Exception e) {
      AppLogger.errorWithCause("MediaItemPreviewFragment", // NOI18N
          () -> "Error playing the video", e);
      reportPlayError();
    }
  }

  private void launchVideoIntent(String url, String mimeType) {
    Uri urlVideo = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW);

    // A blank MIME type sets only the data URI, so the Intent carries no explicit type.
    if (StringUtil.isNotBlank(mimeType)) {
      intent.setDataAndType(urlVideo, mimeType);
    } else {
      intent.setData(urlVideo);
    }

    // Grants the receiving app read access to the URI.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Any failure to start, such as no app handling the Intent, shows the collection play error
    // rather than the general one.
    try {
      getContext().startActivity(intent);
    } catch (Throwable t2) {
      reportCollectionPlayError();
    }
  }

  /**
   * Both report methods pass a message key to ErrorNotifier, not display text.
   */
  private void reportPlayError() {
    ErrorNotifier.showErrorKey("video_play_error_message");
  }

  private void reportCollectionPlayError() {
    ErrorNotifier.showErrorKey("collection_video_play_error");
  }

  private Item getItem() {
    return item;
  }
}
