/*
 * Drives the racing game in a Robolectric activity on a 360x640 dp screen and checks its layout,
 * steering, scoring, crashes and restart through the Game view's fields. Each test gets a fresh
 * activity from the field initialisers, which find the Game as the first child of the content
 * view's RelativeLayout and the banner as the second. The game's timer moves the cars while the
 * test runs, so tests either poll with await or freeze positions with pause before setting fields
 * and calling acceleration or avaria directly.
 */
package ru.belrilin.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so the Game exists and
     * its timer is already running when the fields below read it.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    MainActivity.Game game = (MainActivity.Game) layout.getChildAt(0);
    /**
     * Grid unit for every position in these tests; the asserts place the two lanes at x = cell * 2
     * and x = cell * 5.5f.
     */
    float cell = game.cell;

    @After
    public void stopTimer() {
        // Without this the timer would keep moving a finished test's game.
        game.timer.cancel();
    }

    void touch(int action, float x, float y) {
        // Single-pointer event with zero down and event times and meta state 0, sent straight to
        // the Game rather than through the window.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Polls the condition for up to ten seconds while the game's timer runs. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 5 ms; idling the main looper lets work posted to it run between checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            // Fails the test after ten seconds instead of hanging.
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stops the game's timer and lets a tick in progress finish, so positions stay where set. */
    void pause() throws InterruptedException {
        game.timer.cancel();
        Thread.sleep(50);
    }

    @Test
    public void startsPortraitFullScreenWithBannerOverTheRoad() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        int[] rules = ((RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams()).getRules();
        assertTrue(layout.getChildAt(1) instanceof AdView);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        // Player starts in the left lane, its y plus five cells matching the screen height within
        // a pixel; both opponents start above the screen.
        assertEquals(cell * 2, game.car.x, 0);
        assertEquals(game.size.y, game.car.y + cell * 5, 1);
        assertTrue(game.car2.y < 0 && game.car3.y < 0);
    }

    @Test
    public void closingTheGameStopsItsTimer() throws InterruptedException {
        controller.destroy();
        // Lets a tick already under way finish before the first reading, so only later ticks could
        // change car2.
        Thread.sleep(50);
        float y = game.car2.y;
        Thread.sleep(100);
        assertEquals(y, game.car2.y, 0);
    }

    @Test
    public void heldFingerRacesAnOpponentPastForAPoint() throws InterruptedException {
        // Parks car3 ten screens up so only car2 can reach the player and score.
        game.car3.y = -10 * game.size.y;
        // A press one cell right of the player's x and one cell above the bottom edge counts as a
        // finger on the car, which boosts opponents.
        touch(MotionEvent.ACTION_DOWN, game.car.x + cell, game.size.y - cell);
        await(() -> game.count == 1);
        pause();
        // The point came without a crash, and car2 is back above the screen in one of the two
        // lanes.
        assertEquals(0, game.avr, 0);
        assertTrue(game.car2.y < 0);
        assertTrue(game.car2.x == cell * 2 || game.car2.x == cell * 5.5f);
    }

    @Test
    public void touchSteersToTheTouchedHalfAndStopsAtTheLane() throws InterruptedException {
        game.car2.y = -10 * game.size.y;
        // car2 is parked far up so no crash interrupts steering; an UP at x = cell * 5 counts as
        // the right half.
        touch(MotionEvent.ACTION_UP, cell * 5, game.size.y / 2);
        await(() -> game.car.x == cell * 5.5f);
        // One pixel left of cell * 5 is already the left half, so the car returns to cell * 2.
        touch(MotionEvent.ACTION_UP, cell * 5 - 1, game.size.y / 2);
        await(() -> game.car.x == cell * 2);
    }

    @Test
    public void fingerOnThePlayerCarInTheBottomBandBoostsOpponents() throws InterruptedException {
        // With the timer stopped, each acceleration call below is the only thing moving car2.
        pause();
        float y = game.car2.y, x = game.car.x;
        touch(MotionEvent.ACTION_DOWN, x + cell, game.size.y - cell);
        game.car2.acceleration();
        // While the finger is on the car, one step moves car2 by 20.
        assertEquals(y += 20, game.car2.y, 0);
        // Three cells right is off the car, so the step falls back to game.speed.
        touch(MotionEvent.ACTION_MOVE, x + cell * 3, game.size.y - cell);
        game.car2.acceleration();
        assertEquals(y += game.speed, game.car2.y, 0);
        // Six cells above the bottom is out of the band, so again the normal speed.
        touch(MotionEvent.ACTION_MOVE, x + cell, game.size.y - cell * 6);
        game.car2.acceleration();
        assertEquals(y += game.speed, game.car2.y, 0);
        // Lifting the finger ends the boost too.
        touch(MotionEvent.ACTION_UP, x + cell, game.size.y - cell);
        game.car2.acceleration();
        assertEquals(y + game.speed, game.car2.y, 0);
    }

    @Test
    public void crashEndsTheRace() throws InterruptedException {
        // car2 in the player's lane nine cells above the bottom is past the ten-cell crash line,
        // so the next tick collides.
        game.car2.x = cell * 2;
        game.car2.y = game.size.y - cell * 9;
        await(() -> game.avr == 1);
        float y = game.car2.y;
        // Once crashed, the timer no longer moves car2.
        Thread.sleep(100);
        assertEquals(y, game.car2.y, 0);
    }

    @Test
    public void touchAtANewSpotRestartsAfterACrash() throws InterruptedException {
        // After the crash, a touch that differs from this one only in y leaves the game crashed,
        // while one that differs in x restarts it.
        touch(MotionEvent.ACTION_UP, cell, cell);
        // Non-default speed and score make the reset to 5 and 0 visible.
        game.speed = 9;
        game.count = 7;
        game.car2.x = cell * 2;
        game.car2.y = game.size.y - cell * 9;
        await(() -> game.avr == 1);
        touch(MotionEvent.ACTION_UP, cell, cell * 3);
        Thread.sleep(100);
        assertEquals(1, game.avr, 0);
        touch(MotionEvent.ACTION_UP, cell * 2, cell);
        await(() -> game.avr == 0);
        pause();
        assertEquals(0, game.count);
        assertEquals(5, game.speed, 0);
        // Restart puts car2 in the right lane about five cells above the top and car3 in the left
        // lane a further 0.7 screen heights up, each within one cell.
        assertEquals(cell * 5.5f, game.car2.x, 0);
        assertEquals(cell * 2, game.car3.x, 0);
        assertEquals(-5 * cell, game.car2.y, cell);
        assertEquals(-(5 * cell + game.size.y * .7f), game.car3.y, cell);
    }

    @Test
    public void eachPassedOpponentSpeedsTheRaceUp() throws InterruptedException {
        // One pixel above the bottom, car2 is about to leave the screen, which scores the point.
        game.car2.y = game.size.y - 1;
        await(() -> game.count == 1);
        pause();
        // One passed opponent raises speed from 5 to 5.4, and the other opponent then steps by the
        // new speed.
        assertEquals(5.4f, game.speed, 1e-4);
        float y = game.car3.y;
        game.car3.acceleration();
        assertEquals(y + 5.4f, game.car3.y, 1e-4);
    }

    @Test
    public void opponentHitsOnlyInThePlayersLanePastTheCrashLine() throws InterruptedException {
        pause();
        // An opponent exactly on this line never hits; one pixel below it can.
        float line = game.size.y - cell * 10;
        for (MainActivity.Game.Car opponent : new MainActivity.Game.Car[] {game.car2, game.car3}) {
            // Opponent at cell * 2 hits a player at 4.4 cells but not 4.5, and at 5.5 cells hits
            // one at 3.1 but not 3: a hit needs under 2.5 cells of x distance.
            assertCrash(opponent, cell * 2, line + 1, cell * 4.4f, 1);
            assertCrash(opponent, cell * 2, line + 1, cell * 4.5f, 0);
            assertCrash(opponent, cell * 5.5f, line + 1, cell * 3.1f, 1);
            assertCrash(opponent, cell * 5.5f, line + 1, cell * 3, 0);
            assertCrash(opponent, cell * 2, line, cell * 2, 0);
        }
    }

    /**
     * Moves both opponents a screen up before placing the one under test, so the other cannot
     * cause the crash, then calls avaria directly instead of waiting for a tick.
     */
    void assertCrash(MainActivity.Game.Car opponent, float x, float y, float playerX, float avr) {
        game.avr = 0;
        game.car2.y = game.car3.y = -game.size.y;
        opponent.x = x;
        opponent.y = y;
        game.car.x = playerX;
        game.avaria();
        assertEquals(avr, game.avr, 0);
    }

    @Test
    public void centreDashesScrollWithinOnePeriod() throws InterruptedException {
        // The offset must stay within 2.5 cells of zero on every reading while the wait runs until
        // it goes below -2 cells.
        await(() -> {
            assertTrue(Math.abs(game.dashOffset) <= cell * 2.5);
            return game.dashOffset < -cell * 2;
        });
    }
}
