package com.miritix.charlottedipanda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Starts one screen as a launcher would, with Robolectric as the device:
 * {@code mvn -B test -Dtest=StartScreen -Dscreen=Audio550174} (Audio550171, the default, 550174 or
 * 550175). It prints what the screen shows and saves a screenshot as target/SCREEN.png. Kept out of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio550171");
        registerBundledTracks(screen);

        // The screen's launcher entry in the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ComponentName component = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        if (component == null)
            throw new IllegalArgumentException(screen + " is no launcher entry");
        launch.setComponent(component);

        // The device binds the services the screen asks for.
        Intent audio = new Intent("com.miritix.charlottedipanda.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        for (Intent bind : new Intent[] {audio, cache}) {
            Class<?> service = Class.forName(bind.getComponent().getClassName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.buildService(service.asSubclass(Service.class), bind).create().get()
                            .onBind(bind));
        }

        Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle();
        // The device runs the services the screen starts, the playlist manager's first. Robolectric
        // also lists the bound services here; they are running already.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                System.out.println("service   " + service.getSimpleName() + " " + intent.getAction());
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create()
                        .handleIntent().destroy();
            }
        }

        System.out.println("toolbar   " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("row " + i + "     " + texts(list.getChildAt(i)));
        System.out.println("player    " + texts(activity.findViewById(R.id.music_controls)));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("buildDir", "target"), screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved     " + png.getAbsolutePath());
    }

    /** Tells the device's decoder how long each bundled track of the screen plays, from its WAV header. */
    private void registerBundledTracks(String screen) throws Exception {
        // The player opens its own descriptors, so a bundled track is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = app.getAssets();
        for (String folder : assets.list(screen)) {
            for (String name : assets.list(screen + "/" + folder)) {
                String path = screen + "/" + folder + "/" + name;
                ByteBuffer header;
                try (InputStream in = assets.open(path)) {
                    header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                }
                // Data bytes at 40 over bytes per second at 28.
                int millis = (int) (header.getInt(40) * 1000L / header.getInt(28));
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(millis, 0));
                }
            }
        }
    }

    /** The texts of the visible text views under view, joined with " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
