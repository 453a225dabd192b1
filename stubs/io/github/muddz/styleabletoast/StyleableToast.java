// Stand-in for StyleableToast (io.github.muddz:styleabletoast, not on Maven Central): a toast
// drawn with the background and text colour of a style, with the members the app calls.
package io.github.muddz.styleabletoast;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.TextView;
import android.widget.Toast;

public class StyleableToast {
    private final Context context;
    private final String text;
    private final int length;
    private final int style;

    private StyleableToast(Context context, String text, int length, int style) {
        this.context = context;
        this.text = text;
        this.length = length;
        this.style = style;
    }

    public static StyleableToast makeText(Context context, String text, int length, int style) {
        return new StyleableToast(context, text, length, style);
    }

    public void show() {
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(32, 16, 32, 16);
        // Only android:background and android:textColor are read from the style (text is white if
        // unset). The library's own style attributes, such as stColorBackground, are not used.
        TypedArray a = context.obtainStyledAttributes(style,
                new int[]{android.R.attr.background, android.R.attr.textColor});
        try {
            view.setBackground(a.getDrawable(0));
            view.setTextColor(a.getColor(1, 0xFFFFFFFF));
        } finally {
            a.recycle();
        }
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(length);
        toast.setView(view);
        toast.show();
    }
}
