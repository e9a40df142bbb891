/*
 * Shows an animated snake image in a full-screen overlay window and makes it crawl across the
 * screen. onStartCommand reads the size and delay extras, replaces any overlay left from an
 * earlier start, and places the snake on a circle at a random angle. It then starts a thread that,
 * every 20 ms, posts one movement step to the view's thread. snakePos, snake, frame and crawler
 * are shared between these callbacks, and onDestroy removes the window and stops the thread.
 */
package com.pelvemex.joke;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Random;

import pl.droidsonroids.gif.GifImageView;

public class SnakeService extends Service {
    private static final String TAG = "TAG";
    private WindowManager windowManager;
    private FrameLayout frame;
    private GifImageView snake;
    private PointF snakePos;
    private Thread crawler;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The snake is drawn in a square of twice halfSize, so an odd size loses one pixel. For
        // example, 501 gives halfSize 250 and a 500 px square.
        final int halfSize = intent.getIntExtra("size", 500) / 2;
        final int delay = intent.getIntExtra("delay", 10);
        try {
            // Sleeps on the thread that called onStartCommand for delay milliseconds before
            // building the overlay. An interruption just ends the wait early.
            Thread.sleep(delay);
        } catch (InterruptedException e) { }

        windowManager = (WindowManager)getSystemService(Service.WINDOW_SERVICE);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        final int height = windowManager.getDefaultDisplay().getHeight();

        // A non-null frame means an earlier start already added an overlay and crawler. Both are
        // removed and stopped first so only one snake runs.
        if (frame != null) {
            windowManager.removeView(frame);
            crawler.interrupt();
        }
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(halfSize * 2, halfSize * 2);
        frame = new FrameLayout(this);
        snake  = new GifImageView(this);
        snake.setImageResource(R.drawable.snake);

        p.gravity = Gravity.CENTER;
        snake.setLayoutParams(p);
        frame.addView(snake);
        snake.setRotation(new Random().nextInt(360));
        // The start point lies at distance height from the origin, in the direction the snake is
        // rotated to. The movement step points back toward and past that origin.
        snakePos = new PointF(((float) Math.cos(Math.toRadians(snake.getRotation())) * height),
                              ((float) Math.sin(Math.toRadians(snake.getRotation())) * height));
        snake.setX(snakePos.x);
        snake.setY(snakePos.y);

        windowManager.addView(frame, params);

        crawler = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                    sleep(20);
                    snake.post(new Runnable() {
                        @Override
                        public void run() {

                            // Move against the facing direction; respawn on the outer circle once out of range
                            double dx = -Math.cos(Math.toRadians(snake.getRotation())) * halfSize / 100.0;
                            double dy = -Math.sin(Math.toRadians(snake.getRotation())) * halfSize / 100.0;
                            snakePos.x += dx;
                            snakePos.y += dy;
                            snake.setX(snakePos.x);
                            snake.setY(snakePos.y);
                            // The margin of halfSize lets the image leave the screen before it
                            // respawns with a new random angle.
                            if (Math.hypot(snakePos.x, snakePos.y) > height + halfSize) {
                                snake.setRotation(new Random().nextInt(360));
                                snakePos.set((float) Math.cos(Math.toRadians(snake.getRotation())) * height,
                                         (float) Math.sin(Math.toRadians(snake.getRotation())) * height);
                            }
                           }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        crawler.start();
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the overlay window before the thread is interrupted.
        windowManager.removeView(frame);
        frame.removeAllViews();
        snake.clearAnimation();
        snake.destroyDrawingCache();
        crawler.interrupt();
    }
}
