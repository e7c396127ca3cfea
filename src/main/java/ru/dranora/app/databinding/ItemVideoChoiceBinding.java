/*
 * Binds the item_video_choice layout: a LinearLayout root with four TextView children named
 * choiceExtra, choiceHint, choiceSize and choiceTitle. Callers either inflate a fresh copy through
 * an inflate overload or pass an existing view to bind, and both paths end in bind's lookups. bind
 * checks the ids in field order and stops at the first one missing. It then throws a
 * NullPointerException with that id's resource name instead of returning a partial binding.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

public final class ItemVideoChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView choiceExtra;

  @NonNull
  public final TextView choiceHint;

  @NonNull
  public final TextView choiceSize;

  @NonNull
  public final TextView choiceTitle;

  /**
   * Argument order matters: all four children are TextViews, so swapping two would still compile
   * but bind the wrong views.
   */
  private ItemVideoChoiceBinding(@NonNull LinearLayout rootView, @NonNull TextView choiceExtra,
      @NonNull TextView choiceHint, @NonNull TextView choiceSize, @NonNull TextView choiceTitle) {
    this.rootView = rootView;
    this.choiceExtra = choiceExtra;
    this.choiceHint = choiceHint;
    this.choiceSize = choiceSize;
    this.choiceTitle = choiceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent supplies layout params and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the returned view the layout root rather than parent, while parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.item_video_choice, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoChoiceBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // For example, if choiceSize is absent, choiceExtra and choiceHint resolve, choiceTitle is
    // never tried, and the error names choiceSize.
    missingId: {
      id = R.id.choiceExtra;
      TextView choiceExtra = ViewBindings.findChildViewById(rootView, id);
      if (choiceExtra == null) {
        break missingId;
      }

      id = R.id.choiceHint;
      TextView choiceHint = ViewBindings.findChildViewById(rootView, id);
      if (choiceHint == null) {
        break missingId;
      }

      id = R.id.choiceSize;
      TextView choiceSize = ViewBindings.findChildViewById(rootView, id);
      if (choiceSize == null) {
        break missingId;
      }

      id = R.id.choiceTitle;
      TextView choiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (choiceTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups found a view. The cast requires the layout root to be a
      // LinearLayout.
      return new ItemVideoChoiceBinding((LinearLayout) rootView, choiceExtra, choiceHint, choiceSize,
          choiceTitle);
    }
    // Runs only after a break, when id holds the failing lookup's id; its resource name goes into
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
