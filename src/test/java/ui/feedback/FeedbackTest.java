package ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.TestRetrofit;
import standin.Snackbars;
import ui.dialog.StatusBarUtils;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void snackbar_showsTheMessageAtTheTop() {
        Snackbars.clear();
        TestRetrofit a = Robolectric.buildActivity(TestRetrofit.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        SnackbarUtils.showSnackbar(a, "اتصال اینترنت برقرار نیست", root, R.drawable.corner_bg);
        ShadowLooper.idleMainLooper();

        TextView text = root.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(text);
        assertEquals("اتصال اینترنت برقرار نیست", text.getText().toString());
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        assertEquals(20, text.getMaxLines());
        View bar = (View) text.getParent().getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
        assertEquals(Gravity.TOP, params.gravity);
        assertEquals((int) a.getResources().getDisplayMetrics().density * 60, params.topMargin);
    }

    @Test
    public void statusBar_isTransparentWithDarkIcons() {
        TestRetrofit a = Robolectric.buildActivity(TestRetrofit.class).setup().get();
        StatusBarUtils.setLightStatusBar(a, true);
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }
}
