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

/** ViewBinding для activity_register.xml. */
public final class ActivityRegisterBinding implements ViewBinding {

    private final ScrollView rootView;

    @NonNull public final EditText email;
    @NonNull public final EditText nickname;
    @NonNull public final EditText password;
    @NonNull public final EditText phone;
    @NonNull public final Button registerBtn;
    @NonNull public final TextView toLogin;

    private ActivityRegisterBinding(@NonNull ScrollView rootView, @NonNull EditText email, @NonNull EditText nickname, @NonNull EditText password, @NonNull EditText phone, @NonNull Button registerBtn, @NonNull TextView toLogin) {
        this.rootView = rootView;
        this.email = email;
        this.nickname = nickname;
        this.password = password;
        this.phone = phone;
        this.registerBtn = registerBtn;
        this.toLogin = toLogin;
    }

    @NonNull @Override public ScrollView getRoot() { return rootView; }

    @NonNull
    public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_register, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityRegisterBinding bind(@NonNull View rootView) {
        int id;
        EditText email = ViewBindings.findChildViewById(rootView, id = R.id.email);
        if (email == null) return fail(rootView, id);
        EditText nickname = ViewBindings.findChildViewById(rootView, id = R.id.nickname);
        if (nickname == null) return fail(rootView, id);
        EditText password = ViewBindings.findChildViewById(rootView, id = R.id.password);
        if (password == null) return fail(rootView, id);
        EditText phone = ViewBindings.findChildViewById(rootView, id = R.id.phone);
        if (phone == null) return fail(rootView, id);
        Button registerBtn = ViewBindings.findChildViewById(rootView, id = R.id.registerBtn);
        if (registerBtn == null) return fail(rootView, id);
        TextView toLogin = ViewBindings.findChildViewById(rootView, id = R.id.toLogin);
        if (toLogin == null) return fail(rootView, id);
        return new ActivityRegisterBinding((ScrollView) rootView, email, nickname, password, phone, registerBtn, toLogin);
    }

    private static ActivityRegisterBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
