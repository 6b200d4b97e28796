package com.alteno.gammapixapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.alteno.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, from the launcher activity the manifest names, follows the activities it
 * opens, prints the visible texts of the screen it reaches and writes a PNG screenshot of it.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreenshot=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.alteno.gammapixapp");
        // Binding the service hands over the real service's binder, as Android does.
        MainScreen.createBindableService(null);
        Intent intent = launch;
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 5; hop++)
        {
            Class<? extends Activity> clazz = intent.getComponent() != null
                    ? Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class)
                    : com.alteno.gammapixapp.activity.kotlin.LaunchActivity.class;
            activity = Robolectric.buildActivity(clazz, intent).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("screen: " + clazz.getName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        for (TextView view : MainScreen.textViews(root, false))
        {
            if (view.getText().length() > 0)
            {
                texts.append("\n  ").append(view.getText());
            }
        }
        System.out.println("visible texts:" + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
