package uk.co.markormesher.android_fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for android-fab's (uk.co.markormesher:android-fab, not served) floating action button
 * with a speed-dial menu. Laid over the screen, it shows a round button at the bottom end. A tap
 * on it opens or closes the menu of its adapter's items, over a content cover when that is
 * enabled; with no items it goes to the click listener. A tap on an item goes to the adapter,
 * which says whether the menu closes.
 */
public class FloatingActionButton extends RelativeLayout {
    private final View contentCover;
    private final LinearLayout menu;
    private final TextView button;
    private SpeedDialMenuAdapter adapter;
    private OnClickListener onClickListener;
    private boolean contentCoverEnabled = true;
    private boolean open;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int dp = Math.round(getResources().getDisplayMetrics().density);

        contentCover = new View(context);
        contentCover.setBackgroundColor(0xCCFFFFFF);
        contentCover.setVisibility(GONE);
        contentCover.setOnClickListener(v -> toggle());
        addView(contentCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        button = new TextView(context);
        button.setId(View.generateViewId());
        button.setText("+");
        button.setTextSize(28);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF1E88E5);
        button.setBackground(circle);
        button.setOnClickListener(v -> {
            if (adapter != null && adapter.getCount() > 0) {
                toggle();
            } else if (onClickListener != null) {
                onClickListener.onClick(this);
            }
        });
        LayoutParams buttonParams = new LayoutParams(56 * dp, 56 * dp);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_END);
        buttonParams.setMargins(16 * dp, 16 * dp, 16 * dp, 16 * dp);
        addView(button, buttonParams);

        menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.END);
        menu.setVisibility(GONE);
        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        menuParams.addRule(ABOVE, button.getId());
        menuParams.addRule(ALIGN_PARENT_END);
        menuParams.setMargins(16 * dp, 0, 16 * dp, 8 * dp);
        addView(menu, menuParams);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public void setContentCoverEnabled(boolean enabled) {
        contentCoverEnabled = enabled;
        if (!enabled) {
            contentCover.setVisibility(GONE);
        }
    }

    public void setSpeedDialMenuAdapter(SpeedDialMenuAdapter adapter) {
        this.adapter = adapter;
        menu.removeAllViews();
        int dp = Math.round(getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            SpeedDialMenuItem item = adapter.getMenuItem(getContext(), i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 4 * dp, 0, 4 * dp);
            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            label.setTextColor(Color.BLACK);
            label.setPadding(8 * dp, 0, 8 * dp, 0);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            row.addView(label);
            row.addView(icon, new LinearLayout.LayoutParams(40 * dp, 40 * dp));
            final int position = i;
            row.setOnClickListener(v -> {
                if (this.adapter.onMenuItemClick(position)) {
                    toggle();
                }
            });
            menu.addView(row);
        }
    }

    private void toggle() {
        open = !open;
        menu.setVisibility(open ? VISIBLE : GONE);
        contentCover.setVisibility(open && contentCoverEnabled ? VISIBLE : GONE);
        button.setText(open ? "×" : "+");
    }
}
