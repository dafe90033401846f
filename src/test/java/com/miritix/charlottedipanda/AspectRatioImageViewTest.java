/*
 * Checks how AspectRatioImageView measures. With scale flags it grows a 2:1 drawable to the width,
 * the height or both that its parent allows. A scaleToAncestor id with scaleWidthRatio bounds that
 * room by a share of the named ancestor's width. With no drawable or no flags it measures exactly
 * as ImageView does. Each case builds one attribute set with xml, hands it to both the view's
 * constructor and the parent's generateLayoutParams in add, and reads the size back through
 * measure.
 */
package com.miritix.charlottedipanda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The image view that keeps its drawable's aspect ratio, built from XML attributes the way
 * LayoutInflater builds it, with a 200x100 image inside parents of known size.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The attributes of an element with these layout sizes and scale flags (none when null). */
    private static AttributeSetBuilder xml(String width, String height, String flags) {
        AttributeSetBuilder xml = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, width)
                .addAttribute(android.R.attr.layout_height, height);
        // With flags null no scaleFlags attribute is set at all, which the plain-measuring test
        // relies on.
        return flags != null ? xml.addAttribute(R.attr.scaleFlags, flags) : xml;
    }

    /** Adds the view to parent with the attributes' layout params, as LayoutInflater does. */
    private static ImageView add(ViewGroup parent, ImageView view, AttributeSet attrs, boolean image) {
        if (image) {
            GradientDrawable drawable = new GradientDrawable();
            // A GradientDrawable has no intrinsic size of its own; setSize makes it 200x100, the
            // 2:1 ratio that every expected size follows.
            drawable.setSize(200, 100);
            view.setImageDrawable(drawable);
        }
        // generateLayoutParams reads layout_width and layout_height from the same attributes the
        // view was built with, so params and view agree as after inflation.
        parent.addView(view, parent.generateLayoutParams(attrs));
        return view;
    }

    /** Measures root at exactly width x height and gives the view's measured size as "WxH". */
    private static String measure(ViewGroup root, View view, int width, int height) {
        // EXACTLY specs fix the root's size, so the room its FrameLayout children are measured
        // against is known.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private String scaled(AttributeSet attrs, int parentWidth, int parentHeight) {
        FrameLayout parent = new FrameLayout(context);
        return measure(parent, add(parent, new AspectRatioImageView(context, attrs), attrs, true),
                parentWidth, parentHeight);
    }

    @Test
    public void fitsTheImageToTheParentsWidthHeightOrBothKeepingItsRatio() {
        // Width flag: match_parent gives 300 wide and the height is 300 / 2 = 150; the parent's
        // 1000 px of height plays no part.
        assertEquals("300x150", scaled(xml("match_parent", "wrap_content", "width").build(), 300, 1000));
        // Padding is taken from the room and added back: 300x150 inside 10 px on each side.
        assertEquals("320x170", scaled(xml("match_parent", "wrap_content", "width")
                .addAttribute(android.R.attr.padding, "10px").build(), 320, 1000));
        // Height flag: match_parent gives 400 high and the width is 400 * 2 = 800, wider than the
        // 300 px parent.
        assertEquals("800x400", scaled(xml("wrap_content", "match_parent", "height").build(), 300, 400));
        // Both flags in a 300x400 room: filling the height would need 800 px of width, so the
        // width limits and the result is 300x150.
        assertEquals("300x150", scaled(xml("wrap_content", "wrap_content", "width|height").build(), 300, 400));
    }

    @Test
    public void aRatioOfANamedAncestorLimitsTheRoom() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        AttributeSet half = xml("wrap_content", "wrap_content", "width|height")
                .addAttribute(R.attr.scaleToAncestor, "@android:id/content")
                .addAttribute(R.attr.scaleWidthRatio, "0.5").build();
        View limited = add(parent, new AspectRatioImageView(context, half), half, true);
        // An id that no ancestor has leaves the parent's whole room.
        AttributeSet stranger = xml("wrap_content", "wrap_content", "width|height")
                .addAttribute(R.attr.scaleToAncestor, "@android:id/list")
                .addAttribute(R.attr.scaleWidthRatio, "0.5").build();
        View unlimited = add(parent, new AspectRatioImageView(context, stranger), stranger, true);
        // In a screen's window, where the walk up ends at the window's root, which is no view.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor, ancestor.getLayoutParams());
        // Measuring the ancestor at 600x400 also measures the parent and both views inside it.
        assertEquals("300x150", measure(ancestor, limited, 600, 400));
        // With no matching ancestor the parent's 600x400 room applies: 600 wide gives 300 high,
        // which fits.
        assertEquals("600x300", unlimited.getMeasuredWidth() + "x" + unlimited.getMeasuredHeight());
    }

    @Test
    public void withoutAnImageOrFlagsItMeasuresAsAPlainImageView() {
        // The run with an image has no flags and the run without one has flags, so each cause of
        // plain measuring is tried alone.
        for (boolean image : new boolean[] {false, true}) {
            AttributeSet attrs = xml("wrap_content", "wrap_content", image ? null : "width|height")
                    .addAttribute(android.R.attr.padding, "10px").build();
            FrameLayout parent = new FrameLayout(context);
            String plain = measure(parent, add(parent, new ImageView(context, attrs), attrs, image), 300, 400);
            parent = new FrameLayout(context);
            String ours = measure(parent, add(parent, new AspectRatioImageView(context, attrs), attrs, image),
                    300, 400);
            // 10 px of padding on each side adds 20 to each length: 200x100 becomes 220x120, and
            // no drawable gives 0x0 plus padding, 20x20.
            assertEquals(image ? "220x120" : "20x20", plain);
            assertEquals(plain, ours);
        }
    }
}
