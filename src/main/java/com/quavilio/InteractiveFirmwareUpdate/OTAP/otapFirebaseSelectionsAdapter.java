/*
 * Turns a list of version strings into rows of the firmware_item layout. Each row shows the
 * version with a "v" prefix. When the notes map has an entry under the version plus ".html", the
 * row also shows that entry rendered as HTML. Tapping a row posts its position to a LiveData, so
 * the choice reaches callers through getSelected rather than through a listener.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quavilio.InteractiveFirmwareUpdate.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The update dialog's list: one row per firmware version, with the release notes stored under
 * "<version>.html" when there are some.
 */
public class otapFirebaseSelectionsAdapter extends BaseAdapter {
    private final ArrayList<String> versions;
    private final Context context;
    private final HashMap<String, String> notes;
    /**
     * Holds no value until the first tap; setValue must run on the main thread, where click
     * listeners run.
     */
    private final MutableLiveData<Integer> selected = new MutableLiveData<>();

    public otapFirebaseSelectionsAdapter(ArrayList<String> versions, Context context, HashMap<String, String> notes) {
        this.versions = versions;
        this.context = context;
        this.notes = notes;
    }

    /** The position of the version tapped. */
    public LiveData<Integer> getSelected() {
        return selected;
    }

    @Override
    public int getCount() {
        return versions.size();
    }

    @Override
    public Object getItem(int position) {
        return versions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row's place in the list and not the version
        // shown there.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts, visibility and listener, so each of them is set
        // again below on every call.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.firmware_item, parent, false);
        String version = versions.get(position);
        String note = notes.get(version + ".html");
        ((TextView) view.findViewById(R.id.firmware_version)).setText("v" + version);
        TextView notesView = view.findViewById(R.id.release_notes);
        notesView.setText(note == null ? "" : Html.fromHtml(note));
        // Hides the notes view when there is no entry, so a recycled row never shows an earlier
        // version's notes.
        notesView.setVisibility(note == null ? View.GONE : View.VISIBLE);
        // Captures this row's position; for example, tapping the third row sets 2.
        view.setOnClickListener(v -> selected.setValue(position));
        return view;
    }
}
