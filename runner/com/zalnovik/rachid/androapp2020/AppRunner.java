/*
 * Launches the app's launcher activity under Robolectric, lets it settle, lays its window out at a
 * fixed size and prints the screen's title, track rows, player controls and ad layout as text. The
 * order matters: TestServer and HostSystem must be ready before the activity is built, so its
 * track requests, binds and media store calls find something to answer them. settle must run after
 * setup, so started services and main-thread work have finished before any view is read.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric launches the launcher activity that the manifest names,
 * HostSystem plays the system's part, and the screen is printed. Remote tracks are served on this
 * machine by TestServer. Run with: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        TestServer.start();
        HostSystem.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity that answers the main launcher intent for this package,
        // and it throws when the manifest names none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<Activity> activityClass = (Class<Activity>) Class.forName(launcher.activityInfo.name);
        // setup() drives the activity through create, start, post-create and resume, and makes it
        // visible.
        Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
        HostSystem.settle();
        View root = activity.getWindow().getDecorView();
        // Without this explicit measure and layout at 1080 by 2400 pixels, the RecyclerView would
        // have no size and would lay out no rows, so the track loop would print nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Toolbar title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so tracks below the laid-out
        // height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls))
                + " | play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                + ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
        LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        System.out.println("Ad layout (stand-in stubs/AdManager): " + texts(ads));
        TestServer.stop();
    }

    private static String shown(Activity activity, int id) {
        // Checks only VISIBLE, so INVISIBLE and GONE both print as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Walks the view tree depth first and joins the non-empty texts with single spaces. For
     * example, a row holding TextViews "A", "" and "B" gives "[A] [B]", and a view with no text
     * anywhere gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? "[" + text + "]" : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                out.append(out.length() > 0 && child.length() > 0 ? " " : "").append(child);
            }
        }
        return out.toString();
    }
}
