/*
 * Builds the main activity in Robolectric, then reads its tab titles, list rows, empty-list text
 * and footer by view ID and prints each with a bracketed tag. Last, it renders the whole window
 * into a bitmap and saves it as a PNG.
 */
package in.dalnelio.kirtandarbar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the host's part only. Launches SlidingTabActivity as Android's launcher would, prints
 * what the main screen shows and draws it to target/main-screen.png. Not a test: it asserts
 * nothing and runs only when named (mvn -B test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the views are attached
        // and laid out with real sizes before they are read or drawn.
        SlidingTabActivity main = Robolectric.buildActivity(SlidingTabActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            System.out.println("[tab] " + pager.getAdapter().getPageTitle(page));
        }
        print("station", main.findViewById(R.id.stationslist));
        print("recording", main.findViewById(R.id.recordingslist));
        TextView noList = main.findViewById(R.id.nolist);
        if (noList.getVisibility() == View.VISIBLE) {
            System.out.println("[recordings] " + noList.getText());
        }
        TextView footer = main.findViewById(R.id.footer);
        System.out.println("[footer] " + (footer.getVisibility() == View.VISIBLE ? footer.getText() : "(hidden)"));

        View screen = main.getWindow().getDecorView();
        // The size comes from the laid-out decor view, and createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so FileOutputStream throws if no target
        // folder exists there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] target/main-screen.png");
    }

    static void print(String kind, ListView list) {
        // Only rows the ListView has actually created are children, so items beyond the visible
        // area are not printed. Each row needs a TextView with ID title, or getText fails on null.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("[" + kind + "] " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
