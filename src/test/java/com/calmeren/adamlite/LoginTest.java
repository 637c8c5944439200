/*
 * Drives the sign-in screen under Robolectric with AppTest's helpers and its in-process server.
 * Each test starts a LoginActivity, types a name and password, presses Sign in, and then checks
 * the next activity, the UserInfo preferences, App's static user fields or the dialog text. Some
 * tests change App's static server addresses or the server's key partway through, and the later
 * steps of the same test run against those changed values.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.calmeren.adamlite.Apps.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    @Test
    public void startShowsTheVersionInItsFont() {
        // The label is checked for its text and for the font asset its typeface was created from,
        // which the Robolectric shadow reports as the family name.
        LoginActivity login = start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        TextView version = login.findViewById(R.id.txtVersion);
        assertEquals("Version 1.0", version.getText().toString());
        assertEquals("Fonts/ARIALBD.TTF", shadowOf(version.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void rememberMeKeepsTheNameAndPasswordForTheNextStart() throws Exception {
        // After a sign-in made by pressSignIn, the UserInfo preferences must hold no password.
        LoginActivity login = pressSignIn();
        next(login, DashBoardActivity.class);
        assertEquals(null, login.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("password", null));

        login = start();
        // Ticking Remember me before signing in is what makes the next start fill in both fields.
        click(login, "Remember me");
        type(login, R.id.usernameEditText, "editor");
        type(login, R.id.passwordEditText, "secret");
        click(login, "Sign in");
        next(login, DashBoardActivity.class);

        LoginActivity again = start();
        assertEquals("editor", ((EditText) again.findViewById(R.id.usernameEditText)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.passwordEditText)).getText().toString());
        // Unticking the box on the filled-in screen clears the stored values at once, before any
        // new sign-in.
        click(again, "Remember me");
        SharedPreferences kept = again.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Joining the two values proves that both keys hold empty strings and are not absent: a
        // missing key would return null, and null + null reads "nullnull", not "".
        assertEquals("", kept.getString("userName", null) + kept.getString("password", null));
        assertEquals("", ((EditText) start().findViewById(R.id.usernameEditText)).getText().toString());
    }

    @Test
    public void signInStoresTheUserAndOpensTheDashboard() throws Exception {
        // A successful sign-in copies the server's user, name "editor" and id 7, into App.User
        // before the dashboard opens.
        DashBoardActivity dash = signIn();
        assertEquals("editor", App.User.userName);
        assertEquals(7, App.User.id);
        // The dashboard shows the name upper-cased, so "editor" becomes "EDITOR".
        assertEquals("EDITOR", ((TextView) dash.findViewById(R.id.dash_board_user_text_view)).getText().toString());
    }

    @Test
    public void signInFailuresShowTheirMessage() throws Exception {
        LoginActivity login = start();
        // With both fields empty, the check fails before any request is sent and the app's own
        // message appears. answer(true) dismisses each dialog before the next attempt.
        click(login, "Sign in");
        assertEquals(login.getString(R.string.login_message_username_password_empty), dialogText());
        answer(true);

        type(login, R.id.usernameEditText, "editor");
        type(login, R.id.passwordEditText, "wrong");
        click(login, "Sign in");
        // A wrong password returns the server's own refusal text.
        assertEquals("Wrong user name or password", dialogText());
        answer(true);

        // Once the server's key changes, the server refuses the request, and the client reports
        // the status code as "Got 403 error".
        server.secretKey = "another key";
        type(login, R.id.passwordEditText, "secret");
        click(login, "Sign in");
        assertEquals("Got 403 error", dialogText());
        answer(true);

        // Nothing listens at this address, so the failure is reported as a connection problem and
        // no activity is started.
        App.ProductServer = "http://localhost:1";
        click(login, "Sign in");
        assertEquals("Please check your internet connection", dialogText());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void devAndStgPasswordsSignInOnThoseServers() throws Exception {
        // The product field now points at an address with nothing behind it, and the test server's
        // address moves to DevServer. Only the dev password's route can reach the server, and
        // SitesApiUrl confirms that the dev server was chosen.
        String stand_in = App.ProductServer;
        App.ProductServer = "http://localhost:1";
        App.DevServer = stand_in;
        LoginActivity login = start();
        type(login, R.id.usernameEditText, "editor");
        type(login, R.id.passwordEditText, "dev_secret");
        click(login, "Sign in");
        next(login, DashBoardActivity.class);
        assertTrue(App.SitesApiUrl.startsWith(stand_in));

        // The same swap routes the stg password to StgServer while the dev field points nowhere.
        App.DevServer = "http://localhost:1";
        App.StgServer = stand_in;
        login = start();
        type(login, R.id.usernameEditText, "editor");
        type(login, R.id.passwordEditText, "stg_secret");
        click(login, "Sign in");
        next(login, DashBoardActivity.class);
    }
}
