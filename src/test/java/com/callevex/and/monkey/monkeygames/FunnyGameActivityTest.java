/*
 * Robolectric tests of the slot game screen. Each test launches the app with the FunnyGamePlay
 * helpers, clicks its views, idles the main looper, and then reads back labels, enabled states,
 * reel drawables, toasts, dialogs, music volume and system UI flags. The run helper advances the
 * paused main looper five seconds, so the animations posted by a tap finish. Several tests read or
 * set the activity's fields such as items, speeds, action and cash directly, or call checkResult.
 * The TextToast shadow is registered so toasts carry a real text view whose gravity can be
 * checked.
 */
package com.callevex.and.monkey.monkeygames;

import static com.callevex.and.monkey.monkeygames.FunnyGamePlay.launch;
import static com.callevex.and.monkey.monkeygames.FunnyGamePlay.middleRow;
import static com.callevex.and.monkey.monkeygames.FunnyGamePlay.run;
import static com.callevex.and.monkey.monkeygames.FunnyGamePlay.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FunnyGamePlay.TextToast.class)
public class FunnyGameActivityTest {

    /**
     * Reads the cash label as shown, for example "Cash: 200" right after launch.
     */
    static String cash(FunnyGameActivity a) {
        return ((TextView) a.findViewById(R.id.txtCash)).getText().toString();
    }

    /** True when every reel shows the images of its tags, the "_move" ones when moving. */
    static boolean shows(FunnyGameActivity a, String suffix) {
        // Resolves each item's expected drawable from its tag, so tag 3 with suffix "_move" names
        // item3_move; getIdentifier returns 0 when no drawable has that name.
        for (List<ImageView> reel : a.items) {
            for (ImageView v : reel) {
                int id = a.getResources().getIdentifier("item" + v.getTag() + suffix, "drawable", a.getPackageName());
                // Compares against the resource id that Robolectric's drawable shadow recorded
                // when the image was loaded.
                if (shadowOf(v.getDrawable()).getCreatedFromResId() != id) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void launcherStartsTheGameWithFiveFramedReels() throws Exception {
        FunnyGameActivity a = launch().get();
        assertEquals("Cash: 200", cash(a));
        assertEquals("Bet: 10", a.btnBet.getText().toString());
        assertEquals("SPIN", a.btnSpin.getText().toString());
        assertTrue(a.btnSpin.isShown() && a.btnSpin.isEnabled());
        // The frame group holds one view per reel and the items group holds all their images: five
        // reels of eight items gives 40 children.
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.frame)).getChildCount());
        assertEquals(5 * 8, ((ViewGroup) a.findViewById(R.id.items)).getChildCount());
        assertTrue(shows(a, ""));
    }

    @Test
    public void betStepsByTenAndWrapsAfterFifty() throws Exception {
        FunnyGameActivity a = launch().get();
        for (String bet : new String[] {"Bet: 20", "Bet: 30", "Bet: 40", "Bet: 50", "Bet: 10"}) {
            a.btnBet.performClick();
            assertEquals(bet, a.btnBet.getText().toString());
        }
    }

    @Test
    public void spinChargesTheBetAndOffersStopAtFullSpeed() throws Exception {
        FunnyGameActivity a = launch().get();
        // The tap takes the bet at once, 200 - 10 = 190, and locks both buttons while the reels
        // speed up.
        a.btnSpin.performClick();
        assertEquals("Cash: 190", cash(a));
        assertFalse(a.btnSpin.isEnabled() || a.btnBet.isEnabled());
        // After five seconds the reels are at full speed: the spin button has become an enabled
        // STOP, bet stays locked, and every item shows its _move image.
        run();
        assertEquals("STOP", a.btnSpin.getText().toString());
        assertTrue(a.btnSpin.isEnabled());
        assertFalse(a.btnBet.isEnabled());
        assertTrue(shows(a, "_move"));
    }

    @Test
    public void stopHaltsTheReelsLeftToRightAndPaysTheMiddleRow() throws Exception {
        FunnyGameActivity a = launch().get();
        a.btnSpin.performClick();
        run();
        a.btnSpin.performClick();
        assertFalse(a.btnSpin.isEnabled());
        // Waits until the activity's action list is empty, stepping 10 ms at a time so each
        // intermediate set of speeds is checked.
        while (!a.action.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (int i = 1; i < a.speeds.size(); i++) {
                // A reel may have speed 0 only if the reel to its left also has speed 0, so reels
                // stop left to right; for example, speeds [0, 0, 5, 5, 5] pass and [0, 5, 0, 5, 5]
                // fail.
                assertTrue(a.speeds.get(i) != 0 || a.speeds.get(i - 1) == 0);
            }
        }
        assertTrue(shows(a, ""));
        List<ImageView> row = middleRow(a);
        int count = 0;
        for (int i = 0; i < row.size(); i++) {
            // Counts each middle-row item whose tag matches the item to its left or right; for
            // tags 2 2 7 1 1 that is four items, so cash becomes 190 + 4 * 10 = 230.
            if (i > 0 && row.get(i).getTag() == row.get(i - 1).getTag() || i < row.size() - 1 && row.get(i).getTag() == row.get(i + 1).getTag()) {
                count++;
            }
        }
        assertEquals("Cash: " + (190 + 10 * count), cash(a));
        // Another five seconds lets the win display finish, after which spin reads SPIN and both
        // buttons are enabled again.
        run();
        assertEquals("SPIN", a.btnSpin.getText().toString());
        assertTrue(a.btnSpin.isEnabled() && a.btnBet.isEnabled());
    }

    @Test
    public void middleRowPaysBetTimesItemsEqualToANeighbour() throws Exception {
        FunnyGameActivity a = launch().get();
        // One tap raises the bet to 20 before the rows are scored.
        a.btnBet.performClick();
        // Tags are written straight into the middle row and checkResult is called without a spin.
        // In {3, 3, 5, 3, 3}, four items equal a neighbour, 4 * 20 = 80, so cash goes from 200 to
        // 280 and stays there for the second row.
        int[][] rows = {{3, 3, 5, 3, 3}, {0, 1, 2, 3, 4}};
        int[] cash = {200 + 4 * 20, 200 + 4 * 20}; // the second row pays nothing
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < 5; i++) {
                middleRow(a).get(i).setTag(rows[r][i]);
            }
            // Spin is disabled first so the test can see whether checkResult enables it.
            a.btnSpin.setEnabled(false);
            a.checkResult();
            assertEquals("Cash: " + cash[r], cash(a));
            // A winning row leaves spin disabled until the looper runs; a row with no pair enables
            // it at once.
            assertEquals(r == 1, a.btnSpin.isEnabled());
            run();
            assertTrue(a.btnSpin.isEnabled());
        }
    }

    @Test
    public void spinWithCashBelowTheBetShowsACentredToastAndChargesNothing() throws Exception {
        FunnyGameActivity a = launch().get();
        // Cash is set below the default bet of 10.
        a.cash = 5;
        // The first item's y is kept to show later that the reels never moved.
        float y = a.items.get(0).get(0).getY();
        a.btnSpin.performClick();
        run();
        assertEquals(a.getString(R.string.error_cash), ShadowToast.getTextOfLatestToast());
        // The toast view is the one TextToast attached; its first child is the text, which must be
        // centred.
        TextView text = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(Gravity.CENTER, text.getGravity());
        assertEquals(5, a.cash);
        assertEquals(y, a.items.get(0).get(0).getY(), 0);
        assertTrue(a.btnSpin.isEnabled());
    }

    @Test
    public void backAsksToExitNoKeepsPlayingYesCloses() throws Exception {
        FunnyGameActivity a = launch().get();
        // Back opens a confirmation dialog with a centred message instead of finishing.
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(Gravity.CENTER, message.getGravity());
        // No dismisses the dialog and the game goes on; a second back followed by Yes finishes the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run();
        assertFalse(dialog.isShowing() || a.isFinishing());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        assertTrue(a.isFinishing());
    }

    @Test
    public void musicStartsMutedAndSoundsFollowTheForeground() throws Exception {
        // After create() alone the music is already playing at volume 0; the remaining lifecycle
        // steps raise it to 0.2.
        ActivityController<FunnyGameActivity> game = start().create();
        FunnyGameActivity a = game.get();
        assertTrue(a.mp.isPlaying());
        assertEquals(0f, shadowOf(a.mp).getLeftVolume(), 0);
        game.start().postCreate(null).resume().visible();
        assertEquals(0.2f, shadowOf(a.mp).getLeftVolume(), 0);
        // playedSounds is a private list of Robolectric's SoundPool shadow, read by reflection.
        List<?> played = ReflectionHelpers.getField(shadowOf(a.sndpool), "playedSounds");
        // While paused, the music drops to volume 0 and a full spin and stop plays no sound; after
        // resume the next spin plays exactly one.
        game.pause();
        assertEquals(0f, shadowOf(a.mp).getLeftVolume(), 0);
        a.btnSpin.performClick();
        run();
        a.btnSpin.performClick();
        run();
        assertEquals(0, played.size());
        game.resume();
        a.btnSpin.performClick();
        assertEquals(1, played.size());
    }

    @Test
    public void navigationIsHiddenOnFocusAndOnSystemUiChange() throws Exception {
        ActivityController<FunnyGameActivity> game = launch();
        View decor = game.get().getWindow().getDecorView();
        // These are the three flags the activity must set; masking ignores any other flags the
        // decor view carries.
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Flags are cleared before each trigger so the assertion sees them set again, first by
        // window focus and then by a visibility change dispatched on the root view.
        decor.setSystemUiVisibility(0);
        game.windowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        game.get().findViewById(R.id.root).dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}
