/*
 * Previews a single media item. The caller builds an Intent carrying a serialized Config. The
 * activity inflates its layout, adds a MediaItemPreviewFragment to the preview container unless
 * one was restored, and returns that fragment as the current fragment for the base class's
 * share-menu handling. Config stores the Item as a JSON string and parses it back on demand, so
 * the Intent extra holds only a String field.
 */
package com.gallavio.ui.itempreviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.media.model.Item;

import java.io.Serializable;

public class MediaItemPreviewActivity extends BaseItemPreviewerActivity {

  /**
   * Extra key shared with MediaItemPreviewFragment, which reads the Config back from the
   * activity's Intent.
   */
  public static final String REQUEST_CONFIG = "MediaItemPreviewActivity_config";
  private BasicFragment contentFragment;

  /**
   * Creates an intent to launch the activity.
   * @param context requesting the launch of this activity
   * @param config to launch this activity
   * @return intent to allow the launching of this activity.
   *
   * @see MediaItemPreviewActivity
   */
  public static Intent getIntent(Context context, MediaItemPreviewActivity.Config config) {
    Intent intent = new Intent(context, MediaItemPreviewActivity.class);
    intent.putExtra(REQUEST_CONFIG, config);
    return intent;
  }


  @Override
  protected BasicFragment getCurrentFragment() {
    return contentFragment;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_media_item_preview;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // An empty title means the toolbar set up by the base class shows no text beside its Up
    // button.
    setTitle("");

    MediaItemPreviewFragment fragment = (MediaItemPreviewFragment)
        getSupportFragmentManager().findFragmentById(R.id.preview_fragment_container);

    if (fragment == null) {
      fragment = MediaItemPreviewFragment.newInstance();

      fragments.FragmentHelper.INSTANCE.addFragment(
          getSupportFragmentManager(),
          fragment,
          R.id.preview_fragment_container
      );
    }

    // Assigned in both branches, so getCurrentFragment returns either the restored fragment or the
    // new one.
    contentFragment = fragment;
  }

  /**
   * @inheritDoc
   */
  @Override
  public Controller.ScreenID getScreenId() {
    return null;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Respond to the action bar's Up/Home button
    int i = item.getItemId();
    if (i == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Configuration to open an item.
   */
  public static class Config implements Serializable {

    private final String jsonOfItemObject;

    private Config(Item item) {
      // Each call creates a fresh parser. Because getItem parses the JSON again each time, it
      // returns a new Item on every call, and changes made to a returned Item are not stored back.
      jsonOfItemObject = JsonParserImpl.create().toJson(item);
    }

    public static Config createForItem(Item item) {
      return new Config(item);
    }

    public Item getItem() {
      return JsonParserImpl
          .create()
          .fromJson(jsonOfItemObject, Item.class);
    }
  }
}
