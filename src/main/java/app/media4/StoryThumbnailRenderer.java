/*
 * Draws a story thumbnail. It loads an image from a URL, crops it to the output aspect ratio and
 * centers it on a new canvas. It then lays a background-color rectangle over the whole canvas and
 * writes the headline on up to two wrapped lines, adding the description when it says more than
 * the headline. render runs these steps and keeps the picture in resultBitmap, which saveToFile,
 * saveAsPreroll and toPngBytes encode as PNG, so render must run before any of them. When no image
 * loads and a default asset path is configured, that asset becomes the canvas. width and height
 * are 896 by 504 unless set, and they drive the bitmap size, font sizes and layout.
 */
package app.media4;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.FontCatalog;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StoryThumbnailRenderer {

    private URL url;
    private int width;
    private int height;
    final private ImageRequestOptions thumbnailOptions;
    private Bitmap thumbnailBitmap;
    private Bitmap resultBitmap;

    private String headline;
    private String description;
    private TextAlignment alignment;
    private int fontId;
    private int defaultBackgroundColor;
    /**
     * Chosen in render: the theme color over a loaded image, Theme.DEFAULT_BACKGROUND_COLOR when
     * nothing loaded, and 0 over the default asset.
     */
    private int backgroundColor;
    private int textColor;

    public StoryThumbnailRenderer ( URL thumbnailFile, Theme theme ) {
        this ( thumbnailFile, theme.getPresentationTitle(), theme.getPresentationDescription(),  theme.getTitleAlignment(),  theme.getTitleFontId(), theme.getBackgroundColor() );
    }

    public StoryThumbnailRenderer ( URL thumbnailFile, String headline, String description, TextAlignment alignment, int fontId, int backgoudColor ) {
        url = thumbnailFile;
        width = 896;
        height = 504;
        // Null texts become empty, so the isEmpty and contains checks in drawOverlay and the split
        // in wrapText never see null.
        this.headline = headline != null ? headline : "";
        this.description = description != null ? description : "";
        this.alignment = alignment;
        this.fontId = fontId;
        this.defaultBackgroundColor = backgoudColor;
        thumbnailBitmap = null;
        textColor = Theme.DEFAULT_THEME_COLOR;

        thumbnailOptions = new ImageRequestOptions();
        thumbnailOptions.setQuality(5);
        thumbnailOptions.setOrientation(0);
        thumbnailOptions.setSampleSize(2);
        thumbnailOptions.setCacheEnabled(true);
    }

    /**
     * Asks PhotoUtils for a smart crop at the ratio width/height (896/504 ≈ 1.78 at the default
     * size) and cuts that rectangle out of the bitmap.
     */
    private Bitmap cropToAspect(Bitmap bitmap, int width, int height) {
        PhotoUtils photoHelper = new PhotoUtils(bitmap);
        return BitmapScaler.cropRect(bitmap, photoHelper.smartCrop((float) width/height, true));
    }

    private void drawOverlay ( Bitmap bitmap2 ) {
        if ( bitmap2 == null ) {
            return;
        }

        Canvas canvas = new Canvas(bitmap2);
        TextPaint textPaint = new TextPaint ( Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
        Paint bkgPaint = new Paint();
        bkgPaint.setAntiAlias(true);
        bkgPaint.setDither(true);
        bkgPaint.setColor(backgroundColor);

        Typeface typeface = loadFont();
        if ( typeface != null ) {
            textPaint.setTypeface(typeface);
        }

        // Both font sizes follow the canvas width: 896 gives a 56-pixel headline and a 28-pixel
        // description.
        int headerFontSize = width / 16;
        int textFontSize = width / 32;

        textPaint.setColor(textColor);
        textPaint.setTextSize(headerFontSize);

        if ( thumbnailBitmap != null ) {
            int x = (width - thumbnailBitmap.getWidth()) / 2;
            int y = (height - thumbnailBitmap.getHeight()) / 2;

            // The image is drawn before the rectangle below, so the full-canvas rectangle lies on
            // top of it; how much of the image shows depends on the alpha of backgroundColor.
            canvas.drawBitmap(thumbnailBitmap, x, y, null);
        }

        // Over the default asset, backgroundColor is 0, a fully transparent color, so with Paint's
        // default source-over mode the asset is left as it is.
        canvas.drawRect(0, 0, width, height, bkgPaint);

        String lines [] = wrapText(textPaint, (int) (width * .8f));
        // True only when there is a description and neither text contains the other. For example,
        // headline "Lake" with description "Lake trip" gives false, so the description is skipped
        // and the headline sits lower.
        boolean twoHeaderLines = !description.isEmpty() && (headline.isEmpty() || !description.contains(headline)) && (description.isEmpty() || !headline.contains(description));
        float headerPosition = (twoHeaderLines) ? 0.47f : 0.55f;
        // At the default 504-pixel height, the first headline line sits at about 236.9 when a
        // description follows, and at 277.2 otherwise.
        float headerY = height * headerPosition;

        if (headline.length() > 0 ) {
            drawCenteredText(canvas, textPaint, lines[0], headerY );
            if  (!lines[1].isEmpty() ) {
                // A second headline line moves down 1.2 font sizes, which is 67.2 pixels at the
                // default width.
                headerY += headerFontSize * 1.2f;
                drawCenteredText(canvas, textPaint, lines[1], headerY);
            }
        }

        textPaint.setTextSize(textFontSize);

        // The description sits 12% of the height below the last headline line, 60.48 pixels at
        // 504.
        float textY = headerY + height * .12f;
        if ( twoHeaderLines ) {
            drawCenteredText(canvas, textPaint, description, textY );
        }
    }

    /**
     * Despite its name, this method aligns by alignment. LEFT anchors at 10% of the width, RIGHT
     * at 90%, and anything else centers; at 896 that gives x of 90, 806 or 448.
     */
    private void drawCenteredText ( Canvas canvas, TextPaint textPaint, String text, float y ) {
        int x = width / 2;
        float marginLeft = width * .1f;

        switch(alignment) {
        case LEFT:
            x = Math.round(marginLeft);
            textPaint.setTextAlign(Paint.Align.LEFT);
            break;
        case RIGHT:
            x = Math.round( width - marginLeft );
            textPaint.setTextAlign(Paint.Align.RIGHT);
            break;
        default:
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Fills the first line greedily with whole headline words up to wrapWidth. Every remaining
     * word goes to the second line, which is cut and ended with "..." when it reaches wrapWidth.
     */
    private String [] wrapText ( TextPaint textPaint, int wrapWidth ) {
        String line0 = "";
        String line1 = "";

        String [] lines = { line0, line1 };
        String [] words = headline.split("\\s+");
        String firstLine = "";
        int i=0;
        for(i=0;i<words.length;i++) {
            String line_plus_word = line0 + words[i];
            // The first word is always taken, so one very wide word can make the first line wider
            // than wrapWidth.
            if ( i > 0 && textPaint.measureText(line_plus_word) > wrapWidth ) {
                break;
            }
            line0 = line_plus_word + " ";
            firstLine = line_plus_word;
        }

        lines[0] = firstLine;

        StringBuilder builder = new StringBuilder();
        for(;i<words.length;i++) {
            builder.append(words[i] + " ");
        }

        // second line
        line1 = builder.toString();
        float w1 = textPaint.measureText(line1);
        if ( w1 >= wrapWidth ) {
            // The first guess scales the length by the width ratio. For example, 40 characters
            // measuring 1000 pixels against 716 give (39 × 716) / 1000 = 27.9, so the cut is at
            // 27. The loop then drops characters until the text plus "..." fits.
            int cut = (int)((line1.length()-1) * wrapWidth / w1);
            line1 = line1.substring(0, cut);

            while ( textPaint.measureText(line1 + "...") > wrapWidth ) {
                line1 = line1.substring(0, line1.length() - 1);
            }
            line1 += "...";
        }

        lines[1] = line1;

        return lines;
    }

    private AssetManager getAssets () {
        return ApplicationState.getInstance().getAssets();
    }

    /**
     * A fontId of 0 means no custom font; returning null leaves the paint on its default typeface.
     */
    private Typeface loadFont ( ) {
        if ( fontId != 0 ) {
            DownloadedFont font = FontCatalog.loadFont ( ApplicationState.getInstance().getApplicationContext(), fontId );

            if ( font != null ) {
                return font.getTypeface();
            }
        }

        return null;
    }

    private void loadThumbnail ( ) {
        DecodedImage d = null;
        thumbnailBitmap = null;

        try {
            if ( url != null ) {
                // Any exception from the load is only logged. d stays null, and the check below
                // treats that as a missing image.
                d = ImageManager.getInstance().loadSync(url, width, height, 2, thumbnailOptions);
            }
        } catch ( Exception e ) {
            RtLog2.error("RT-Story-Thumb", "Story Thumbnail - failed to load thumbnail");
        }

        if ( d == null || d.getBitmap() == null ) {
            RtLog2.error("RT-Story-Thumb", "Story Thumbnail - thumbnail is null");
            thumbnailBitmap = null;
            return;
        }

        thumbnailBitmap = d.getBitmap();

        // Any ratio that is not exactly 16/9 as a float is cropped to width/height, which equals
        // 16/9 only at the default size. A zero height skips the crop.
        if ( thumbnailBitmap.getHeight() != 0 && (float) thumbnailBitmap.getWidth() / thumbnailBitmap.getHeight() != (16/9f) ) {
            Bitmap b2 = cropToAspect ( thumbnailBitmap, width, height );
            if ( b2 != thumbnailBitmap ) {
                thumbnailBitmap = b2;
            }
        }
    }

    public Bitmap render() throws IOException {
        RtLog2.error("RT-Story-Thumb", "Story Thumbnail - start");
        loadThumbnail();

        String default_pic = AppConfigHolder.getAppConfig().getDefaultThumbnailAssetPath();

        resultBitmap = null;

        // The asset replaces the blank canvas only when loading failed and a path is configured;
        // otherwise a blank canvas of width by height is used.
        if (default_pic != null && thumbnailBitmap == null) {
            AssetManager assetManager = getAssets();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A Canvas can draw only onto a mutable bitmap, so the asset is decoded as one for
            // drawOverlay.
            bmOptions.inMutable = true;

            InputStream stream = assetManager.open(default_pic);
            resultBitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
            stream.close();
            backgroundColor = 0;
        } else {
            resultBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            backgroundColor = thumbnailBitmap != null ? defaultBackgroundColor : Theme.DEFAULT_BACKGROUND_COLOR;
        }

        drawOverlay(resultBitmap);
        RtLog2.error("RT-Story-Thumb", "Story Thumbnail - finished");
        return resultBitmap;
    }

    /**
     * render() must have run first, or resultBitmap is null. PNG is lossless, so the quality value
     * 90 is ignored. A close failure after an earlier error is only printed.
     */
    public URL saveToFile ( @NonNull File file ) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                throw new IOException("Could not encode thumbnail image");
            }
            // Closing here lets a close failure on the success path propagate, and clearing out
            // stops the finally block from closing the stream again.
            out.close();
            out = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return URL.fromFile(file);
    }

    /**
     * Takes effect on the next render, since the bitmap size, crop ratio, font sizes and layout
     * all read width and height.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
       return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Writes preroll.png into the app's output folder and replaces any earlier file of that name.
     */
    public URL saveAsPreroll() throws IOException {
        File folder = AppConfigHolder.getAppConfig().getOutputFolder(ApplicationState.getInstance().getApplicationContext(), true);
        File file = new File(PathUtils.joinPath(folder.getAbsolutePath(), "preroll.png"));

        return saveToFile(file);
    }

    /**
     * Uses the same PNG encoding as saveToFile but keeps the bytes in memory, and it needs render
     * to have run first.
     */
    public byte [] toPngBytes ( ) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, bs);
        return bs.toByteArray();
    }

}
