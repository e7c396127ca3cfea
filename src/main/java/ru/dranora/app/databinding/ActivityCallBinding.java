/*
 * Inflates or wraps the call-screen layout and resolves its nine child views by ID into final
 * fields, so callers get typed buttons, text views and WebRTC renderers instead of searching the
 * hierarchy. Both inflate overloads end in bind, which looks up the children in a fixed order and
 * stops at the first missing one by throwing through fail. The constructor is private and is
 * called only from bind, after every lookup has succeeded.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.webrtc.SurfaceViewRenderer;

import ru.dranora.app.R;

/** ViewBinding для activity_call.xml. */
public final class ActivityCallBinding implements ViewBinding {

    /**
     * The layout's top view; bind casts whatever root it is given to FrameLayout, so a root of
     * another type fails with ClassCastException.
     */
    private final FrameLayout rootView;

    @NonNull public final Button acceptBtn;
    @NonNull public final Button camBtn;
    @NonNull public final Button hangupBtn;
    @NonNull public final SurfaceViewRenderer localView;
    @NonNull public final Button micBtn;
    @NonNull public final SurfaceViewRenderer remoteView;
    @NonNull public final TextView state;
    @NonNull public final Button switchCamBtn;
    @NonNull public final TextView who;

    private ActivityCallBinding(@NonNull FrameLayout rootView,
                                @NonNull Button acceptBtn, @NonNull Button camBtn, @NonNull Button hangupBtn,
                                @NonNull SurfaceViewRenderer localView, @NonNull Button micBtn,
                                @NonNull SurfaceViewRenderer remoteView, @NonNull TextView state,
                                @NonNull Button switchCamBtn, @NonNull TextView who) {
        this.rootView = rootView;
        this.acceptBtn = acceptBtn;
        this.camBtn = camBtn;
        this.hangupBtn = hangupBtn;
        this.localView = localView;
        this.micBtn = micBtn;
        this.remoteView = remoteView;
        this.state = state;
        this.switchCamBtn = switchCamBtn;
        this.who = who;
    }

    @NonNull @Override public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root's layout params are not resolved against any container and
        // nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false and attaches by hand below, so the returned view is the inflated root
        // itself rather than the parent, which is what bind needs.
        View root = inflater.inflate(R.layout.activity_call, parent, false);
        // With attachToParent true, parent must be non-null or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityCallBinding bind(@NonNull View rootView) {
        // id is reassigned at each lookup so that fail receives the ID that just failed; for
        // example, if acceptBtn is found but camBtn is not, the error names camBtn.
        int id;
        Button acceptBtn = ViewBindings.findChildViewById(rootView, id = R.id.acceptBtn);
        if (acceptBtn == null) return fail(rootView, id);
        Button camBtn = ViewBindings.findChildViewById(rootView, id = R.id.camBtn);
        if (camBtn == null) return fail(rootView, id);
        Button hangupBtn = ViewBindings.findChildViewById(rootView, id = R.id.hangupBtn);
        if (hangupBtn == null) return fail(rootView, id);
        SurfaceViewRenderer localView = ViewBindings.findChildViewById(rootView, id = R.id.localView);
        if (localView == null) return fail(rootView, id);
        Button micBtn = ViewBindings.findChildViewById(rootView, id = R.id.micBtn);
        if (micBtn == null) return fail(rootView, id);
        SurfaceViewRenderer remoteView = ViewBindings.findChildViewById(rootView, id = R.id.remoteView);
        if (remoteView == null) return fail(rootView, id);
        TextView state = ViewBindings.findChildViewById(rootView, id = R.id.state);
        if (state == null) return fail(rootView, id);
        Button switchCamBtn = ViewBindings.findChildViewById(rootView, id = R.id.switchCamBtn);
        if (switchCamBtn == null) return fail(rootView, id);
        TextView who = ViewBindings.findChildViewById(rootView, id = R.id.who);
        if (who == null) return fail(rootView, id);
        // Reached only when all nine lookups returned non-null, so every field marked @NonNull
        // really holds a view.
        return new ActivityCallBinding((FrameLayout) rootView, acceptBtn, camBtn, hangupBtn, localView, micBtn,
                remoteView, state, switchCamBtn, who);
    }

    private static ActivityCallBinding fail(@NonNull View v, int id) {
        // getResourceName turns the int ID into its full resource name for the message, and it
        // throws Resources.NotFoundException if the ID is unknown.
        String name = v.getResources().getResourceName(id);
        // Because fail never returns normally, bind never hands back null.
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
