package com.ixlevik.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as its device, prints what the screen shows and saves it as
 * target/screen.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Device.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(2000);
        Device.network(true);
        Device.run(2000);

        View window = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.rvStations);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean playing = row.findViewById(R.id.viewPlayingIndicator).getVisibility() == View.VISIBLE;
            System.out.println((playing ? " > " : "   ") + text(row, R.id.tvStationIndex) + "  "
                    + text(row, R.id.tvStationName) + "  (" + text(row, R.id.tvStationGenre) + ")");
        }
        System.out.println("Станция: " + text(window, R.id.tvCurrentName) + " (" + text(window, R.id.tvCurrentGenre) + ")");
        System.out.println("Статус: " + text(window, R.id.tvStatus));

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Екран: target/screen.png");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
