/*
 * Starts the app the way the home screen does and checks only two things: the launcher intent
 * targets MainActivity, and the settled screen shows a Report an Issue label. The printed list of
 * texts and the drawn image are output for a person to inspect. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the launcher intent opens MainActivity; its first screen's texts are printed and drawn to
 * target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Before
    public void setUp() {
        // Clears shared app state so every run starts from a fresh install.
        TestSupport.reset();
    }

    @Test
    public void launcherOpensTheFirstScreen() throws Exception {
        BrandedApplication app = BrandedApplication.getContext();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The first screen fills in only after the interstitial and stream have run. The wait
        // below needs both a non-empty artist text and a hidden overlay.
        TestSupport.runInterstitialAndStream();
        TextView artist = activity.findViewById(R.id.artistTextView);
        idleUntil(() -> artist.getText().length() > 0 && activity.findViewById(R.id.overlayView).getVisibility() == View.GONE);

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("First screen: " + String.join(" | ", texts));
        assertTrue(texts.contains("Report an Issue"));

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream throws.
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen drawn to " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first in child order, so texts come out in layout order. Only
     * shown, non-empty TextViews are kept, and buttons count because Button extends TextView.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
