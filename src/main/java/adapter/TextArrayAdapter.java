package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dialogs.MessageDialog;

/** Spinner adapter of plain text rows; subclasses style the rows that createView makes. */
public class TextArrayAdapter extends ArrayAdapter<String> {

    public TextArrayAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /** A row of a dialog's list, in the dialog's text colour. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(MessageDialog.colors[MessageDialog.theme]);
        return view;
    }

    /** The closed spinner's row (a TextView). */
    public final View createView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /** A row of the open list (a TextView). */
    public final View createDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }
}
