/*
 * Builds AspectRatioImageView from Robolectric attribute sets and measures it under AT_MOST specs.
 * The checks confirm that its size follows the drawable's aspect ratio in the dimensions the
 * aspectMatch flags name. They also confirm that an ancestor found by parentId caps the width at
 * that ancestor's width times widthRatio, less the view's horizontal padding.
 */
package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One real activity supplies the context and, in the second test, the window root that ends
     * the ancestor walk.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null match or parentId leaves that attribute out; widthRatio is only set together with
     * parentId, and an imageWidth of 0 or less gives the view no drawable at all.
     */
    private AspectRatioImageView view(String match, String parentId, String widthRatio, int imageWidth, int imageHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (match != null) {
            attrs.addAttribute(R.attr.aspectMatch, match);
        }
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId);
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        if (imageWidth > 0) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(imageWidth);
            drawable.setIntrinsicHeight(imageHeight);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    /**
     * AT_MOST gives the view room to fill rather than a forced size, so the measured size shows
     * what the view chose within that room.
     */
    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesFromTheDrawableByTheMatchFlags() {
        // room 400x300, image 200x100: scales 2.0 and 3.0, the smaller wins
        assertEquals(400, measure(view("width|height", null, null, 200, 100), 400, 300)[0]);
        assertEquals(200, measure(view("width|height", null, null, 200, 100), 400, 300)[1]);
        // width 300, image 600x400: height 200
        assertEquals(200, measure(view("width", null, null, 600, 400), 300, 1000)[1]);
        // height 200, image 600x400: width 300
        assertEquals(300, measure(view("height", null, null, 600, 400), 1000, 200)[0]);
        // no drawable: plain measuring
        assertEquals(0, measure(view("width|height", null, null, 0, 0), 400, 300)[0]);
    }

    @Test
    public void anAncestorsSizeAndRatioLimitTheRoom() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out, so the 1000 the limit starts from can only
        // come from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView view = view("width", "@id/recycler", "0.5", 200, 100);
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);
        // width limit 1000 * 0.5 - 20 = 480, so the height is 240
        assertEquals(240, measure(view, 2000, 2000)[1]);
        // no ancestor has the id: the walk ends at the window's root and the room is kept
        AspectRatioImageView lone = view("width", "@id/contentAdLayout", "0.5", 200, 100);
        activity.setContentView(lone);
        // The full 1000 of room applies, and a 2:1 image that wide is 500 high.
        assertEquals(500, measure(lone, 1000, 2000)[1]);
    }
}
