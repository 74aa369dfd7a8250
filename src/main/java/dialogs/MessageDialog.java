/*
 * Builds the dialog as plain views before any window exists. The root stacks a title row, a
 * content area that takes the spare height and a button row; the title and button rows stay hidden
 * until something is put in them. Listeners, cancelable and wide are kept in fields and handed to
 * the Dialog only when show() first makes it, and later shows reuse that window. Subclasses set
 * keepOpen or cancelable in their constructors, so those values are in place before the first show
 * reads them.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's dialog: a title row (with optional title, refresh and settings buttons), a content
 * area (message, list or inflated layout) and a row of up to three buttons, coloured by theme.
 * Its window is made when it is first shown, so a worker thread may build it.
 */
public class MessageDialog {

    /** The theme that new dialogs take: an index into themes and colors. */
    public static int theme = 0;
    /** Background colour of each theme; themes 2 and 4 are light. */
    public static final int[] themes = { 0xff000000, 0xff303030, 0xffeeeeee, 0xff202040, 0xffdddddd };
    /** Text colour of each theme. */
    public static int[] colors = { 0xffdddddd, 0xffcccccc, 0xff333333, 0xffcccccc, 0xff555555 };

    final Context context;
    /**
     * Taken from the theme at construction, so changing theme later only affects dialogs made
     * afterwards.
     */
    final int textColor;
    final LinearLayout root;
    final LinearLayout titleRow;
    final TextView titleView;
    final LinearLayout content;
    final LinearLayout buttons;
    /**
     * Set only when setView receives a ListView, and it keeps that list even after a later setView
     * puts another kind of view in its place.
     */
    ListView listView;
    View contentView;
    // set: a button with a listener leaves closing to the listener
    boolean keepOpen, cancelable = true, wide;
    /**
     * These listeners are held here because the window they belong to does not exist until the
     * first show().
     */
    DialogInterface.OnDismissListener closeListener;
    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnShowListener showListener;
    /**
     * Null until the first show(); dismiss() and isShowing() check for that.
     */
    Dialog window;

    public MessageDialog(Context context) {
        this(context, null);
    }

    public MessageDialog(Context context, String title) {
        this.context = context;
        // An out-of-range theme falls back to 0, so the lookups into colors and themes stay within
        // both arrays.
        int t = theme >= 0 && theme < themes.length ? theme : 0;
        textColor = colors[t];
        int pad = dp(8);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(themes[t]);
        root.setPadding(pad, pad, pad, pad);

        titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(20F);
        titleView.setTextColor(textColor);
        titleView.setPadding(pad, pad, pad, pad);
        // Width 0 with weight 1 lets the title take whatever room the title buttons added after it
        // leave free.
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        titleRow.setVisibility(View.GONE);
        root.addView(titleRow);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the content fill the height between the title row and the
        // button row.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));

        buttons = new LinearLayout(context);
        buttons.setVisibility(View.GONE);
        root.addView(buttons);

        if (title != null) setTitle(title);
    }

    final int dp(int n) {
        // Rounds to the nearest pixel. For example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (n * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
        titleRow.setVisibility(View.VISIBLE);
    }

    public final void setMessage(String message) {
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextSize(17F);
        view.setTextColor(textColor);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        setView(view);
    }

    /** Replaces the content area with the given view. */
    public final void setView(View view) {
        // Only one content view is kept, so each call drops whatever message, list or layout was
        // there before.
        content.removeAllViews();
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = view;
        if (view instanceof ListView) listView = (ListView) view;
    }

    public final void setContent(View view) {
        setView(view);
    }

    public final View inflateContent(int layoutId) {
        // Inflating against content with attachToRoot false resolves the layout's root parameters.
        // setView then adds the view with its own match-parent width and wrap-content height.
        View view = LayoutInflater.from(context).inflate(layoutId, content, false);
        setView(view);
        return view;
    }

    public final CheckBox findCheckBox(int id) {
        // Searches only the current content view, so some content has to be set first.
        return (CheckBox) contentView.findViewById(id);
    }

    public final EditText createEditText() {
        EditText edit = new EditText(context);
        edit.setTextColor(textColor);
        edit.setHintTextColor(textColor);
        edit.setSingleLine(true);
        return edit;
    }

    public final ListView createListView() {
        ListView list = new ListView(context);
        list.setDivider(null);
        return list;
    }

    public final ListView getListView() {
        return listView;
    }

    /** Shows the adapter's rows; a tap hands the row's position to the listener and closes. */
    public final void setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        ListView list = createListView();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener receives the row's position as its which argument. The dialog then
                // closes whether or not keepOpen is set.
                if (listener != null) listener.onClick(window, position);
                dismiss();
            }
        });
        setView(list);
    }

    public final Button setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        return addButton(text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public final Button setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        return addButton(text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    public final Button setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        return addButton(text, listener, DialogInterface.BUTTON_NEUTRAL);
    }

    final Button addButton(String text, final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // which is the DialogInterface BUTTON_ constant given by the setter that created
                // this button.
                if (listener != null) listener.onClick(window, which);
                // A button without a listener always closes the dialog. With a listener, it closes
                // only when keepOpen is false.
                if (listener == null || !keepOpen) dismiss();
            }
        });
        // Equal weights share the row evenly among the buttons, in the order they were added.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        buttons.setVisibility(View.VISIBLE);
        return button;
    }

    /** An image button at the end of the title row. */
    public final ImageButton setTitleButton(int drawableId, View.OnClickListener listener) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(drawableId);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        // Title buttons follow the title view, in the order they are added.
        titleRow.addView(button);
        titleRow.setVisibility(View.VISIBLE);
        return button;
    }

    final Button addTitleTextButton(String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        titleRow.addView(button);
        titleRow.setVisibility(View.VISIBLE);
        return button;
    }

    public final Button setRefreshListener(View.OnClickListener listener) {
        return addTitleTextButton("Refresh", listener);
    }

    public final Button setSettingsListener(View.OnClickListener listener) {
        return addTitleTextButton("Settings", listener);
    }

    /** Runs when the dialog closes, however it closes. */
    public final void setOnCloseListener(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    public final void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        closeListener = listener;
        // Unlike the cancel and show listeners, this one also reaches a window that already
        // exists.
        if (window != null) window.setOnDismissListener(listener);
    }

    public final void setCancelAction(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // Reaches the window only at the first show(), since the window is made there.
        cancelListener = listener;
    }

    public final void setOnShowListener(DialogInterface.OnShowListener listener) {
        showListener = listener;
    }

    /** Makes the dialog as wide as the screen. */
    public final void setWide() {
        // Read only when show() first makes the window, so it has to be set before that.
        wide = true;
    }

    public final void show() {
        if (window == null) {
            // The Dialog is made once; every later show() reuses it together with the content
            // already built.
            window = new Dialog(context);
            window.requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setContentView(root);
            // WaitDialog clears cancelable, so the back key cannot close it.
            window.setCancelable(cancelable);
            window.setOnDismissListener(closeListener);
            window.setOnCancelListener(cancelListener);
            window.setOnShowListener(showListener);
            // Widening is applied after setContentView, on the window the Dialog has just made.
            if (wide) window.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        window.show();
    }

    public final void display() {
        show();
    }

    public final boolean isShowing() {
        return window != null && window.isShowing();
    }

    public final void dismiss() {
        // Does nothing before the first show(), because there is no window yet.
        if (window != null) window.dismiss();
    }

    public final void close() {
        dismiss();
    }
}
