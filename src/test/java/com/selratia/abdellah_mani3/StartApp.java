/*
 * Finds the launcher activity by asking the package manager which activity handles a MAIN/LAUNCHER
 * intent limited to the app's own package. It then builds that activity through Robolectric's
 * lifecycle, lays out its decor view, prints the visible texts and renders the view. Native
 * graphics mode makes the draw produce real pixels in the bitmap.
 */
package com.selratia.abdellah_mani3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app: launches the manifest's LAUNCHER activity as Android would,
 * prints the text it shows and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first match is used; if no activity declares the launcher category, get(0)
        // throws and the test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The intent gets an explicit component, and setup() moves the activity through create,
        // start and resume before it is returned.
        Activity activity = Robolectric.buildActivity(launcher, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        View root = activity.getWindow().getDecorView();
        ScreenTestSupport.layout(root);
        print(root);
        // The bitmap is a fixed 480x800 whatever the view's size, so anything drawn beyond it is
        // cut off.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        try(FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void print(View view)
    {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree; the rest
        // are visited depth first, in child order.
        if(view.getVisibility() != View.VISIBLE)
            return;
        if(view instanceof TextView && ((TextView)view).getText().length() > 0)
            System.out.println(((TextView)view).getText());
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i));
    }
}
