/*
 * Shows a Material snackbar pinned near the top of the screen with right-to-left layout, a
 * caller-chosen background drawable and black wrapping text. It lasts four seconds. Each call
 * builds and shows a new snackbar.
 */
package ui.feedback;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

import ir.co.quaberex.dastine.FontRes;

public abstract class SnackbarUtils {

    public static void showSnackbar(Context mContext, String message, final View root, int bg_color_code) {
        // The snackbar attaches to the root of the given view's hierarchy. The indefinite length
        // set here is replaced by 4000 ms before showing.
        Snackbar mSnackbar = Snackbar.make(root.getRootView(), message, Snackbar.LENGTH_INDEFINITE);
        View snackbar_view = mSnackbar.getView();
        // 60 dp in pixels: density 2.75 gives 165 px.
        int margin = (int) (mContext.getResources().getDisplayMetrics().density * 60);
        FrameLayout.LayoutParams params =

                (FrameLayout.LayoutParams) snackbar_view.getLayoutParams();

        // Top gravity plus a top margin moves the snackbar from its default bottom position to a
        // fixed offset under the top edge.
        params.gravity = Gravity.TOP;
        params.setMargins(0, margin, 0, 0);
        snackbar_view.setLayoutParams(params);
        snackbar_view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // bg_color_code is passed to getDrawable, so it must be a drawable resource id.
        snackbar_view.setBackground(ContextCompat.getDrawable(mContext, bg_color_code));
        mSnackbar.setDuration(4000);
        // set text
        TextView messageText = snackbar_view.findViewById(R.id.snackbar_text);
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize(15);
        // Clearing the ellipsize and allowing 20 lines lets long messages wrap instead of being
        // cut.
        messageText.setEllipsize(null);
        messageText.setTypeface(ResourcesCompat.getFont(mContext, FontRes.desired_font));
        messageText.setMaxLines(20);
        mSnackbar.show();
    }
}
