/*
 * Builds four FrameAsset entries and passes each to b of the FrameAsset config map from the
 * holder's AssetConfig. Each entry combines an id, a CustomPatchFrameAsset made of a layout mode
 * and four FrameImageGroup objects, and a trailing float. Every image is a FrameImages field
 * wrapped by ImageSource.create. The dia frame has a block to itself, while the other three frames
 * share one layout and one tile mode.
 */
package app.assets.registry;

import frames.FrameImages;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset;
import ly.img.android.pesdk.backend.frame.FrameImageGroup;
import ly.img.android.pesdk.backend.frame.FrameLayoutMode;
import ly.img.android.pesdk.backend.frame.FrameTileMode;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

final class FrameAssetRegistry {
  static void registerFrameAssets(SettingsHolderInterface settingsList) {
    ConfigMap config = settingsList.getSettings(AssetConfig.class).getConfigMap(FrameAsset.class);
    {
      // Repeat goes only to the single-image top and bottom groups, and the side groups use
      // Stretch; the block braces keep both locals out of reach of the next block.
      FrameTileMode tileMode = FrameTileMode.Repeat;
      FrameTileMode stretchMode = FrameTileMode.Stretch;

      // Going by the image fields each group uses, the groups are passed in top, left, right,
      // bottom order; each side group takes its top corner image, side image, mode and bottom
      // corner image in that order, so the corners live in the left and right groups.
      config.b(new FrameAsset(
          "imgly_frame_dia",
          new CustomPatchFrameAsset(
              FrameLayoutMode.HorizontalInside,
              new FrameImageGroup(ImageSource.create(FrameImages.diaTop), tileMode),
              new FrameImageGroup(ImageSource.create(FrameImages.diaTopLeft), ImageSource.create(FrameImages.diaLeft), stretchMode, ImageSource.create(FrameImages.diaBottomLeft)),
              new FrameImageGroup(ImageSource.create(FrameImages.diaTopRight), ImageSource.create(FrameImages.diaRight), stretchMode, ImageSource.create(FrameImages.diaBottomRight)),
              new FrameImageGroup(ImageSource.create(FrameImages.diaBottom), tileMode)
          ),
          0.075f));
    }

    {
      // These two locals feed all three frames below, so changing either one changes every group
      // of art decor, black passepartout and wood passepartout at once; unlike dia, all four
      // groups here use Stretch.
      FrameLayoutMode layout = FrameLayoutMode.VerticalInside;
      FrameTileMode mode = FrameTileMode.Stretch;

      config.b(new FrameAsset(
          "imgly_frame_art_decor",
          new CustomPatchFrameAsset(layout,
              new FrameImageGroup(ImageSource.create(FrameImages.artDecorTop), mode),
              new FrameImageGroup(ImageSource.create(FrameImages.artDecorTopLeft), ImageSource.create(FrameImages.artDecorLeft), mode, ImageSource.create(FrameImages.artDecorBottomLeft)),
              new FrameImageGroup(ImageSource.create(FrameImages.artDecorTopRight), ImageSource.create(FrameImages.artDecorRight), mode, ImageSource.create(FrameImages.artDecorBottomRight)),
              new FrameImageGroup(ImageSource.create(FrameImages.artDecorBottom), mode)
          ),
          0.1f));

      // Built the same way as art decor and differing only in id and image fields; its trailing
      // 0.1f also matches, while dia uses 0.075f.
      config.b(new FrameAsset(
          "imgly_frame_black_passepartout",
          new CustomPatchFrameAsset(layout,
              new FrameImageGroup(ImageSource.create(FrameImages.blackPassepartoutTop), mode),
              new FrameImageGroup(ImageSource.create(FrameImages.blackPassepartoutTopLeft), ImageSource.create(FrameImages.blackPassepartoutLeft), mode, ImageSource.create(FrameImages.blackPassepartoutBottomLeft)),
              new FrameImageGroup(ImageSource.create(FrameImages.blackPassepartoutTopRight), ImageSource.create(FrameImages.blackPassepartoutRight), mode, ImageSource.create(FrameImages.blackPassepartoutBottomRight)),
              new FrameImageGroup(ImageSource.create(FrameImages.blackPassepartoutBottom), mode)
          ),
          0.1f));

      config.b(new FrameAsset(
          "imgly_frame_wood_passepartout",
          new CustomPatchFrameAsset(layout,
              new FrameImageGroup(ImageSource.create(FrameImages.woodPassepartoutTop), mode),
              new FrameImageGroup(ImageSource.create(FrameImages.woodPassepartoutTopLeft), ImageSource.create(FrameImages.woodPassepartoutLeft), mode, ImageSource.create(FrameImages.woodPassepartoutBottomLeft)),
              new FrameImageGroup(ImageSource.create(FrameImages.woodPassepartoutTopRight), ImageSource.create(FrameImages.woodPassepartoutRight), mode, ImageSource.create(FrameImages.woodPassepartoutBottomRight)),
              new FrameImageGroup(ImageSource.create(FrameImages.woodPassepartoutBottom), mode)
          ),
          0.1f));
    }
  }
}
