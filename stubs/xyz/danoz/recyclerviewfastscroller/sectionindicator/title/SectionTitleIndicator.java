// Stands in for xyz.danoz:recyclerviewfastscroller (not on Maven Central): a section indicator
// that is a view showing the section's title.
package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;
import android.widget.FrameLayout;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public abstract class SectionTitleIndicator<T> extends FrameLayout implements SectionIndicator<T> {

    public SectionTitleIndicator(Context context) {
        super(context);
    }
}
