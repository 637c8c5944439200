/*
 * Base class for the Robolectric UI tests. Each test gets a new CmsServer on a free port, with
 * ProductServer pointing at it and the session fields reset. The helpers drive the screens as a
 * user would, by visible text, typed fields and dialog buttons. waitFor lets the main looper and
 * the server's threads make progress together. The sign-in helpers build on each other:
 * pressSignIn, then signIn waits for the dashboard's sites, openSite picks a site and a button,
 * and openBlog waits for the first page of posts.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calmeren.adamlite.Apps.App;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cmsserver.CmsServer;

/**
 * Runs the app from its start against a fresh stand-in CMS server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CmsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which server.port() then reports. The data
        // file seeds the server's data.
        server = new CmsServer(0, "stubs/cms-server/data.json");
        // The API templates are built from this base, which is why tests can swap it out of
        // App.PostsApiUrl with replace.
        App.ProductServer = "http://localhost:" + server.port();
        // The App fields are static and outlive each test, so they are reset here to keep one
        // test's session out of the next.
        App.User = null;
        App.SiteId = -1;
    }

    /** Stops the server once the app has no call in flight, so no late answer reaches the next test. */
    @After
    public void stopServer() throws Exception {
        // A showing ProgressDialog is taken to mean that a request is still running.
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        server.stop();
    }

    /** Lets the main looper run until the condition holds, while the app's calls go on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each of 20 ms of looper time plus a 10 ms real sleep that lets other
        // threads answer. After that the test fails.
        for (int i = 0; i < 500; i++) {
            // idleFor advances the paused main looper's clock and runs any posted work that falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The view that shows this word as its text or its description. */
    protected static View find(Activity activity, String word) {
        return find(activity.getWindow().getDecorView(), word);
    }

    protected static View find(View root, String word) {
        ArrayList<View> views = new ArrayList<View>();
        // The first match is taken, so a word that several views contain picks whichever comes
        // first in the view tree.
        root.findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no view shows " + word, views.size() > 0);
        return views.get(0);
    }

    protected static void click(Activity activity, String word) {
        find(activity, word).performClick();
        // Running the looper after the click lets the work it posted finish before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest message or confirm box that shows, or null. */
    protected static AlertDialog messageBox() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the end finds the newest dialog. ProgressDialog extends AlertDialog, so
        // it has to be excluded on its own.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Waits for a message or confirm box and returns its text. */
    protected static String dialogText() throws Exception {
        waitFor(() -> messageBox() != null);
        return shadowOf(messageBox()).getMessage().toString();
    }

    /** Answers the showing confirm box with yes (or no), or closes the message box. */
    protected static void answer(boolean yes) throws Exception {
        waitFor(() -> messageBox() != null);
        // Closing a plain message box with yes works because its only button is the positive one.
        messageBox().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and brings that one up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps it from the
        // first call that returns one.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName().equals(type.getName()));
        // setup drives the activity through create, start, resume and becoming visible, so the
        // returned activity is on screen.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    protected static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the seeded editor's name and password on a fresh start and presses Sign in. */
    protected static LoginActivity pressSignIn() {
        LoginActivity login = start();
        type(login, R.id.usernameEditText, "editor");
        type(login, R.id.passwordEditText, "secret");
        click(login, "Sign in");
        return login;
    }

    /** Signs in as the seeded editor and returns the dashboard once it shows the sites. */
    protected DashBoardActivity signIn() throws Exception {
        LoginActivity login = pressSignIn();
        DashBoardActivity dash = next(login, DashBoardActivity.class);
        // sitesResponse is set once the sites call has been answered; without this wait a test
        // could type before the site list exists.
        waitFor(() -> dash.sitesResponse != null);
        return dash;
    }

    /** Picks a site on the dashboard and presses one of its buttons. */
    protected <T extends Activity> T openSite(String site, String button, Class<T> type) throws Exception {
        DashBoardActivity dash = signIn();
        type(dash, R.id.autoCompleteTexView, site);
        click(dash, button);
        return next(dash, type);
    }

    /** Opens the first site's posts and waits for the first page. */
    protected BlogActivity openBlog() throws Exception {
        BlogActivity blog = openSite("blog.calmeren.test", "Edit posts", BlogActivity.class);
        // postsResponse stays null until the first page arrives.
        waitFor(() -> blog.postsResponse != null);
        return blog;
    }
}
