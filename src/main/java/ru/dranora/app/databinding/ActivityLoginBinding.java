/*
 * Binds the login layout's email field and login button under a ScrollView root. inflate()
 * inflates detached and may then add the root to a parent. bind() looks up both views and throws a
 * NullPointerException naming the first missing id.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

/** ViewBinding для activity_login.xml. */
public final class ActivityLoginBinding implements ViewBinding {

    private final ScrollView rootView;

    @NonNull public final EditText email;
    @NonNull public final Button loginBtn;

    /**
     * Reached only through bind(), after both views were found.
     */
    private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull EditText email, @NonNull Button loginBtn) {
        this.rootView = rootView;
        this.email = email;
        this.loginBtn = loginBtn;
    }

    @NonNull @Override public ScrollView getRoot() { return rootView; }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is always inflated detached. attachToParent true requires a non-null parent for
        // addView.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        // email is checked before loginBtn, so when both are missing the error names email.
        EditText email = ViewBindings.findChildViewById(rootView, id = R.id.email);
        if (email == null) return fail(rootView, id);
        Button loginBtn = ViewBindings.findChildViewById(rootView, id = R.id.loginBtn);
        if (loginBtn == null) return fail(rootView, id);
        // Casts the root to ScrollView; a layout with another root type throws ClassCastException
        // here.
        return new ActivityLoginBinding((ScrollView) rootView, email, loginBtn);
    }

    /**
     * Always throws. The declared return type only lets bind() write return fail(...).
     */
    private static ActivityLoginBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
