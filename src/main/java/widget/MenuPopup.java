package widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup list menu opened from an anchor view. Each row (a LinearLayout of an optional icon and
 * a TextView) carries an item id; a tap calls onItemClick with the row, its position and the id.
 */
public abstract class MenuPopup {

    /** Background and text colour of style 0 (light) and style 1 (dark). */
    static final int[] BACKGROUNDS = { 0xfff4f4f4, 0xff303030 };
    static final int[] TEXT_COLORS = { 0xff000000, 0xffdddddd };

    final Context context;
    PopupWindow popup;
    LinearLayout list;
    View anchor;
    int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    int maxHeight = 0;
    int style = 0;

    public MenuPopup(Context context) {
        this.context = context;
    }

    public abstract void onItemClick(View view, int position, int itemId);

    /** Runs when the menu closes. */
    public void onDismissed() {
    }

    public final void setup() {
        initPopup();
        initList();
    }

    public final void initPopup() {
        popup = new PopupWindow(context);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                onDismissed();
            }
        });
    }

    public final void initList() {
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        popup.setContentView(scroll);
        setStyle(style);
    }

    public final void setAnchorView(View anchor) {
        this.anchor = anchor;
    }

    public final void setWidth(int px) {
        width = px;
    }

    public final void setMenuWidth(int px) {
        setWidth(px);
    }

    /** The menu is this high at most (px) and scrolls beyond it. */
    public final void setMaxHeight(int px) {
        maxHeight = px;
    }

    public final void setStyle(int style) {
        this.style = style;
        popup.setBackgroundDrawable(new ColorDrawable(BACKGROUNDS[style]));
        for (int i = 0; i < list.getChildCount(); i++) {
            ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).setTextColor(TEXT_COLORS[style]);
        }
    }

    /** An item with an icon (0 for none). */
    public final void addItem(String text, int iconId, int itemId) {
        addRow(text, iconId, TEXT_COLORS[style], itemId);
    }

    public final void addColoredItem(String text, int color, int itemId) {
        addRow(text, 0, color, itemId);
    }

    final void addRow(String text, int iconId, int color, final int itemId) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setMinimumHeight((int) (45 * density));
        ImageView icon = new ImageView(context);
        if (iconId != 0) icon.setImageResource(iconId);
        row.addView(icon, new LinearLayout.LayoutParams((int) (28 * density), (int) (28 * density)));
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(17F);
        label.setTextColor(color);
        label.setPadding(pad, 0, 0, 0);
        row.addView(label);
        final int position = list.getChildCount();
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onItemClick(view, position, itemId);
            }
        });
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final int getItemCount() {
        return list.getChildCount();
    }

    /** Opens the menu below the anchor, moved by the offsets (px), with the window animation. */
    public final void showMenu(int yOffset, int xOffset, int animationStyle) {
        popup.setWidth(width);
        popup.setHeight(maxHeight > 0 ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(animationStyle);
        popup.showAsDropDown(anchor, xOffset, yOffset);
    }

    public final void show() {
        showMenu(0, 0, 0);
    }

    public final void hide() {
        if (popup != null) popup.dismiss();
    }
}
