/*
 * Robolectric tests that the manifest's application class starts and keeps itself as the app
 * context, that the preferences fragment attaches, and how AspectRatioImageView measures. The
 * helpers build the view from an attribute set, give it a 200x100 drawable, measure it under
 * AT_MOST limits and report the size as width x height.
 */
package com.Veltafen.Ismail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStartsAndKeepsItsContext() {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // The same object, so the application stores itself during startup.
        assertSame(app, AndromoApplication.getAppContext());
    }

    @Test
    public void preferencesFragmentAttachesToAnActivity() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once with no container, so isAdded holds on the next
        // line.
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getPreferenceManager());
    }

    private static AspectRatioImageView view(String adjust, String ancestor, String ratio, boolean drawable) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (ancestor != null) {
            attrs.addAttribute(R.attr.ancestorId, ancestor)
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        final AttributeSet set = attrs.build();
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        if (drawable) {
            final ShapeDrawable image = new ShapeDrawable();
            // A 2:1 intrinsic shape, so each expected size is twice as wide as tall.
            image.setIntrinsicWidth(200);
            image.setIntrinsicHeight(100);
            view.setImageDrawable(image);
        }
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST makes width and height upper limits, not fixed sizes.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewScalesItsDrawable() {
        // 300 wide under both limits gives 150 tall from the 2:1 drawable.
        assertEquals("300x150", measure(view("3", null, null, true), 300, 300));
        // Adjust 1 keeps the width spec and scales the height from it.
        assertEquals("120x60", measure(view("1", null, null, true), 120, 300));
        // Without a drawable the normal measure stands.
        assertEquals("0x0", measure(view("3", null, null, false), 300, 300));
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestor() {
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor is not measured here, so only these layout params give it 200x200.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
        final AspectRatioImageView view = view("3", "@android:id/content", "0.5", true);
        // Added before measuring so the view can find the ancestor by its id.
        ancestor.addView(view);
        // Expected 100x50: half of the ancestor's 200 width is 100, and the 2:1 drawable makes
        // that 50 tall.
        assertEquals("100x50", measure(view, 300, 300));
    }
}
