/*
 * Wraps one inflated message row from the item_message layout, whose root is a LinearLayout, and
 * exposes 25 views as public final fields: 24 children found by id, plus the root again as row.
 * Both inflate overloads inflate the layout, optionally attach it, and then call bind. bind can
 * also wrap a view tree inflated elsewhere. A binding is only built when every listed id is
 * present below the root; otherwise bind throws and names the first id it could not find.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

/**
 * Instances come only from bind because the constructor is private, so every field is set once,
 * after its lookup succeeded, and never changes.
 */
public final class ItemMessageBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as the public field row, because bind passes the
   * root view for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionsLink;

  @NonNull
  public final LinearLayout attachAudio;

  @NonNull
  public final TextView attachFile;

  @NonNull
  public final ImageView attachImage;

  @NonNull
  public final TextView audioLabel;

  @NonNull
  public final TextView audioPlay;

  @NonNull
  public final FrameLayout avaBox;

  @NonNull
  public final ImageView avaPhoto;

  @NonNull
  public final TextView avaText;

  @NonNull
  public final TextView body;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final FrameLayout mediaWrap;

  @NonNull
  public final LinearLayout ogCard;

  @NonNull
  public final TextView ogDesc;

  @NonNull
  public final ImageView ogImage;

  @NonNull
  public final TextView ogSite;

  @NonNull
  public final TextView ogTitle;

  @NonNull
  public final TextView playIcon;

  @NonNull
  public final TextView replyLink;

  @NonNull
  public final LinearLayout replyPreview;

  @NonNull
  public final TextView replySender;

  @NonNull
  public final TextView replyText;

  /**
   * Not found by id: bind sets it to the root view itself, so it always equals getRoot().
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView senderName;

  @NonNull
  public final TextView time;

  /**
   * Only stores references; all lookups and null checks happen in bind first. Argument order must
   * match bind's call exactly, because many arguments share a type and a swap would still compile
   * but bind the wrong views.
   */
  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView actionsLink,
      @NonNull LinearLayout attachAudio, @NonNull TextView attachFile,
      @NonNull ImageView attachImage, @NonNull TextView audioLabel, @NonNull TextView audioPlay,
      @NonNull FrameLayout avaBox, @NonNull ImageView avaPhoto, @NonNull TextView avaText,
      @NonNull TextView body, @NonNull LinearLayout bubble, @NonNull FrameLayout mediaWrap,
      @NonNull LinearLayout ogCard, @NonNull TextView ogDesc, @NonNull ImageView ogImage,
      @NonNull TextView ogSite, @NonNull TextView ogTitle, @NonNull TextView playIcon,
      @NonNull TextView replyLink, @NonNull LinearLayout replyPreview,
      @NonNull TextView replySender, @NonNull TextView replyText, @NonNull LinearLayout row,
      @NonNull TextView senderName, @NonNull TextView time) {
    this.rootView = rootView;
    this.actionsLink = actionsLink;
    this.attachAudio = attachAudio;
    this.attachFile = attachFile;
    this.attachImage = attachImage;
    this.audioLabel = audioLabel;
    this.audioPlay = audioPlay;
    this.avaBox = avaBox;
    this.avaPhoto = avaPhoto;
    this.avaText = avaText;
    this.body = body;
    this.bubble = bubble;
    this.mediaWrap = mediaWrap;
    this.ogCard = ogCard;
    this.ogDesc = ogDesc;
    this.ogImage = ogImage;
    this.ogSite = ogSite;
    this.ogTitle = ogTitle;
    this.playIcon = playIcon;
    this.replyLink = replyLink;
    this.replyPreview = replyPreview;
    this.replySender = replySender;
    this.replyText = replyText;
    this.row = row;
    this.senderName = senderName;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout_ attributes on the XML root are not applied as layout params; use
   * the three-argument form when the target container is known.
   */
  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attachment is always
    // false here and is done by addView below, which keeps the returned view the layout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing id throws while the root is already attached to
    // parent.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the item_message ids; the root itself must be a
   * LinearLayout, or the casts at the end throw ClassCastException.
   */
  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // Each break missingId jumps past the return to the throw below, with id still holding the id
    // of the failed lookup. For example, if avaBox is absent, the six lookups from actionsLink to
    // audioPlay pass, id is left as R.id.avaBox, and the message names avaBox.
    missingId: {
      // Setting id before each lookup ensures that a failing step leaves its own id for the error
      // message.
      id = R.id.actionsLink;
      // findChildViewById searches the root's descendants and returns null when none has the id.
      // The typed local assumes the view found really is a TextView.
      TextView actionsLink = ViewBindings.findChildViewById(rootView, id);
      if (actionsLink == null) {
        break missingId;
      }

      id = R.id.attachAudio;
      LinearLayout attachAudio = ViewBindings.findChildViewById(rootView, id);
      if (attachAudio == null) {
        break missingId;
      }

      id = R.id.attachFile;
      TextView attachFile = ViewBindings.findChildViewById(rootView, id);
      if (attachFile == null) {
        break missingId;
      }

      id = R.id.attachImage;
      ImageView attachImage = ViewBindings.findChildViewById(rootView, id);
      if (attachImage == null) {
        break missingId;
      }

      id = R.id.audioLabel;
      TextView audioLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioLabel == null) {
        break missingId;
      }

      id = R.id.audioPlay;
      TextView audioPlay = ViewBindings.findChildViewById(rootView, id);
      if (audioPlay == null) {
        break missingId;
      }

      id = R.id.avaBox;
      FrameLayout avaBox = ViewBindings.findChildViewById(rootView, id);
      if (avaBox == null) {
        break missingId;
      }

      id = R.id.avaPhoto;
      ImageView avaPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avaPhoto == null) {
        break missingId;
      }

      id = R.id.avaText;
      TextView avaText = ViewBindings.findChildViewById(rootView, id);
      if (avaText == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.mediaWrap;
      FrameLayout mediaWrap = ViewBindings.findChildViewById(rootView, id);
      if (mediaWrap == null) {
        break missingId;
      }

      id = R.id.ogCard;
      LinearLayout ogCard = ViewBindings.findChildViewById(rootView, id);
      if (ogCard == null) {
        break missingId;
      }

      id = R.id.ogDesc;
      TextView ogDesc = ViewBindings.findChildViewById(rootView, id);
      if (ogDesc == null) {
        break missingId;
      }

      id = R.id.ogImage;
      ImageView ogImage = ViewBindings.findChildViewById(rootView, id);
      if (ogImage == null) {
        break missingId;
      }

      id = R.id.ogSite;
      TextView ogSite = ViewBindings.findChildViewById(rootView, id);
      if (ogSite == null) {
        break missingId;
      }

      id = R.id.ogTitle;
      TextView ogTitle = ViewBindings.findChildViewById(rootView, id);
      if (ogTitle == null) {
        break missingId;
      }

      id = R.id.playIcon;
      TextView playIcon = ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = R.id.replyLink;
      TextView replyLink = ViewBindings.findChildViewById(rootView, id);
      if (replyLink == null) {
        break missingId;
      }

      id = R.id.replyPreview;
      LinearLayout replyPreview = ViewBindings.findChildViewById(rootView, id);
      if (replyPreview == null) {
        break missingId;
      }

      id = R.id.replySender;
      TextView replySender = ViewBindings.findChildViewById(rootView, id);
      if (replySender == null) {
        break missingId;
      }

      id = R.id.replyText;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      // row is the root itself rather than a child, so it needs no lookup and cannot fail; where
      // it sits in this sequence has no effect on the lookups.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.senderName;
      TextView senderName = ViewBindings.findChildViewById(rootView, id);
      if (senderName == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned non-null, which is what lets every field keep
      // its @NonNull promise.
      return new ItemMessageBinding((LinearLayout) rootView, actionsLink, attachAudio, attachFile,
          attachImage, audioLabel, audioPlay, avaBox, avaPhoto, avaText, body, bubble, mediaWrap,
          ogCard, ogDesc, ogImage, ogSite, ogTitle, playIcon, replyLink, replyPreview, replySender,
          replyText, row, senderName, time);
    }
    // Turns the numeric id into its resource name, such as "ru.dranora.app:id/time", so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException rather than a null return. getResourceName
    // itself throws Resources.NotFoundException if the id has no resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
