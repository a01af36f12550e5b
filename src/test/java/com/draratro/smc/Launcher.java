/*
 * Runs the app under Robolectric from main through JUnitCore, keeping its own stack of
 * ActivityControllers in place of the system's back stack. It reads commands from standard input
 * until the stack empties or input ends. step reads a command word: wait, back, open, click,
 * screen, web, qualifiers and media act on the device or the foreground window, and any other word
 * goes to PageBridge.exec as a page call. After each command settle idles the main looper, starts
 * the activities the app asked for, pops finished ones and gives new SurfaceViews their surface,
 * looping until nothing changes. It then prints the foreground activity if it changed, and run
 * prints the results PageBridge collected.
 */
package com.draratro.smc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import org.apache.cordova.engine.PageBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The README's start command: starts the app in Robolectric as a device would (the application
 * and the launcher activity that the manifest names), then plays the page and the user from
 * standard input, one line each, printing what comes back. Not a test: main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.LastWebView.class)
public class Launcher {
    /** Keeps the WebView last given a client, such as a page that is never shown (a logout page). */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * Static because each WebView has its own shadow; each setWebViewClient call replaces it,
         * so it holds the most recent one.
         */
        static WebView last;
        /**
         * Robolectric fills this with the WebView this shadow belongs to.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            // super keeps the client in the shadow, where web() later reads it through
            // getWebViewClient.
            super.setWebViewClient(client);
            last = real;
        }
    }

    /**
     * The top of the stack is the foreground activity's controller.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Compared by identity; a holder is added the first time it is seen, so surfaceCreated is sent
     * only once per holder.
     */
    private final Set<SurfaceHolder> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The foreground settle printed last, so each change is printed once.
     */
    private Activity shown;
    /**
     * The launcher intent; its component receives the intents built by open.
     */
    private Intent launch;
    private PageBridge page;

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        // Runs run() as a JUnit test, so the Robolectric runner sets up the application and the
        // shadows named in @Config.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 0 only when the run had no failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Stops once every activity has finished, even if input is left.
        while (!activities.isEmpty() && (line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            List<PageBridge.Result> results;
            try {
                results = step(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
                results = page.poll();
            }
            for (PageBridge.Result result : results) {
                System.out.println("result " + result);
            }
        }
    }

    /** Starts the application's launcher activity, whose page then plays the lines. */
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent the package manager resolves for the launcher activity of the app's own
        // package.
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        // The bridge is built on whichever activity is on top once the launch has settled.
        page = new PageBridge(activities.peek().get());
    }

    /** Plays one line; returns the results that Cordova sent back to the page meanwhile. */
    public List<PageBridge.Result> step(String line) throws Exception {
        // At most three parts: the command, the first argument and the rest with its spaces, e.g.
        // "media clip.mp4 5000" gives clip.mp4 and 5000.
        String[] words = line.trim().split("\\s+", 3);
        // Everything after the command word, spaces inside kept.
        String rest = line.trim().substring(words[0].length()).trim();
        switch (words[0]) {
            // Advances the main looper's clock by rest milliseconds, running whatever falls due.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); break;
            case "back": back(); break;
            // An ACTION_VIEW for the given URI, aimed at the launcher activity's component.
            case "open": start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setComponent(launch.getComponent())); break;
            case "click": click(rest); break;
            case "screen": screen(rest); break;
            case "web": web(rest); break;
            case "qualifiers": RuntimeEnvironment.setQualifiers(rest); break;
            // Registers a duration of words[2] milliseconds and no preparation delay for that data
            // source, for media players that later load it.
            case "media": ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(words[1]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(words[2]), 0)); break;
            // Any other word is a page call with words[0] and words[1] as its first two arguments
            // and "[]" as the third when none is given.
            default: page.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
        }
        // Lets the command's effects run before the results are polled.
        settle();
        return page.poll();
    }

    /** The activity in the foreground, null once the last has finished. */
    public Activity foreground() {
        return shown;
    }

    /** Runs what is due on the main looper, starts the activities the app asked for, drops the finished ones. */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            // Activity starts the app requests are only recorded by the application shadow; each
            // one is taken here and started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            changed = started != null;
            if (changed) {
                // start calls settle itself, so this nests until that start has settled.
                start(started);
            } else if (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                // A finished top goes through pause, stop and destroy, and the one beneath is
                // restarted and resumed, as on a device.
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
                changed = true;
            } else if (!activities.isEmpty()) {
                // Surfaces are checked only once no start or finish is waiting; new ones repeat
                // the loop, since their callbacks may change the views.
                changed = createSurfaces();
            }
        }
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        if (top != shown) {
            shown = top;
            System.out.println("foreground " + (top == null ? "none" : top.getClass().getName()));
        }
    }

    /** Gives each SurfaceView newly shown its surface, as the device's compositor does: its callbacks hear of it. */
    private boolean createSurfaces() {
        List<SurfaceView> shownViews = new ArrayList<>();
        // The predicate never matches: for a new holder both adds return true and the negation
        // gives false, so find walks the whole shown tree and gathers each SurfaceView whose
        // holder is new.
        find(window().getDecorView(), at -> at instanceof SurfaceView
                && surfaces.add(((SurfaceView) at).getHolder()) && !shownViews.add((SurfaceView) at));
        for (SurfaceView view : shownViews) {
            // A copy of the callbacks is iterated, so a callback that registers or removes others
            // while being told does not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks())) {
                callback.surfaceCreated(view.getHolder());
            }
        }
        return !shownViews.isEmpty();
    }

    /** Delivers an intent as the system does: to the top activity when it is singleTop, else to a new one. */
    private void start(Intent intent) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = intent.resolveActivity(pm);
        // An intent no activity handles is reported and dropped.
        if (component == null) {
            System.out.println("no activity for " + intent);
            return;
        }
        ActivityController<? extends Activity> top = activities.peek();
        // Same component on top and single-top: the top activity receives onNewIntent instead of a
        // new instance being created.
        if (top != null && top.get().getComponentName().equals(component) && singleTop(pm, component, intent)) {
            top.newIntent(intent);
        } else {
            if (top != null) {
                // The old top is paused before the new one is built and stopped after it is set
                // up, the order a device uses for the activity being covered.
                top.pause();
            }
            // setup takes the new activity, built with the intent, through create, start and
            // resume.
            activities.push(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
            if (top != null) {
                top.stop();
            }
        }
        // Lets whatever the start caused run before returning.
        settle();
    }

    private static boolean singleTop(PackageManager pm, ComponentName component, Intent intent) {
        try {
            // Either the manifest's launchMode or the intent's FLAG_ACTIVITY_SINGLE_TOP makes the
            // delivery single-top.
            return pm.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component counts as not single-top.
            return false;
        }
    }

    /** The foreground window: the top activity's, or that of the last dialog it shows. */
    private Window window() {
        Activity top = activities.peek().get();
        Window window = top.getWindow();
        // Later dialogs override earlier ones, so the last one that is still showing and belongs
        // to the top activity wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.isShowing() ? dialog.getContext() : null;
            // Unwraps ContextWrapper layers, such as a themed context, until the activity itself
            // or a plain context is reached.
            while (owner instanceof ContextWrapper && owner != top) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner == top) {
                window = dialog.getWindow();
            }
        }
        return window;
    }

    private void back() {
        Window.Callback target = window().getCallback();
        // A down and an up event, as a key press delivers them, sent to the foreground window's
        // callback.
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void click(String name) {
        // App resource ids carry a package byte above 0xFFFFFF while generated ids stay below it,
        // so only real resource ids are looked up by entry name; any other view matches when it is
        // a TextView whose text equals name.
        View view = find(window().getDecorView(), at -> at.getId() > 0xFFFFFF
                && name.equals(at.getResources().getResourceEntryName(at.getId()))
                || at instanceof TextView && name.contentEquals(((TextView) at).getText()));
        if (view == null) {
            System.out.println("no view " + name);
            return;
        }
        // Walks up from the match: an item in an AdapterView gets an item click at its position,
        // otherwise the first clickable view gets performClick, e.g. a label inside a clickable
        // layout clicks the layout.
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            if (at.isClickable()) {
                at.performClick();
                return;
            }
        }
    }

    /** The foreground dialog's web page goes to url, as its client sees it; else the last WebView given a client. */
    private void web(String url) {
        Window window = window();
        // When the foreground window is the activity's own, no dialog is on top and the last
        // WebView given a client is used.
        View shown = window == activities.peek().get().getWindow() ? null
                : find(window.getDecorView(), at -> at instanceof WebView);
        WebView view = shown != null ? (WebView) shown : LastWebView.last;
        // The client is asked first, as for a navigation the page starts; the view loads the url
        // only if the client declines it.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /** The first shown view that matches. */
    private static View find(View view, Predicate<View> match) {
        // A hidden view hides its whole subtree, so nothing under it can match.
        if (!view.isShown()) {
            return null;
        }
        // Depth-first, parent before children, so the first match in drawing order wins.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screen(String file) throws Exception {
        View root = window().getDecorView();
        // Sized to the decor view's laid-out size; createBitmap throws when either side is 0.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from GraphicsMode NATIVE, set on the class.
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
