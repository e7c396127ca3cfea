/*
 * Binds the media viewer layout under a FrameLayout root: a close and a save label, a
 * ZoomableImageView, a VideoView and a ProgressBar. inflate() inflates detached and may then add
 * the root to a parent. bind() looks up each id and throws a NullPointerException naming the first
 * missing one. Both the image and the video view are always bound, so the layout must contain
 * both, whichever one the caller shows.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.ZoomableImageView;
import ru.dranora.app.R;

/** ViewBinding для activity_media_viewer.xml. */
public final class ActivityMediaViewerBinding implements ViewBinding {

    /**
     * Returned by getRoot(); the cast to FrameLayout happens once in bind().
     */
    private final FrameLayout rootView;

    @NonNull public final TextView close;
    /**
     * The app's own ZoomableImageView type. The layout's image id must be that class, or the
     * generic lookup in bind() fails on the cast.
     */
    @NonNull public final ZoomableImageView image;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextView save;
    /**
     * Bound without any setup; the video source and playback are left to the caller.
     */
    @NonNull public final VideoView video;

    private ActivityMediaViewerBinding(@NonNull FrameLayout rootView, @NonNull TextView close, @NonNull ZoomableImageView image, @NonNull ProgressBar progress, @NonNull TextView save, @NonNull VideoView video) {
        this.rootView = rootView;
        this.close = close;
        this.image = image;
        this.progress = progress;
        this.save = save;
        this.video = video;
    }

    @NonNull @Override public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMediaViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMediaViewerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated detached; attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_media_viewer, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMediaViewerBinding bind(@NonNull View rootView) {
        int id;
        TextView close = ViewBindings.findChildViewById(rootView, id = R.id.close);
        if (close == null) return fail(rootView, id);
        // findChildViewById infers the type from the variable, so a plain ImageView under this id
        // throws ClassCastException rather than returning null.
        ZoomableImageView image = ViewBindings.findChildViewById(rootView, id = R.id.image);
        if (image == null) return fail(rootView, id);
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id = R.id.progress);
        if (progress == null) return fail(rootView, id);
        TextView save = ViewBindings.findChildViewById(rootView, id = R.id.save);
        if (save == null) return fail(rootView, id);
        VideoView video = ViewBindings.findChildViewById(rootView, id = R.id.video);
        if (video == null) return fail(rootView, id);
        // Every view was found by now; the root cast assumes the layout's root is a FrameLayout.
        return new ActivityMediaViewerBinding((FrameLayout) rootView, close, image, progress, save, video);
    }

    /**
     * Always throws. The return type exists only so bind() can write return fail(...).
     */
    private static ActivityMediaViewerBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
