/*
 * Shows a non-cancelable update prompt whose button opens an update page and whose Back key
 * finishes the hosting activity. onCreateView inflates the layout, styles the window, sets up the
 * process-wide font library and wires the button and key listener. newInstance stores the title
 * and message in static fields, so every instance sees the values from the most recent call.
 */
package ir.co.quaberex.dastine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import io.github.inflationx.viewpump.ViewPump;

import util.HtmlUtils;

public class UpdateMessageDialog extends DialogFragment {

    private static String message;
    private static String title;

    // Custom method to handle dismissal via the BACK key.
    private boolean handleBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Reacts only to ACTION_UP so one press finishes the activity once; other keys and the
        // down event are left unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Finish the activity when the BACK key is pressed
            requireActivity().finish();
            return true; // Consume the key event
        }
        return false;
    }

    /**
     * Blocks repeated taps on the view for half a second, so a double tap opens the page only
     * once.
     */
    public static void disableBriefly(final View v) {
        // Disable the view
        v.setEnabled(false);

        // Re-enable after 500ms (0.5 seconds)
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);
    }

    public static UpdateMessageDialog newInstance(String mTitle, String mMessage) {
        UpdateMessageDialog fragment = new UpdateMessageDialog();
        message = mMessage;
        title = mTitle;
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.MyCustomTheme_ForAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_update_message, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.corner_bg);
        }

        // Re-initializes the global ViewPump on every view creation, with the calligraphy
        // interceptor and its default font path.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(
                        new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()))
                .build());

        // With cancel disabled, Back does not dismiss the dialog, which is why Back is handled by
        // the key listener below.
        setCancelable(false);

        Button btn_ok = view.findViewById(R.id.this_btn_ok);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableBriefly(view);
                HtmlUtils.openUpdateHtmlInChrome(requireActivity());
            }
        });

        UpdateMessageDialog self = this;
        getDialog().setOnKeyListener((dialog, keyCode, event) ->  self.handleBackKey(dialog, keyCode, event));

        return view;
    }
}
