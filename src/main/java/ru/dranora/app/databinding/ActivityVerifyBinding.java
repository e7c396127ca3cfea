/*
 * Binds the four views of the verification screen layout into final fields: code, resend, subtitle
 * and verifyBtn, all under a ScrollView root. Either inflate overload loads
 * R.layout.activity_verify and passes the root to bind. bind returns a binding only when all four
 * views are found; otherwise it throws NullPointerException naming the first ID it could not find.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

public final class ActivityVerifyBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText code;

  @NonNull
  public final TextView resend;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final Button verifyBtn;

  /**
   * Only bind calls this, after each argument has passed its null check.
   */
  private ActivityVerifyBinding(@NonNull ScrollView rootView, @NonNull EditText code,
      @NonNull TextView resend, @NonNull TextView subtitle, @NonNull Button verifyBtn) {
    this.rootView = rootView;
    this.code = code;
    this.resend = resend;
    this.subtitle = subtitle;
    this.verifyBtn = verifyBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so the parent only supplies layout params. The optional
    // attach happens afterward through addView.
    View root = inflater.inflate(R.layout.activity_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVerifyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order code, resend, subtitle, verifyBtn decides which ID is reported. If both
    // resend and verifyBtn are absent, the block is left at resend, and only resend's name appears
    // in the message.
    missingId: {
      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.resend;
      TextView resend = ViewBindings.findChildViewById(rootView, id);
      if (resend == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.verifyBtn;
      Button verifyBtn = ViewBindings.findChildViewById(rootView, id);
      if (verifyBtn == null) {
        break missingId;
      }

      // Casting assumes the layout root is a ScrollView; any other root throws ClassCastException.
      return new ActivityVerifyBinding((ScrollView) rootView, code, resend, subtitle, verifyBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
