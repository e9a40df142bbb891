/*
 * Tests the overlay service in Robolectric by starting it with an intent and finding the window it
 * adds through the shadow window manager. The tests then let its background thread post moves, run
 * them on the main looper and read the snake's position back as whole steps along its heading.
 * `controller` holds the last started service so that a test can restart or destroy it.
 */
package com.pelvemex.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SnakeServiceTest {
    private final WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WINDOW_SERVICE);
    /**
     * Screen height in px, which the tests take as the radius of the spawn circle.
     */
    private final int height = windowManager.getDefaultDisplay().getHeight();
    private ServiceController<SnakeService> controller;

    /** Starts the service as Android does and returns the snake view. */
    private ImageView start(int size) {
        // The intent extras are the service's only input; `size` is the snake's edge in px.
        Intent intent = new Intent().putExtra("size", size).putExtra("delay", 50);
        controller = Robolectric.buildService(SnakeService.class, intent).create().startCommand(0, 1);
        List<View> windows = overlays();
        // Exactly one overlay must be present, so a leftover window from an earlier start would
        // fail here.
        assertEquals(1, windows.size());
        return (ImageView) ((FrameLayout) windows.get(0)).getChildAt(0);
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Runs the moves that the service's thread posted and returns the whole steps of halfSize / 100
     * px that the snake stands from its spawn point on the circle of radius height; NaN off that rule.
     */
    private double tick(View snake, int halfSize) throws InterruptedException {
        // The sleep gives the service's thread time to post moves before the main looper runs
        // them.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        double a = Math.toRadians(snake.getRotation());
        // `across` is the offset from the line through the origin along the heading and must stay
        // under half a pixel; `n` is how far the snake has moved from the circle in steps of
        // halfSize / 100 px, e.g. halfSize 150 gives 1.5 px steps, so a distance of height - 3
        // from the origin gives n = 2.
        double across = snake.getX() * Math.sin(a) - snake.getY() * Math.cos(a);
        double n = (height - snake.getX() * Math.cos(a) - snake.getY() * Math.sin(a)) / (halfSize / 100.0);
        return Math.abs(across) < 0.5 && Math.abs(n - Math.round(n)) < 0.01 ? Math.round(n) : Double.NaN;
    }

    @Test
    public void startLaysOverlayWithSnakeOnItsCircle() throws InterruptedException {
        ImageView snake = start(300);
        assertEquals(300, snake.getLayoutParams().width);
        assertEquals(300, snake.getLayoutParams().height);
        assertEquals(R.drawable.snake, shadowOf(snake.getDrawable()).getCreatedFromResId());
        double n = Double.NaN;
        // Up to 250 ticks allow for the first move not having been posted yet.
        for (int i = 0; i < 250 && Double.isNaN(n); i++) {
            n = tick(snake, 150); // the rule holds from the first tick
        }
        assertTrue(n >= 0);
    }

    @Test
    public void snakeCrawlsAcrossAndRespawnsOnCircle() throws InterruptedException {
        ImageView snake = start(20000);
        boolean crossed = false;
        for (int i = 0; i < 500; i++) {
            double n = tick(snake, 10000);
            // With halfSize 10000 a step is 100 px, so this means the snake has gone more than a
            // diameter plus one step.
            crossed |= n > 2 * height / 100.0 + 1; // past the far side of the circle
            // After crossing, a step count back inside the radius means the snake was placed on
            // the circle again.
            if (crossed && n >= 0 && n * 100 < height) {
                return;
            }
        }
        fail("no respawn on the circle; crossed: " + crossed);
    }

    @Test
    public void restartReplacesAndDestroyRemovesOverlay() throws InterruptedException {
        start(300);
        int threads = Thread.activeCount();
        controller.startCommand(0, 2);
        // A second start command on the same service must still leave just one overlay.
        assertEquals(1, overlays().size());
        FrameLayout frame = (FrameLayout) overlays().get(0);
        controller.destroy();
        Thread.sleep(50);
        // One fewer live thread shows that the service's worker ended within the 50 ms wait.
        assertEquals(threads - 1, Thread.activeCount());
        assertEquals(0, overlays().size());
        assertEquals(0, frame.getChildCount());
    }
}
