/*
 * Binds the conversation item layout R.layout.item_conversation into final fields: seven child
 * views under a LinearLayout root. Six of the children are TextViews and one, avatarPhoto, is an
 * ImageView. The three-argument inflate can take a container for layout params without adding the
 * view to it. Every route ends in bind, which resolves the seven views by ID and either returns a
 * complete binding or throws NullPointerException naming the first missing ID.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

public final class ItemConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final ImageView avatarPhoto;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView mutedMark;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView preview;

  @NonNull
  public final TextView time;

  /**
   * Private, so the only way to get an instance is through bind, which passes views already
   * checked for null.
   */
  private ItemConversationBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull ImageView avatarPhoto, @NonNull TextView badge, @NonNull TextView mutedMark,
      @NonNull TextView name, @NonNull TextView preview, @NonNull TextView time) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarPhoto = avatarPhoto;
    this.badge = badge;
    this.mutedMark = mutedMark;
    this.name = name;
    this.preview = preview;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, so the parent only supplies layout
    // params. addView attaches it below when requested, and either way bind receives the item root
    // itself.
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run avatar, avatarPhoto, badge, mutedMark, name, preview, time, and the first null
    // ends the block. For example, with badge absent, id is R.id.badge when the throw is reached,
    // and mutedMark through time are never searched.
    missingId: {
      id = R.id.avatar;
      // findChildViewById searches the descendants of rootView and returns null if none has this
      // ID.
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarPhoto;
      ImageView avatarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avatarPhoto == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.mutedMark;
      TextView mutedMark = ViewBindings.findChildViewById(rootView, id);
      if (mutedMark == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Reached only when all seven views are present. The cast assumes the item root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new ItemConversationBinding((LinearLayout) rootView, avatar, avatarPhoto, badge,
          mutedMark, name, preview, time);
    }
    // The numeric ID is turned into its resource name so the message shows which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
