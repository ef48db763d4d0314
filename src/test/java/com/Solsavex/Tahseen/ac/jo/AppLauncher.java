/*
 * Starts the app under Robolectric the way the launcher would, then prints what the first screen
 * shows once its list has children: the text of each listed track and the grid's column count.
 */
package com.Solsavex.Tahseen.ac.jo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches the manifest's launcher activity as Android would, lets the playlist
 * load, and prints the tracks the screen lists and the grid's column count.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only activities of this package are queried, and get(0) takes the first match, so the
        // manifest must declare at least one launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() drives the activity through create, start and resume before get() hands it back.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        Host host = new Host();
        // The track list is taken to be the first child of the content view.
        RecyclerView tracks = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        host.await(() -> tracks.getChildCount() > 0);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println(((TextView) tracks.getChildAt(i)).getText());
        }
        System.out.println("columns: " + ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        host.close();
    }
}
