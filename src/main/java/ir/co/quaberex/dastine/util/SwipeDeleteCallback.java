/*
 * Swipe-to-delete handling for RecyclerView items, driven by ItemTouchHelper. Items can only be
 * swiped left, a swipe counts once it passes 70% of the item width, and subclasses implement
 * onSwiped to act on it. While an item moves, onChildDraw paints a transparent background and an
 * icon near the right edge. Past the 70% mark it switches to the delete icon and vibrates once.
 * hasVibrated is the only mutable state and is shared by every item this callback serves.
 */
package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.R;

public abstract class SwipeDeleteCallback extends ItemTouchHelper.Callback {

    public static int MODE_DELETE_BIN = 1;
    private final Context appContext;
    private final Drawable deleteIcon;
    private final Drawable closeIcon;
    private final int iconWidth;
    private final int iconHeight;
    private final ColorDrawable background;
    private final int backgroundColor;
    private final Paint clearPaint;
    /**
     * Set when the 70% mark is crossed and cleared when the swipe drops back below it, so each
     * crossing vibrates once.
     */
    private boolean hasVibrated;

    /**
     * In delete-bin mode both icons are the same bin drawable, so only the vibration marks the
     * threshold. Any other mode shows close_off below the mark and close_on above it. mutate gives
     * each drawable its own state, separate from other users of the same resource.
     */
    public SwipeDeleteCallback(Context context, int mode) {
        this.hasVibrated = false;
        this.appContext = context;
        this.background = new ColorDrawable();
        this.backgroundColor = Color.parseColor("#00000000");
        this.clearPaint = new Paint();
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (mode == MODE_DELETE_BIN) {
            this.deleteIcon = ContextCompat.getDrawable(context, R.drawable.swipe_delete_bin_on).mutate();
            this.closeIcon = ContextCompat.getDrawable(context, R.drawable.swipe_delete_bin_on).mutate();
        } else {
            this.deleteIcon = ContextCompat.getDrawable(context, R.drawable.swipe_delete_close_on).mutate();
            this.closeIcon = ContextCompat.getDrawable(context, R.drawable.swipe_delete_close_off).mutate();
        }
        // Both icons are drawn at the close icon's intrinsic size.
        this.iconWidth = closeIcon.getIntrinsicWidth();
        this.iconHeight = closeIcon.getIntrinsicHeight();
    }

    private void drawClearRect(Canvas c, Float left, Float top, Float right, Float bottom) {
        c.drawRect(left, top, right, bottom, clearPaint);
    }

    /**
     * Returning false refuses every drag-reorder move.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Both branches return the same flags: no drag directions and left swipe only, whatever the
     * view type.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int viewType = viewHolder.getItemViewType();
        if (viewType == 0) {
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
        } else {
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
        }
    }

    /**
     * An item must be dragged 70% of its width before release counts as a swipe, which matches the
     * limit in onChildDraw where the icon switches.
     */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.7F;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();

        // dX back at zero with no finger down means the swipe was cancelled and the item has
        // settled. In that case only the clearing rectangle and the default drawing are done, with
        // no icon.
        boolean isCanceled = dX == 0F && !isCurrentlyActive;

        if (isCanceled) {
            drawClearRect(c, itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        background.setColor(backgroundColor);
        background.setBounds(itemView.getRight() + (int) dX,
                itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // The side margin equals the top gap, so the icon is vertically centred and sits as far
        // from the right edge as from the top. An item 120 px high with a 48 px icon gives a 36 px
        // margin, and the icon spans right-84 to right-36.
        int deleteIconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
        int deleteIconMargin = (itemHeight - iconHeight) / 2;
        int deleteIconLeft = itemView.getRight() - deleteIconMargin - iconWidth;
        int deleteIconRight = itemView.getRight() - deleteIconMargin;
        int deleteIconBottom = deleteIconTop + iconHeight;

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Only leftward swipe movement (dX not positive) draws an icon.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX <= 0) {
            // past 70% of the item width the "delete" icon is shown and the device vibrates once
            int limit = viewHolder.itemView.getWidth() * 70 / 100;
            // For an item 1000 px wide the limit is 700, so a dX of -750 shows the delete icon and
            // triggers the vibration.
            if (Math.abs(dX) > limit) {
                if (!hasVibrated) {
                    hasVibrated = true;
                    vibrate(itemView.getContext(), 200);
                }
                deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                deleteIcon.draw(c);
            } else {
                hasVibrated = false;
                closeIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                closeIcon.draw(c);
            }
        }

    }

    /**
     * Does nothing when no Vibrator service is available. From Android O a one-shot
     * VibrationEffect is used; older versions call vibrate with the millisecond duration directly.
     */
    public static void vibrate(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (vibrator != null) {
                vibrator.vibrate(milliseconds);
            }
        }
    }
}
