/*
 * Adapts a contacts cursor for an autocomplete dropdown: newView inflates a row and keeps its two
 * text views in a ViewHolder tag, and bindView fills them with the display name and number.
 * convertToString supplies the number as the text put into the field when a row is picked.
 * Filtering calls runQueryOnBackgroundThread, which asks ContactUtils for a new cursor for each
 * constraint.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;

/**
 * Custom implementation of CursorAdapter to work with the ChipsMultiAutoCompleteTextView
 */
public class ContactsCursorAdapter extends CursorAdapter implements Filterable {

    private Context context;

    public ContactsCursorAdapter(Context context, Cursor c) {
        // autoRequery is off, so the adapter does not requery on content changes; new rows arrive
        // through filtering.
        super(context, c, false);
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views reaching bindView come from newView, which always sets this tag.
        ViewHolder vh = (ViewHolder) view.getTag();
        String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        String attribute = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        // Null columns become empty text so a recycled row does not keep showing the previous
        // contact.
        vh.name.setText(name != null ? name : "");
        vh.attribute.setText(attribute != null ? attribute : "");
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.chipsmultiautocompleteviewdropdownlistitems, parent, false);

        ViewHolder vh = new ViewHolder();
        vh.name = view.findViewById(R.id.name);
        vh.attribute = view.findViewById(R.id.attribute);
        view.setTag(vh);

        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // A null constraint is passed on as null rather than as an empty string.
        String text = (constraint != null) ? constraint.toString() : null;
        return ContactUtils.queryEmails(this.context, text);
    }

    static public class ViewHolder {
        public TextView name;
        public TextView attribute;
    }
}
