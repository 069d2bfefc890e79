/*
 * Runs a two-lane portrait racing game under a banner ad. A Timer thread ticks every 15 ms. While
 * no crash is flagged, each tick slides the player toward the touched half of the screen, moves
 * two oncoming cars down, scrolls the centre dashes and tests for a collision, then asks the UI
 * thread to redraw. Touch callbacks on the UI thread write the touch position and pressed flag
 * that the tick reads. After a crash the tick waits for a touch at a new x before resetting the
 * round, and all geometry is measured in cells of one tenth of the screen width.
 */
package ru.belrilin.race;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    AdRequest adRequest;
    AdView mAdView;
    Game game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout mRL = new RelativeLayout(this);
        mRL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The game view is added before the banner, so the banner is drawn over it.
        mRL.addView(game = new Game(this));
        setContentView(mRL);
        mRL.addView(mAdView, adParams);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The game's timer thread would otherwise keep ticking and hold the closed activity.
        game.timer.cancel();
    }

    /**
     * The Timer made in the constructor starts ticking at once, so every field it reads must be
     * set before start() runs.
     */
    public class Game extends View implements View.OnTouchListener {

        Point size = new Point();
        Bitmap bitmap, bitmap2;
        Car car,car2,car3;
        Paint carPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint carPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Timer timer;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float cell, celly;
        /**
         * Field initializers run before the constructor body sets cell, so cell is 0 here and
         * dashOffset starts at 0.
         */
        int touchX,touchY, dashOffset = (int) (cell * -2.5);
        /**
         * avr is 0 while a round runs and 1 after a crash. speed is the pixels a rival falls per
         * tick, and it also scales dash scrolling and lane changes.
         */
        float avr, speed = 5;
        float textWidth, textHeight;
        String text = "GameOver";
        Rect textBoundRect = new Rect();
        /**
         * count is the number of rivals that have passed the bottom, and crashTouchX is the touch
         * x recorded at the crash.
         */
        int count = 0, crashTouchX;


        public Game(Activity activity) {

            super(activity);

            setBackgroundColor(Color.GRAY);
            setOnTouchListener(this);

            activity.getWindowManager().getDefaultDisplay().getSize(size);

            // On a 1000 x 2000 screen, cell is 100 px and celly is 20, the height in cells.
            cell = size.x/10.0f;
            celly = size.y/cell;

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.untitled);
            // Cars are 2.5 by 5 cells, so each fills one lane: the left lane spans 2 to 4.5 cells
            // and the right lane 5.5 to 8.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (cell*2.5), (int) (cell*5), false);

            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.untitled2);
            bitmap2 = Bitmap.createScaledBitmap(bitmap2, (int) (cell*2.5), (int) (cell*5), false);

            line.setColor(Color.WHITE);
            line.setStrokeWidth((int) (cell*0.4));

            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(100);
            textPaint.setStrokeWidth(2);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setShadowLayer(5.0f, 10.0f, 10.0f, Color.BLACK);

            countPaint.setColor(Color.WHITE);
            countPaint.setTextSize(40);
            countPaint.setStrokeWidth(2);
            countPaint.setStyle(Paint.Style.STROKE);
            countPaint.setShadowLayer(5.0f, 10.0f, 10.0f, Color.BLACK);

            // The player starts in the left lane with its bottom at the screen edge, while the
            // rivals start above the screen, with car3 a further 0.7 screen heights up so they
            // arrive staggered.
            car = new Car(cell*2,cell*(celly-5));
            car2 = new Car((float) (cell*5.5),cell*-5);
            car3 = new Car(cell*2,-(cell*5+size.y*.7f));

            timer = new Timer();
            start();
        }


        public void start() {
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (avr == 0) {
                        car.carPozicion();
                        car2.carRun();
                        car3.carRun();
                        dashOffset = (int) (dashOffset + (speed*2));
                        // Keeps the dash offset within one 5-cell period (2.5-cell dash plus
                        // 2.5-cell gap) so the dashes seem to scroll endlessly. With cell 100,
                        // dashOffset 260 becomes -240.
                        while (dashOffset>cell*2.5) {
                            dashOffset = (int) (dashOffset - cell*5);
                        }
                        avaria();
                    } else if (touchX != crashTouchX){
                        // after a crash, touching a new spot restarts the game
                        obnulenie();
                    }
                    // The tick runs on the Timer thread, but a View must be invalidated on the UI
                    // thread, so the redraw is posted there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                                invalidate();
                        }
                    });
                }
            }, 0, 15);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Draws 2.5-cell dashes every 5 cells, starting at dashOffset, which may be negative
            // so the top dash is partly off screen.
            for (int i = dashOffset; i<size.y;i=(int)(i+ cell*5)) {
                canvas.drawLine(size.x/2,i,size.x/2,(int)(i+ cell*2.5),line);
            }

            canvas.drawBitmap(bitmap, (int) car.x, (int) car.y, carPaint);
            canvas.drawBitmap(bitmap2, (int) car2.x, (int) car2.y, carPaint2);
            canvas.drawBitmap(bitmap2, (int) car3.x, (int) car3.y, carPaint2);
            canvas.drawLine(cell,0,cell,size.y,line);
            canvas.drawLine(size.x-cell,0,size.x-cell,size.y,line);
            canvas.drawText(String.valueOf(count), (float) (cell*1.5), (float) (cell*2.5),countPaint);

            if (avr==1){
                textPaint.getTextBounds(text, 0, text.length(), textBoundRect);
                textWidth = textPaint.measureText(text);
                textHeight = textBoundRect.height();
                // drawText positions the baseline, so the text is centred horizontally by its
                // measured width and raised half its bound height from the middle.
                canvas.drawText(text,(size.x/2-textWidth/2),(size.y/2-textHeight/2),textPaint);
            }


        }


        /**
         * The player spans the bottom 5 cells and a rival is 5 cells tall, so a rival whose top is
         * below size.y minus 10 cells overlaps vertically until the tick wraps it. A left-lane
         * rival hits when the player's left edge is under 4.5 cells. A right-lane rival hits when
         * the player's right edge, x plus 2.5 cells, passes 5.5, meaning x is over 3 cells. With
         * cell 100 on a 2000 px screen, a player at x 320 and a right-lane rival at y 1850 ends
         * the round.
         */
        void avaria() {
            if (car2.y > size.y-cell*10) {
                // The exact comparison works because a rival's x is only ever set straight to a
                // lane value, never stepped.
                if (car2.x == cell*2) {
                    if (car.x<cell*4.5) stop();
                } else {
                   if (car.x>cell*3) stop();
                }
            }
            if (car3.y > size.y-cell*10) {
                if (car3.x == cell*2) {
                    if (car.x<cell*4.5) stop();
                } else {
                    if (car.x>cell*3) stop();
                }
            }

        }

        /**
         * Returning true consumes the gesture so MOVE and UP events keep arriving. btn is true
         * while a finger is down or moving and false for any other action.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            if (event.getAction() == MotionEvent.ACTION_DOWN)
                btn = true;
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
                btn = true;
            else
                btn = false;
            return true;
        }

        boolean btn;
        /**
         * Holds a top-left position in pixels; the player instance uses only carPozicion() and the
         * rivals only carRun().
         */
        class Car {
            Random random = new Random();
            float x,y;
            Car(float x,float y){
                this.x = x;
                this.y = y;
            }
            /**
             * A rival past the bottom is moved up 1.4 screen heights into a random lane, and the
             * shared speed and score rise. On a 2000 px screen, y 2005 becomes -795.
             */
            private void carRun(){
                acceleration();
                if (y>size.y) {
                    y = (float) (y - size.y*1.4);
                    if (random.nextInt(2)==1) {
                        x = cell*2;
                    } else {
                        x = (float) (cell*5.5);
                    }

                    speed = (float) (speed + 0.4);
                    count++;
                }
            }

            /**
             * Holding a finger on the player's car, inside the bottom 5 cells and between its
             * edges, makes this rival fall 20 px per tick instead of speed.
             */
            void acceleration(){
                if (btn) {
                    if (touchY>=cell*(celly-5)) {
                        if (touchX >= car.x) {
                            if (touchX <= car.x + cell * 2.5) {
                                y = y + 20;
                            } else {
                                y = y + speed;
                            }
                        } else {
                            y = y + speed;
                        }
                    } else {
                        y = y + speed;
                    }
                }else {
                    y = y + speed;
                }
            }

            /**
             * Moves the player speed*3 px per tick toward the lane on the side of the centre where
             * the last touch landed, clamped at the lane position. With speed 5 that is 15 px a
             * tick, and since touchX starts at 0 the car holds the left lane until touched.
             */
            private void carPozicion() {
                if (touchX<cell*5) {
                    if (x>cell*2) {
                        x = x - (speed*3);
                        if (x<cell*2) {
                            x =(cell*2);
                        }
                    }
                } else {
                    if (x<cell*5.5) {
                        x = x + (speed*3);
                        if (x>cell*5.5) {
                            x = cell*5.5f;
                        }
                    }
                }
            }
        }

        /**
         * Rivals return to their starting positions and speed and score reset, while the player
         * keeps its x; clearing avr resumes movement.
         */
        void obnulenie(){
            speed = 5;
            count = 0;
            car2.x = (float) (cell*5.5);
            car2.y = -5*cell;
            car3.x = cell*2;
            car3.y = -(5*cell+size.y*.7f);
            avr = 0;
            crashTouchX = 0;
        }

        /**
         * Because the touch x is recorded, a later touch at the same x, or no new touch, keeps
         * GameOver on screen.
         */
        void stop(){
            avr = 1;
            crashTouchX = touchX;
        }
    }
}
