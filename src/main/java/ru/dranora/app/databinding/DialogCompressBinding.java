/*
 * Binds the dialog layout R.layout.dialog_compress into final fields: a ProgressBar and a TextView
 * under a LinearLayout root. Callers either inflate the layout or bind a view tree they already
 * have, and both routes end in bind. bind returns a binding only when both views are present;
 * otherwise it throws NullPointerException naming the missing ID.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

public final class DialogCompressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar compressBar;

  @NonNull
  public final TextView compressText;

  /**
   * Private, so instances come only from bind with non-null views.
   */
  private DialogCompressBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar compressBar,
      @NonNull TextView compressText) {
    this.rootView = rootView;
    this.compressBar = compressBar;
    this.compressText = compressText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCompressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCompressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the addView call that
    // follows.
    View root = inflater.inflate(R.layout.dialog_compress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCompressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each search, so after a break it holds compressBar's ID if that view
    // was absent, and compressText's ID otherwise.
    missingId: {
      id = R.id.compressBar;
      ProgressBar compressBar = ViewBindings.findChildViewById(rootView, id);
      if (compressBar == null) {
        break missingId;
      }

      id = R.id.compressText;
      TextView compressText = ViewBindings.findChildViewById(rootView, id);
      if (compressText == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, or a ClassCastException is thrown.
      return new DialogCompressBinding((LinearLayout) rootView, compressBar, compressText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
