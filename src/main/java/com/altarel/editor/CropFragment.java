/*
 * Hosts the crop step of the photo editor. It shows the editor's current bitmap in a crop view,
 * offers aspect-ratio choices in a horizontal list, and hands the cropped bitmap or a cancel back
 * to the editor callback. The view starts in a loading state, and showBitmap clears it once an
 * image is set. The crop view's strategy callbacks then toggle loading together with the apply
 * button. Cropping runs asynchronously, and its result is passed back on the UI thread.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import com.altarel.IMP.photoeditor.crop.CropImageView;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.widget.FadingProgressBar;

import photo.editor.plugin.PhotoEditorCallback;

public class CropFragment extends EditorViewFragmentBase implements CropOptionAdapter.CropListener, CropImageView.StrategyChangeListener
{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View result = inflater.inflate(LayoutIds.cropFragment, container, false);
        // Making the root clickable lets it consume touches on empty areas, so they do not reach
        // views beneath the fragment.
        result.setClickable(true);

        this.loadingView = result.findViewById(ResourceIds.loadingOverlay);

        this.progressBar = (FadingProgressBar) result.findViewById(ResourceIds.progressBar);
        this.cropView = result.findViewById(ResourceIds.cropImageView);
        this.cropView.setStrategyChangeListener(this);
        this.ratioList = result.findViewById(ResourceIds.cropRatioList);
        this.ratioList.setLayoutManager( new LinearLayoutManager( this.getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // Loading stays visible until showBitmap receives a non-null image or onStrategyChanged
        // fires.
        this.setLoading( true );

        TextView heading = result.findViewById( ResourceIds.headerTitle );
        heading.setText( StringIds.cropTitle );

        View cancelButton = result.findViewById( ResourceIds.cancelButton );
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.onEditResultCancel();
            }
        });

        this.updateControlVisibility( result );

        this.applyButton = result.findViewById( ResourceIds.applyButton );
        this.applyButton.setEnabled( true );
        this.applyButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while the crop view is not ready do nothing. Otherwise the overlay is shown
                // and stays up until the editor handles the result.
                if( cropView.isCropReady() ) {
                    setLoading( true );
                    cropView.cropAsync(new CropImageView.CropCallback() {
                        @Override
                        public void onCropped(Bitmap bitmap, Exception e) {
                            if( editor != null ) {
                                // The crop callback's thread is not fixed here, so the result
                                // reaches the editor through postOnUI. If the editor is gone, the
                                // result is dropped.
                                editor.postOnUI( new Runnable() {
                                    @Override
                                    public void run() {
                                        editor.onEditResult( bitmap, e );
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // Posting defers reading the editor's bitmap to a later turn of the UI thread's queue,
        // after onCreateView has returned the view.
        result.post(new Runnable() {
            @Override
            public void run() {
                Bitmap source = editor.getBitmap();
                showBitmap( source );
            }
        } );

        return result;
    }

    void showBitmap( Bitmap bitmap )
    {
        if( bitmap == null ) {
            return;
        }

        float aspectRatio  = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        // Converts 25 dp to pixels for the ratio cells; at density 3.0 this gives 75. The image
        // ratio is plain width over height, e.g. 4000x3000 gives 1.333.
        final int cellSize = (int)(25 * getResources().getDisplayMetrics().density);
        this.cropView.setImageBitmap( bitmap );
        // A new adapter is built for each image, so a later notifyImageReady resets the ratio
        // list.
        this.ratioAdapter = new CropOptionAdapter();
        this.ratioAdapter.setAspectRatio( aspectRatio );
        this.ratioAdapter.setCellSize( cellSize );
        this.ratioAdapter.setListener( this );
        this.ratioList.setAdapter( this.ratioAdapter );
        this.setLoading(false);
    }

    @Override
    public void onCropChanged(float aspectRatio, String description)
    {
        // The chosen ratio goes to the crop view, and its description is recorded on the broadcast
        // event only while an editor is attached.
        this.cropView.setAspectRatio(aspectRatio);
        PhotoEditorCallback callback = this.editor;
        if (callback != null) {
            callback.getBroadcastEvent().setSelectedCropFormat(description);
        }
    }

    @Override
    public void onStrategyChanged()
    {
        setLoading( false );
        this.applyButton.setEnabled( true );
    }

    @Override
    public void onStrategyReplaced()
    {
        setLoading( true );
        this. applyButton.setEnabled( false );
    }

    private void setLoading( boolean value )
    {
        this.loadingView.setVisibility( value ? View.VISIBLE : View.GONE );
        if( value ) {
            this.progressBar.show();
        }
        else
        {
            this.progressBar.hide();
        }
    }

    @Override
    public void notifyImageReady(Bitmap bitmap, boolean interim) {
        showBitmap( bitmap );
    }

    private View loadingView;
    private FadingProgressBar progressBar;
    private CropImageView cropView;
    private CropOptionAdapter ratioAdapter;
    private RecyclerView ratioList;
    private View applyButton;
}
