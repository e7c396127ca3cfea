/*
 * Binds the dialog layout R.layout.dialog_video_choice into final fields: a CheckBox, a TextView
 * and a LinearLayout, all under a ScrollView root. Either inflate overload loads the layout and
 * hands its root to bind. bind looks up the three views by ID, then either builds the binding
 * through the private constructor or throws NullPointerException naming the first missing ID.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

public final class DialogVideoChoiceBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox applyAll;

  @NonNull
  public final TextView choiceFile;

  @NonNull
  public final LinearLayout choiceRows;

  /**
   * Only bind calls this, and only after all three views are found.
   */
  private DialogVideoChoiceBinding(@NonNull ScrollView rootView, @NonNull CheckBox applyAll,
      @NonNull TextView choiceFile, @NonNull LinearLayout choiceRows) {
    this.rootView = rootView;
    this.applyAll = applyAll;
    this.choiceFile = choiceFile;
    this.choiceRows = choiceRows;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVideoChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVideoChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params without adding the
    // view; the addView below performs the attach when requested.
    View root = inflater.inflate(R.layout.dialog_video_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVideoChoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are searched in the order applyAll, choiceFile, choiceRows. If applyAll is absent, the
    // block breaks with id equal to R.id.applyAll, and the other two are never looked up.
    missingId: {
      id = R.id.applyAll;
      CheckBox applyAll = ViewBindings.findChildViewById(rootView, id);
      if (applyAll == null) {
        break missingId;
      }

      id = R.id.choiceFile;
      TextView choiceFile = ViewBindings.findChildViewById(rootView, id);
      if (choiceFile == null) {
        break missingId;
      }

      id = R.id.choiceRows;
      LinearLayout choiceRows = ViewBindings.findChildViewById(rootView, id);
      if (choiceRows == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView; another root type throws
      // ClassCastException.
      return new DialogVideoChoiceBinding((ScrollView) rootView, applyAll, choiceFile, choiceRows);
    }
    // getResourceName converts the failing numeric ID into its readable resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
