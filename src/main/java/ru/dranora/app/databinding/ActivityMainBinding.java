/*
 * Binds the views of the main layout: the list, menu button, offline bar, search field and update
 * banner, under a LinearLayout root. inflate() inflates detached, optionally adds the root to the
 * parent, then calls bind(). bind() looks up each id in field order and throws a
 * NullPointerException naming the first missing one, so a binding is never returned with absent
 * views.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

/** ViewBinding для activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Returned by getRoot(); it is the view bind() received, cast to LinearLayout.
     */
    private final LinearLayout rootView;

    /**
     * Only the list is bound here; its adapter and layout manager are left to the caller.
     */
    @NonNull public final RecyclerView list;
    @NonNull public final TextView menuBtn;
    /**
     * offlineBar and updateBanner are plain TextViews whose visibility the binding does not touch.
     */
    @NonNull public final TextView offlineBar;
    @NonNull public final EditText search;
    @NonNull public final TextView updateBanner;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView list, @NonNull TextView menuBtn, @NonNull TextView offlineBar, @NonNull EditText search, @NonNull TextView updateBanner) {
        this.rootView = rootView;
        this.list = list;
        this.menuBtn = menuBtn;
        this.offlineBar = offlineBar;
        this.search = search;
        this.updateBanner = updateBanner;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false, so the return value is the new root and not the
        // parent. attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in field order, so when several views are missing only list, the first of
        // them, is reported.
        RecyclerView list = ViewBindings.findChildViewById(rootView, id = R.id.list);
        if (list == null) return fail(rootView, id);
        TextView menuBtn = ViewBindings.findChildViewById(rootView, id = R.id.menuBtn);
        if (menuBtn == null) return fail(rootView, id);
        TextView offlineBar = ViewBindings.findChildViewById(rootView, id = R.id.offlineBar);
        if (offlineBar == null) return fail(rootView, id);
        EditText search = ViewBindings.findChildViewById(rootView, id = R.id.search);
        if (search == null) return fail(rootView, id);
        TextView updateBanner = ViewBindings.findChildViewById(rootView, id = R.id.updateBanner);
        if (updateBanner == null) return fail(rootView, id);
        // Casts the root to LinearLayout; another root type throws ClassCastException here.
        return new ActivityMainBinding((LinearLayout) rootView, list, menuBtn, offlineBar, search, updateBanner);
    }

    /**
     * Always throws, with getResourceName turning the id into a readable package:type/name form.
     */
    private static ActivityMainBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
