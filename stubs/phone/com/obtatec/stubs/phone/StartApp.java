/*
 * The start: the phone and the ring server stand-ins come up, the phone's launcher starts the app,
 * and the app shows its local tab, then its online tab, which loads from the ring server. It
 * prints what each tab shows and writes a picture of each to target/start/. Run it with the
 * README's start command.
 */
package com.obtatec.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.obtatec.onlineringtone.data.MusicInfo;
import com.obtatec.onlineringtone.data.PullToRefreshListView;
import com.obtatec.ringtonesettings.FileInfo;
import com.obtatec.ringtonesettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.IntSupplier;

/**
 * Runs under Robolectric with native graphics, so the views really draw into the pictures. The
 * steps keep an order: the phone is set up before the launch, the local list is read only once its
 * row count holds steady, and the online tab is read only after waitFor sees a group, since its
 * rings load while the app's own threads work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Phone.setUp(true);
        Activity activity = Phone.launch().get();
        ActionBar bar = activity.getActionBar();
        System.out.println("Tabs: " + bar.getTabAt(0).getText() + " | " + bar.getTabAt(1).getText());

        ListView local = activity.findViewById(R.id.file_path_list);
        settle(() -> local.getCount());
        System.out.println("[" + bar.getSelectedTab().getText() + "]");
        ListAdapter rows = local.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            String name = ((FileInfo) rows.getItem(i)).fileName;
            System.out.println(rows.isEnabled(i) ? (i == local.getCheckedItemPosition() ? "  (x) " : "  ( ) ") + name
                    : "  -- " + name + " --");
        }
        picture(activity, "local");

        bar.selectTab(bar.getTabAt(1));
        PullToRefreshListView online = activity.findViewById(R.id.myExpandableListView);
        Phone.waitFor(() -> online.getExpandableListAdapter() != null && online.getExpandableListAdapter().getGroupCount() > 0);
        settle(() -> online.getExpandableListAdapter().getGroupCount());
        System.out.println("[" + bar.getSelectedTab().getText() + "]");
        Spinner categories = activity.findViewById(R.id.all_category);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < categories.getCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(categories.getItemAtPosition(i));
        }
        System.out.println("  Categories: " + names);
        ExpandableListAdapter rings = online.getExpandableListAdapter();
        System.out.println("  " + categories.getSelectedItem() + ", " + rings.getGroupCount() + " of "
                + ((MusicInfo) rings.getGroup(0)).getListTotalCount() + " rings:");
        for (int i = 0; i < rings.getGroupCount(); i++) {
            MusicInfo ring = (MusicInfo) rings.getGroup(i);
            System.out.println("    " + ring.getName() + "  (" + ring.getDuration() + ", heat " + ring.getHot() + ")");
        }
        picture(activity, "online");
    }

    /** Runs the phone until the count has stayed the same for half a second. */
    private static void settle(IntSupplier count) {
        // A count is never -1, so the first pass always restarts the half-second clock.
        int last = -1;
        long stable = System.currentTimeMillis();
        while (System.currentTimeMillis() - stable < 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (count.getAsInt() != last) {
                last = count.getAsInt();
                stable = System.currentTimeMillis();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void picture(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  Picture: " + file.getPath());
    }
}
