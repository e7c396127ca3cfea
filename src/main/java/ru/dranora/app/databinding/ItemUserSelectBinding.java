/*
 * Binds the item_user_select layout: a LinearLayout root holding three TextViews named avatar,
 * check and nick. Each inflate overload builds the view tree and passes it to bind, which resolves
 * each child by id in that order. bind then wraps them in a binding whose references are fixed and
 * non-null. If any id is absent, no binding is built and a NullPointerException names the first
 * missing one.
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

/**
 * getRoot returns the same LinearLayout that bind received, so the binding adds no wrapper view
 * around the row.
 */
public final class ItemUserSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView check;

  @NonNull
  public final TextView nick;

  private ItemUserSelectBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull TextView check, @NonNull TextView nick) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.check = check;
    this.nick = nick;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_ attributes on the XML root are not applied as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never requested from the inflater, so the returned view stays the layout root;
    // addView below attaches it instead.
    View root = inflater.inflate(R.layout.item_user_select, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserSelectBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // For example, with avatar and check present but nick absent, two lookups pass, id is left as
    // R.id.nick, and the throw below names nick.
    missingId: {
      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.check;
      TextView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.nick;
      TextView nick = ViewBindings.findChildViewById(rootView, id);
      if (nick == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; a different root type throws
      // ClassCastException even when all three ids were found.
      return new ItemUserSelectBinding((LinearLayout) rootView, avatar, check, nick);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
