/*
 * Wraps the about-screen layout, whose root view is itself a RecyclerView, so no child lookup is
 * needed and binding is just a cast. Both inflate overloads end in bind, which rejects a null root
 * and fails with a ClassCastException if the root is any other view type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

public final class AboutBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private AboutBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // The check runs even though the parameter is annotated, because the annotation alone does not
    // stop a caller from passing null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root and the list are the same object, so recyclerView and getRoot() return one
    // instance.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new AboutBinding((RecyclerView) rootView, recyclerView);
  }
}
