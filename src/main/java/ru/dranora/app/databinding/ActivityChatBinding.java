/*
 * Holds typed references to the views the chat layout must contain and builds all of them in one
 * pass. inflate() always inflates detached and, when asked, adds the root to the parent
 * afterwards. bind() then looks up each id under the root and throws a NullPointerException naming
 * the first id it cannot find. The root is cast to LinearLayout, so a layout with a different root
 * type fails with a ClassCastException. Every field is final and set once by the private
 * constructor, so a binding exists only when all views were found.
 */
package ru.dranora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dranora.app.R;

/** ViewBinding для activity_chat.xml. */
public final class ActivityChatBinding implements ViewBinding {

    /**
     * Returned by getRoot(). This is the view passed to bind, not one of the looked-up children.
     */
    private final LinearLayout rootView;

    @NonNull public final TextView attach;
    @NonNull public final TextView back;
    @NonNull public final TextView callAudio;
    @NonNull public final TextView callVideo;
    /**
     * composerBar, recBar, replyBar, searchBar and uploadBar are the five LinearLayout containers
     * bound here. Showing or hiding them is left to the caller.
     */
    @NonNull public final LinearLayout composerBar;
    @NonNull public final TextView groupMenu;
    /**
     * input and searchInput are the layout's only EditText fields.
     */
    @NonNull public final EditText input;
    /**
     * list and sectionBar are the two RecyclerViews. The binding sets neither an adapter nor a
     * layout manager on them.
     */
    @NonNull public final RecyclerView list;
    @NonNull public final TextView mic;
    @NonNull public final TextView peerName;
    @NonNull public final TextView peerStatus;
    /**
     * The ProgressBar is bound like any other view and starts in whatever state the layout gives
     * it.
     */
    @NonNull public final ProgressBar progress;
    @NonNull public final LinearLayout recBar;
    @NonNull public final TextView recCancel;
    @NonNull public final TextView recSend;
    @NonNull public final TextView recTime;
    @NonNull public final LinearLayout replyBar;
    @NonNull public final TextView replyBarText;
    @NonNull public final TextView replyCancel;
    @NonNull public final LinearLayout searchBar;
    @NonNull public final TextView searchBtn;
    @NonNull public final TextView searchClose;
    @NonNull public final EditText searchInput;
    @NonNull public final RecyclerView sectionBar;
    @NonNull public final TextView send;
    @NonNull public final LinearLayout uploadBar;
    @NonNull public final TextView uploadText;

    /**
     * Private, so instances come only from bind(), which has already checked that each argument is
     * non-null. Parameters follow the field order, which is alphabetical by id.
     */
    private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull TextView attach, @NonNull TextView back, @NonNull TextView callAudio, @NonNull TextView callVideo, @NonNull LinearLayout composerBar, @NonNull TextView groupMenu, @NonNull EditText input, @NonNull RecyclerView list, @NonNull TextView mic, @NonNull TextView peerName, @NonNull TextView peerStatus, @NonNull ProgressBar progress, @NonNull LinearLayout recBar, @NonNull TextView recCancel, @NonNull TextView recSend, @NonNull TextView recTime, @NonNull LinearLayout replyBar, @NonNull TextView replyBarText, @NonNull TextView replyCancel, @NonNull LinearLayout searchBar, @NonNull TextView searchBtn, @NonNull TextView searchClose, @NonNull EditText searchInput, @NonNull RecyclerView sectionBar, @NonNull TextView send, @NonNull LinearLayout uploadBar, @NonNull TextView uploadText) {
        this.rootView = rootView;
        this.attach = attach;
        this.back = back;
        this.callAudio = callAudio;
        this.callVideo = callVideo;
        this.composerBar = composerBar;
        this.groupMenu = groupMenu;
        this.input = input;
        this.list = list;
        this.mic = mic;
        this.peerName = peerName;
        this.peerStatus = peerStatus;
        this.progress = progress;
        this.recBar = recBar;
        this.recCancel = recCancel;
        this.recSend = recSend;
        this.recTime = recTime;
        this.replyBar = replyBar;
        this.replyBarText = replyBarText;
        this.replyCancel = replyCancel;
        this.searchBar = searchBar;
        this.searchBtn = searchBtn;
        this.searchClose = searchClose;
        this.searchInput = searchInput;
        this.sectionBar = sectionBar;
        this.send = send;
        this.uploadBar = uploadBar;
        this.uploadText = uploadText;
    }

    /**
     * Narrows the return type to LinearLayout, so callers get the concrete root without casting.
     */
    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, layout params declared on the root tag are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, so the call returns the new root
        // rather than the parent; addView then attaches it. attachToParent true requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_chat, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityChatBinding bind(@NonNull View rootView) {
        // Each lookup assigns the id inline, so fail() receives the exact id that was missing.
        int id;
        // findChildViewById searches the root's descendants. Lookups run in field order, so only
        // the first missing id is reported. A found view of the wrong class fails on the generic
        // cast instead.
        TextView attach = ViewBindings.findChildViewById(rootView, id = R.id.attach);
        if (attach == null) return fail(rootView, id);
        TextView back = ViewBindings.findChildViewById(rootView, id = R.id.back);
        if (back == null) return fail(rootView, id);
        TextView callAudio = ViewBindings.findChildViewById(rootView, id = R.id.callAudio);
        if (callAudio == null) return fail(rootView, id);
        TextView callVideo = ViewBindings.findChildViewById(rootView, id = R.id.callVideo);
        if (callVideo == null) return fail(rootView, id);
        LinearLayout composerBar = ViewBindings.findChildViewById(rootView, id = R.id.composerBar);
        if (composerBar == null) return fail(rootView, id);
        TextView groupMenu = ViewBindings.findChildViewById(rootView, id = R.id.groupMenu);
        if (groupMenu == null) return fail(rootView, id);
        EditText input = ViewBindings.findChildViewById(rootView, id = R.id.input);
        if (input == null) return fail(rootView, id);
        RecyclerView list = ViewBindings.findChildViewById(rootView, id = R.id.list);
        if (list == null) return fail(rootView, id);
        TextView mic = ViewBindings.findChildViewById(rootView, id = R.id.mic);
        if (mic == null) return fail(rootView, id);
        TextView peerName = ViewBindings.findChildViewById(rootView, id = R.id.peerName);
        if (peerName == null) return fail(rootView, id);
        TextView peerStatus = ViewBindings.findChildViewById(rootView, id = R.id.peerStatus);
        if (peerStatus == null) return fail(rootView, id);
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id = R.id.progress);
        if (progress == null) return fail(rootView, id);
        LinearLayout recBar = ViewBindings.findChildViewById(rootView, id = R.id.recBar);
        if (recBar == null) return fail(rootView, id);
        TextView recCancel = ViewBindings.findChildViewById(rootView, id = R.id.recCancel);
        if (recCancel == null) return fail(rootView, id);
        TextView recSend = ViewBindings.findChildViewById(rootView, id = R.id.recSend);
        if (recSend == null) return fail(rootView, id);
        TextView recTime = ViewBindings.findChildViewById(rootView, id = R.id.recTime);
        if (recTime == null) return fail(rootView, id);
        LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id = R.id.replyBar);
        if (replyBar == null) return fail(rootView, id);
        TextView replyBarText = ViewBindings.findChildViewById(rootView, id = R.id.replyBarText);
        if (replyBarText == null) return fail(rootView, id);
        TextView replyCancel = ViewBindings.findChildViewById(rootView, id = R.id.replyCancel);
        if (replyCancel == null) return fail(rootView, id);
        LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id = R.id.searchBar);
        if (searchBar == null) return fail(rootView, id);
        TextView searchBtn = ViewBindings.findChildViewById(rootView, id = R.id.searchBtn);
        if (searchBtn == null) return fail(rootView, id);
        TextView searchClose = ViewBindings.findChildViewById(rootView, id = R.id.searchClose);
        if (searchClose == null) return fail(rootView, id);
        EditText searchInput = ViewBindings.findChildViewById(rootView, id = R.id.searchInput);
        if (searchInput == null) return fail(rootView, id);
        RecyclerView sectionBar = ViewBindings.findChildViewById(rootView, id = R.id.sectionBar);
        if (sectionBar == null) return fail(rootView, id);
        TextView send = ViewBindings.findChildViewById(rootView, id = R.id.send);
        if (send == null) return fail(rootView, id);
        LinearLayout uploadBar = ViewBindings.findChildViewById(rootView, id = R.id.uploadBar);
        if (uploadBar == null) return fail(rootView, id);
        TextView uploadText = ViewBindings.findChildViewById(rootView, id = R.id.uploadText);
        if (uploadText == null) return fail(rootView, id);
        // By this point every child was found; the cast still assumes the layout's root is a
        // LinearLayout.
        return new ActivityChatBinding((LinearLayout) rootView, attach, back, callAudio, callVideo, composerBar, groupMenu, input, list, mic, peerName, peerStatus, progress, recBar, recCancel, recSend, recTime, replyBar, replyBarText, replyCancel, searchBar, searchBtn, searchClose, searchInput, sectionBar, send, uploadBar, uploadText);
    }

    /**
     * Declared to return the binding type so callers can write return fail(...), but it always
     * throws. getResourceName turns the int id into a package:type/name string for the message.
     */
    private static ActivityChatBinding fail(@NonNull View v, int id) {
        String name = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
