/*
 * Binds the new-group layout under a LinearLayout root: a back label, a create button, a list, a
 * search field, a selected-count label and a title field. inflate() inflates detached and may then
 * add the root to a parent, then calls bind(). bind() looks up each id in field order and throws a
 * NullPointerException naming the first one it cannot find. The private constructor is reached
 * only after all six views were found.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

/** ViewBinding для activity_new_group.xml. */
public final class ActivityNewGroupBinding implements ViewBinding {

    /**
     * Returned by getRoot(); it is the view passed to bind, cast to LinearLayout.
     */
    private final LinearLayout rootView;

    @NonNull public final TextView back;
    @NonNull public final Button createBtn;
    /**
     * The list's adapter and layout manager are not set here; the caller provides them.
     */
    @NonNull public final RecyclerView list;
    /**
     * search and title are both EditText fields, so a layout change that swaps one for another
     * view class fails in bind().
     */
    @NonNull public final EditText search;
    /**
     * selectedCount is a plain TextView; the binding never writes its text.
     */
    @NonNull public final TextView selectedCount;
    @NonNull public final EditText title;

    private ActivityNewGroupBinding(@NonNull LinearLayout rootView, @NonNull TextView back, @NonNull Button createBtn, @NonNull RecyclerView list, @NonNull EditText search, @NonNull TextView selectedCount, @NonNull EditText title) {
        this.rootView = rootView;
        this.back = back;
        this.createBtn = createBtn;
        this.list = list;
        this.search = search;
        this.selectedCount = selectedCount;
        this.title = title;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityNewGroupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNewGroupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated detached, so the return value is the new root. attachToParent true
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_new_group, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityNewGroupBinding bind(@NonNull View rootView) {
        int id;
        // Lookups follow field order, so back is reported first when several views are missing.
        TextView back = ViewBindings.findChildViewById(rootView, id = R.id.back);
        if (back == null) return fail(rootView, id);
        Button createBtn = ViewBindings.findChildViewById(rootView, id = R.id.createBtn);
        if (createBtn == null) return fail(rootView, id);
        RecyclerView list = ViewBindings.findChildViewById(rootView, id = R.id.list);
        if (list == null) return fail(rootView, id);
        EditText search = ViewBindings.findChildViewById(rootView, id = R.id.search);
        if (search == null) return fail(rootView, id);
        TextView selectedCount = ViewBindings.findChildViewById(rootView, id = R.id.selectedCount);
        if (selectedCount == null) return fail(rootView, id);
        EditText title = ViewBindings.findChildViewById(rootView, id = R.id.title);
        if (title == null) return fail(rootView, id);
        // Casts the root to LinearLayout; a different root type throws ClassCastException here.
        return new ActivityNewGroupBinding((LinearLayout) rootView, back, createBtn, list, search, selectedCount, title);
    }

    /**
     * Always throws. getResourceName gives the package:type/name of the missing id for the
     * message.
     */
    private static ActivityNewGroupBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
