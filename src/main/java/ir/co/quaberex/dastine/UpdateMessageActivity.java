/*
 * Fills in the GeneralMessageActivity dialog for an update prompt. The overridden getters supply
 * the title, message and button labels from string resources, and the two action hooks decide what
 * the buttons do. OK opens the update page through HtmlUtils and closes the screen, while cancel
 * only closes it.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import io.github.inflationx.viewpump.ViewPump;

import util.HtmlUtils;

public class UpdateMessageActivity extends GeneralMessageActivity {
    /**
     * Filled from the DOWNLOAD_URL and DOWNLOAD_DIGEST extras in onCreate; null when those extras
     * are missing.
     */
    String downloadUrl, downloadDigest;

    @Override
    void onOkAction() {
        HtmlUtils.openUpdateHtmlInChrome(this);
        finish();
    }

    @Override
    String getCancelText() {
        return getString(R.string.cancel);
    }

    @Override
    String getDialogMessage() {
        return getString(R.string.update_message);
    }

    @Override
    String getOkText() {
        return getString(R.string.update);
    }

    @Override
    void onCancelAction() {
        finish();
    }

    @Override
    String getDialogTitle() {
        return getString(R.string.update);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build())).build());

        Intent intent = getIntent();
        downloadUrl = intent.getStringExtra("DOWNLOAD_URL");
        downloadDigest = intent.getStringExtra("DOWNLOAD_DIGEST");

        // iconView comes from GeneralMessageActivity, so these calls must follow super.onCreate.
        iconView.setImageResource(R.drawable.token);
        iconView.setMaxHeight(100);
    }
}
