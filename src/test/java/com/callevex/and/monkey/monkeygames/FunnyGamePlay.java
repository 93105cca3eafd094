/*
 * Drives the app from the command line. play() launches it and turns each word of the taps system
 * property into a click, back press, dialog button or lifecycle change. After each step it lets
 * five seconds of app time pass and prints one status line. At the end it draws the window into
 * target/screen.png, with any dialog still showing centred over it; NATIVE graphics mode makes
 * that drawing produce real pixels. The static helpers start, launch, run and middleRow, and the
 * TextToast shadow, are shared with FunnyGameActivityTest.
 */
package com.callevex.and.monkey.monkeygames;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric hosts the app as a device would, launched from the manifest's launcher
 * intent, and plays the taps of -Dtaps: bet, spin, stop, back, yes, no, pause, resume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FunnyGamePlay.TextToast.class)
public class FunnyGamePlay {

    /** Robolectric's Toast builds no view; at target 29 a device gives makeText its text view. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        /**
         * Replaces Toast.makeText while this shadow is configured.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Creates the toast through ShadowToast so ShadowToast can still report its text.
            Toast toast = ShadowToast.makeText(context, text, duration);
            // Attaches the framework's standard text layout, so getView() returns a group whose
            // first child is the TextView.
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    /**
     * The app as its launcher intent starts it. The media info provider lets the music play; its
     * long duration keeps the shadow from looping, which doubles its pending events each pass.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<FunnyGameActivity> start() throws Exception {
        // The provider answers for every data source with a duration of Integer.MAX_VALUE ms and
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        Context app = RuntimeEnvironment.getApplication();
        // The app is started by whatever activity its manifest marks as launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the intent's component; the cast to FunnyGameActivity
        // is unchecked.
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity((Class<FunnyGameActivity>) activity, intent);
    }

    /** Starts the app and brings it to the foreground, as a tap on its icon does. */
    static ActivityController<FunnyGameActivity> launch() throws Exception {
        // setup() runs create, start, postCreate, resume and visible; idle then runs the tasks
        // those steps posted.
        ActivityController<FunnyGameActivity> game = start().setup();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Lets the app's clock run 5 s so the game settles. */
    static void run() {
        // Advances the paused looper's clock and runs every task that falls due within those five
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Clicks only a view a user could reach, one that is shown and enabled; otherwise it prints
     * why the tap did nothing.
     */
    static void tap(View v, String name) {
        if (v.isShown() && v.isEnabled()) {
            v.performClick();
        } else {
            System.out.println(name + ": not shown or not enabled");
        }
    }

    @Test
    public void play() throws Exception {
        ActivityController<FunnyGameActivity> game = launch();
        FunnyGameActivity a = game.get();
        show(a, "start");
        // With no taps property, the split of the empty string yields one empty name, which is
        // skipped.
        for (String name : System.getProperty("taps", "").trim().split("\\s+")) {
            // The dialog is checked before every tap, since back can open it and yes or no can
            // close it.
            AlertDialog dialog = openDialog();
            if (name.isEmpty()) {
                continue;
            } else if (dialog != null && (name.equals("bet") || name.equals("spin") || name.equals("stop") || name.equals("back"))) {
                System.out.println(name + ": the open dialog takes it, and it can't be cancelled");
            } else if (name.equals("bet")) {
                tap(a.btnBet, name);
            } else if (name.equals("spin") || name.equals("stop")) {
                tap(a.btnSpin, name);
            } else if (name.equals("back")) {
                a.onBackPressed();
            } else if (name.equals("yes") || name.equals("no")) {
                if (dialog != null) {
                    tap(dialog.getButton(name.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE), name);
                } else {
                    System.out.println(name + ": no dialog is open");
                }
            } else if (name.equals("pause")) {
                // pause runs onPause and onStop, the way leaving the app does.
                game.pause().stop();
            } else if (name.equals("resume")) {
                // resume runs onRestart, onStart and onResume.
                game.restart().resume();
            } else {
                System.out.println(name + ": unknown tap");
                // An unknown name skips both run and the status line.
                continue;
            }
            run();
            show(a, name);
        }
        View window = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        window.draw(canvas);
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            // Centres the dialog by half the size difference; a 1080x1920 window and an 800x400
            // box shift the canvas by (140, 760).
            canvas.translate((window.getWidth() - box.getWidth()) / 2f, (window.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The path is relative to the working directory, and each run overwrites the file.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the most recent dialog is checked, and only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The items of the middle row, in reel order. */
    static List<ImageView> middleRow(FunnyGameActivity a) {
        List<ImageView> row = new ArrayList<>();
        for (List<ImageView> reel : a.items) {
            for (ImageView v : reel) {
                // An item belongs to the middle row when its y lies strictly between 0.5 and 1.5
                // item heights; with itemHeight 100 that is y in (50, 150). Reels are visited in
                // list order.
                if (v.getY() > a.itemHeight * 0.5f && v.getY() < a.itemHeight * 1.5f) {
                    row.add(v);
                }
            }
        }
        return row;
    }

    /**
     * Prints one status line for the step: cash, bet, button, middle-row tags, last toast, dialog
     * message, music state and volume, navigation flag, and whether the app is finishing.
     */
    static void show(FunnyGameActivity a, String name) {
        StringBuilder row = new StringBuilder();
        for (ImageView v : middleRow(a)) {
            row.append(v.getTag()).append(' ');
        }
        AlertDialog dialog = openDialog();
        ShadowMediaPlayer music = shadowOf(a.mp);
        System.out.printf("%-6s | %s | %s | %s %s | row %s| toast: %s | dialog: %s | music: %s at %.1f | navigation %s%s%n", name,
                ((TextView) a.findViewById(R.id.txtCash)).getText(), a.btnBet.getText(), a.btnSpin.getText(),
                a.btnSpin.isEnabled() ? "enabled" : "disabled", row, ShadowToast.getTextOfLatestToast(),
                dialog != null ? shadowOf(dialog).getMessage() : "-", music.getState(),
                music.getLeftVolume(), (a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 ? "hidden" : "shown", a.isFinishing() ? " | app closed" : "");
    }
}
