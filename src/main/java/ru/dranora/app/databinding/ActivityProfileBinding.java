/*
 * Holds typed references to the views of the profile screen layout, whose root is a ScrollView, so
 * callers do not repeat ID lookups. Both inflate overloads load R.layout.activity_profile and hand
 * the root to bind, and a caller that already has an inflated tree can call bind directly. bind
 * resolves all seventeen child views by ID and then either returns a complete binding or throws.
 * The constructor is private and only bind calls it, after every lookup has passed its null check,
 * so no public field of a returned binding is null.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

public final class ActivityProfileBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so the ViewBinding contract hands back the concrete
   * ScrollView type instead of a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button avaClearBtn;

  @NonNull
  public final LinearLayout avaColors;

  @NonNull
  public final RecyclerView avaGrid;

  @NonNull
  public final ImageView avaPhoto;

  @NonNull
  public final Button avaPhotoBtn;

  @NonNull
  public final TextView avaText;

  @NonNull
  public final TextView back;

  @NonNull
  public final EditText bio;

  @NonNull
  public final TextView email;

  @NonNull
  public final EditText nickInput;

  @NonNull
  public final TextView nickname;

  @NonNull
  public final EditText phone;

  @NonNull
  public final Button saveBtn;

  @NonNull
  public final RadioButton themeAuto;

  @NonNull
  public final RadioButton themeDark;

  @NonNull
  public final RadioGroup themeGroup;

  @NonNull
  public final RadioButton themeLight;

  /**
   * Reached only from bind, and only once all views are found. The argument order must match the
   * call at the end of bind, because several parameters share a type and a swap would still
   * compile.
   */
  private ActivityProfileBinding(@NonNull ScrollView rootView, @NonNull Button avaClearBtn,
      @NonNull LinearLayout avaColors, @NonNull RecyclerView avaGrid, @NonNull ImageView avaPhoto,
      @NonNull Button avaPhotoBtn, @NonNull TextView avaText, @NonNull TextView back,
      @NonNull EditText bio, @NonNull TextView email, @NonNull EditText nickInput,
      @NonNull TextView nickname, @NonNull EditText phone, @NonNull Button saveBtn,
      @NonNull RadioButton themeAuto, @NonNull RadioButton themeDark,
      @NonNull RadioGroup themeGroup, @NonNull RadioButton themeLight) {
    this.rootView = rootView;
    this.avaClearBtn = avaClearBtn;
    this.avaColors = avaColors;
    this.avaGrid = avaGrid;
    this.avaPhoto = avaPhoto;
    this.avaPhotoBtn = avaPhotoBtn;
    this.avaText = avaText;
    this.back = back;
    this.bio = bio;
    this.email = email;
    this.nickInput = nickInput;
    this.nickname = nickname;
    this.phone = phone;
    this.saveBtn = saveBtn;
    this.themeAuto = themeAuto;
    this.themeDark = themeDark;
    this.themeGroup = themeGroup;
    this.themeLight = themeLight;
  }

  /**
   * Covariant override of ViewBinding.getRoot. It returns the exact view bind received, which is
   * the view to install as content.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no container supplies layout params and the root is left detached.
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // always false here and done through addView instead, so bind receives the layout root itself
    // in both cases.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches for each required child in a fixed order and stops at the first one that is absent.
   * The labeled block missingId sends every failure to one shared throw. For example, if avaGrid
   * is missing, control leaves the block with id equal to R.id.avaGrid, and avaPhoto and
   * everything after it are never searched.
   */
  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each search so that, after a break, it names the view that failed.
      id = R.id.avaClearBtn;
      // findChildViewById searches the descendants of rootView and returns null when no view
      // carries this ID. Its generic return type removes the need for a cast.
      Button avaClearBtn = ViewBindings.findChildViewById(rootView, id);
      if (avaClearBtn == null) {
        break missingId;
      }

      id = R.id.avaColors;
      LinearLayout avaColors = ViewBindings.findChildViewById(rootView, id);
      if (avaColors == null) {
        break missingId;
      }

      id = R.id.avaGrid;
      RecyclerView avaGrid = ViewBindings.findChildViewById(rootView, id);
      if (avaGrid == null) {
        break missingId;
      }

      id = R.id.avaPhoto;
      ImageView avaPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avaPhoto == null) {
        break missingId;
      }

      id = R.id.avaPhotoBtn;
      Button avaPhotoBtn = ViewBindings.findChildViewById(rootView, id);
      if (avaPhotoBtn == null) {
        break missingId;
      }

      id = R.id.avaText;
      TextView avaText = ViewBindings.findChildViewById(rootView, id);
      if (avaText == null) {
        break missingId;
      }

      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bio;
      EditText bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.nickInput;
      EditText nickInput = ViewBindings.findChildViewById(rootView, id);
      if (nickInput == null) {
        break missingId;
      }

      id = R.id.nickname;
      TextView nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.phone;
      EditText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      Button saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.themeAuto;
      RadioButton themeAuto = ViewBindings.findChildViewById(rootView, id);
      if (themeAuto == null) {
        break missingId;
      }

      id = R.id.themeDark;
      RadioButton themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.themeGroup;
      RadioGroup themeGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeGroup == null) {
        break missingId;
      }

      id = R.id.themeLight;
      RadioButton themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      // Runs only when all seventeen lookups succeed. The cast assumes the root is a ScrollView;
      // any other root type throws ClassCastException here.
      return new ActivityProfileBinding((ScrollView) rootView, avaClearBtn, avaColors, avaGrid,
          avaPhoto, avaPhotoBtn, avaText, back, bio, email, nickInput, nickname, phone, saveBtn,
          themeAuto, themeDark, themeGroup, themeLight);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException with the resource name, for example "Missing
    // required view with ID: ru.dranora.app:id/saveBtn".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
