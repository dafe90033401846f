/*
 * Opens one screen, chosen by the screen system property, through its manifest launcher entry. It
 * first registers the durations of the bundled tracks in the asset folder named after the screen,
 * then runs the services the screen starts. It prints the toolbar title, the laid-out rows and the
 * player texts, and draws the whole window into a PNG. NATIVE graphics mode and the fixed
 * qualifiers give the drawing real pixels in a 360 by 640 dp xhdpi window.
 */
package com.miritix.charlottedipanda;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen as a launcher would, with Robolectric as the device:
 * {@code mvn -B test -Dtest=StartScreen -Dscreen=Audio550174} (Audio550171, the default, 550174 or
 * 550175). It prints what the screen shows and saves a screenshot as target/SCREEN.png
 * (DIR/SCREEN.png with -DbuildDir=DIR). Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestDevice device = new TestDevice();

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio550171");
        // Durations must be known before setup, since the screen may hand tracks to the player
        // while it starts.
        TestDevice.registerBundledTracks(screen);

        // The screen's launcher entry in the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Launcher activities of the app are matched by class-name suffix; if several match, the
        // last one wins.
        ComponentName component = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        // An unknown screen name fails here instead of reaching buildActivity with no component.
        if (component == null)
            throw new IllegalArgumentException(screen + " is no launcher entry");
        launch.setComponent(component);

        // The device has bound the services the screen asks for; it runs the services the screen
        // starts, the playlist manager's first.
        Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each handled worker intent is printed with its class's short name, without the leading
        // dot, and its action.
        for (Intent intent : device.run(0))
            System.out.println("service   " + intent.getComponent().getShortClassName().substring(1) + " "
                    + intent.getAction());

        System.out.println("toolbar   " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows laid out in the 640 dp window are children, so this prints the visible rows,
        // not every track.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("row " + i + "     " + texts(list.getChildAt(i)));
        System.out.println("player    " + texts(activity.findViewById(R.id.music_controls)));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, so drawing the decor onto it captures the
        // toolbar, the list and the player together.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("buildDir", "target"), screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved     " + png.getAbsolutePath());
    }

    /** The texts of the visible text views under view, joined with " | ". */
    private static String texts(View view) {
        // A view that is not visible yields an empty string, and so does its whole subtree, so
        // hidden labels never print.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // An empty TextView gives an empty string, which its parent then skips.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0)
                    joined.append(joined.length() > 0 ? " | " : "").append(text);
            }
        }
        return joined.toString();
    }
}
