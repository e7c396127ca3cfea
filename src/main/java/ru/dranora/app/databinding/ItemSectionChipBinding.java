/*
 * Binds the item_section_chip layout: a LinearLayout root with two TextView children, chipTitle
 * and chipUnread, resolved by id in bind. Each inflate overload inflates the layout detached,
 * optionally adds it to parent, and then calls bind. bind throws and names the first id it does
 * not find.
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

public final class ItemSectionChipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chipTitle;

  @NonNull
  public final TextView chipUnread;

  /**
   * Called only from bind, after both lookups have succeeded.
   */
  private ItemSectionChipBinding(@NonNull LinearLayout rootView, @NonNull TextView chipTitle,
      @NonNull TextView chipUnread) {
    this.rootView = rootView;
    this.chipTitle = chipTitle;
    this.chipUnread = chipUnread;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the returned view the layout root, not parent, while parent still
    // supplies layout params. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_section_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionChipBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // If chipTitle is missing, chipUnread is never looked up, and the error names chipTitle only.
    missingId: {
      id = R.id.chipTitle;
      TextView chipTitle = ViewBindings.findChildViewById(rootView, id);
      if (chipTitle == null) {
        break missingId;
      }

      id = R.id.chipUnread;
      TextView chipUnread = ViewBindings.findChildViewById(rootView, id);
      if (chipUnread == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemSectionChipBinding((LinearLayout) rootView, chipTitle, chipUnread);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
