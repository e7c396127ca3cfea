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

/** ViewBinding для activity_nickname.xml. */
public final class ActivityNicknameBinding implements ViewBinding {

    private final ScrollView rootView;

    @NonNull public final Button continueBtn;
    @NonNull public final EditText nickInput;

    private ActivityNicknameBinding(@NonNull ScrollView rootView, @NonNull Button continueBtn, @NonNull EditText nickInput) {
        this.rootView = rootView;
        this.continueBtn = continueBtn;
        this.nickInput = nickInput;
    }

    @NonNull @Override public ScrollView getRoot() { return rootView; }

    @NonNull
    public static ActivityNicknameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNicknameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_nickname, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityNicknameBinding bind(@NonNull View rootView) {
        int id;
        Button continueBtn = ViewBindings.findChildViewById(rootView, id = R.id.continueBtn);
        if (continueBtn == null) return fail(rootView, id);
        EditText nickInput = ViewBindings.findChildViewById(rootView, id = R.id.nickInput);
        if (nickInput == null) return fail(rootView, id);
        return new ActivityNicknameBinding((ScrollView) rootView, continueBtn, nickInput);
    }

    private static ActivityNicknameBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
