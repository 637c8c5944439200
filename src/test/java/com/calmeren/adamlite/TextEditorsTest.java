/*
 * Drives the app's text editors under Robolectric and checks what each one hands back. The editors
 * covered are the one-line title editor, the body editor whose buttons add style, alignment and
 * bullet spans, the WebView body page that answers through a JavaScript interface, and the title
 * field that keeps its label. An editor is opened either through NewPostActivity's button, by
 * reading the intent that the post starts, or directly from an intent with "value" and "action"
 * extras. Each test then reads the result code and the "result" extra after Save or back,
 * answering any confirm dialog before it reads the result.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.calmeren.adamlite.Commons.HEditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TextEditorsTest extends AppTest {

    /** Opens EditTextAcitivity from the new post's title field, as the app does. */
    EditTextAcitivity titleEditor(String title) throws Exception {
        NewPostActivity post = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        post.setTitle(title);
        ((ViewGroup) post.title.getParent()).getChildAt(1).performClick();
        // The started intent is only recorded, not launched, so it is built by hand below with
        // exactly the extras the post sent.
        Intent started = shadowOf(post).getNextStartedActivity();
        assertEquals(title, started.getStringExtra("value"));
        return Robolectric.buildActivity(EditTextAcitivity.class, started).setup().get();
    }

    @Test
    public void editOneTextAndSaveItAfterAConfirm() throws Exception {
        EditTextAcitivity editor = titleEditor("Old title");
        // With the text unchanged, Save finishes at once with RESULT_CANCELED, and no dialog is
        // answered.
        click(editor, "Save");
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        // A changed text makes Save ask first, and only a yes gives RESULT_OK with the new text in
        // the "result" extra.
        editor = titleEditor("Old title");
        type(editor, R.id.edit_text, "New title");
        click(editor, "Save");
        assertEquals(editor.getString(R.string.confirm_save), dialogText());
        answer(true);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("New title", shadowOf(editor).getResultIntent().getStringExtra("result"));

        // Back with unsaved changes asks as well: a no cancels, and a yes returns the typed text
        // just as Save would.
        editor = titleEditor("Old title");
        type(editor, R.id.edit_text, "Other title");
        editor.onBackPressed();
        answer(false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        editor = titleEditor("Old title");
        type(editor, R.id.edit_text, "Other title");
        editor.onBackPressed();
        answer(true);
        assertEquals("Other title", shadowOf(editor).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void theBodyButtonsChangeTheSpansAndSaveReturnsHtml() throws Exception {
        Intent intent = new Intent().putExtra("value", "<p>Hello world</p>").putExtra("action", "body");
        EditTextAcitivity editor = Robolectric.buildActivity(EditTextAcitivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.edit_text);
        // The paragraph tags leave no characters before the text, so 0 to 5 is "Hello".
        text.setSelection(0, 5);
        click(editor, "B");
        // The selection is given backwards, anchor 11 and cursor 6, yet the assertions expect the
        // italic span from 6, so the button orders the ends and styles "world".
        text.setSelection(11, 6);
        click(editor, "I");
        text.setSelection(2);
        click(editor, "Centre");
        click(editor, "Right");
        click(editor, "Left");
        click(editor, "Bullet");

        Editable spans = text.getText();
        StyleSpan[] styles = spans.getSpans(0, spans.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals(0, spans.getSpanStart(styles[0]));
        assertEquals(5, spans.getSpanEnd(styles[0]));
        assertEquals(Typeface.ITALIC, styles[1].getStyle());
        assertEquals(6, spans.getSpanStart(styles[1]));
        // Three alignment spans are expected, in click order, so each click adds a span rather
        // than replacing the one before.
        AlignmentSpan[] alignments = spans.getSpans(0, spans.length(), AlignmentSpan.class);
        assertEquals(Layout.Alignment.ALIGN_CENTER, alignments[0].getAlignment());
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alignments[1].getAlignment());
        assertEquals(Layout.Alignment.ALIGN_NORMAL, alignments[2].getAlignment());
        assertEquals(11, spans.getSpanEnd(alignments[0]));
        assertEquals(1, spans.getSpans(0, spans.length(), BulletSpan.class).length);

        click(editor, "Save");
        answer(true);
        String html = shadowOf(editor).getResultIntent().getStringExtra("result");
        // Only the two tags are checked, not the whole markup around them.
        assertTrue(html, html.contains("<b>Hello</b>") && html.contains("<i>world</i>"));
    }

    @Test
    public void typingInTheBodyIsKeptByTheButtonsSaveAndBack() throws Exception {
        Intent intent = new Intent().putExtra("value", "<p>Hello world</p>").putExtra("action", "body");
        EditTextAcitivity editor = Robolectric.buildActivity(EditTextAcitivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.edit_text);
        // Inserting " there" at 5 gives "Hello there world", so 6 to 11 below is "there".
        text.getText().insert(5, " there");
        text.setSelection(6, 11);
        click(editor, "B");
        // Text typed after a button press must still reach the saved HTML.
        text.getText().append("!");
        click(editor, "Save");
        answer(true);
        String html = shadowOf(editor).getResultIntent().getStringExtra("result");
        assertTrue(html, html.contains("Hello <b>there</b> world") && html.contains("!"));

        // A fresh editor from the same intent starts again from "Hello world"; back with a yes
        // must keep the typed "Bye".
        editor = Robolectric.buildActivity(EditTextAcitivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_text)).getText().append("Bye");
        editor.onBackPressed();
        answer(true);
        html = shadowOf(editor).getResultIntent().getStringExtra("result");
        assertTrue(html, html.contains("Bye"));
    }

    @Test
    public void theLineButtonsTakeTheCursorsLine() throws Exception {
        Intent intent = new Intent().putExtra("value", "ab<br>cd<br>ef").putExtra("action", "body");
        EditTextAcitivity editor = Robolectric.buildActivity(EditTextAcitivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.edit_text);
        // Each <br> becomes one newline, so the lines are "ab" at 0, "cd" at 3 and "ef" at 6, and
        // the text ends at 8.
        assertEquals("ab\ncd\nef", text.getText().toString());
        // Cursor 7 lies in "ef"; the span is expected to run from 5, the newline before that line,
        // to 8, the end of the text.
        text.setSelection(7);
        click(editor, "Centre");
        // Cursor 8 at the very end must still take the "ef" line, not an empty line after it.
        text.setSelection(8);
        click(editor, "Right");
        Editable spans = text.getText();
        for (AlignmentSpan alignment : spans.getSpans(0, spans.length(), AlignmentSpan.class)) {
            assertEquals(5, spans.getSpanStart(alignment));
            assertEquals(8, spans.getSpanEnd(alignment));
        }
        // Right adds a second span over the same range; it does not replace the Centre span.
        assertEquals(2, spans.getSpans(0, spans.length(), AlignmentSpan.class).length);
    }

    /** Calls the page's function as the WebView does, on a thread of its own. */
    static void fromPage(Runnable call) throws Exception {
        // Running the call on its own thread and joining it keeps it off the main thread, as it
        // would be on a device.
        Thread page = new Thread(call);
        page.start();
        page.join();
        // Idling the main looper runs the work the call left queued there, so its effects are in
        // place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBodyPageHandsItsTextBack() throws Exception {
        NewPostActivity post = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        post.setBody("<p>It's here</p>");
        ((ViewGroup) post.body.getParent()).getChildAt(1).performClick();
        Intent started = shadowOf(post).getNextStartedActivity();
        EditBodyActivity page = Robolectric.buildActivity(EditBodyActivity.class, started).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // Robolectric's WebView loads nothing, so the test can only check the asset URL and then
        // report the page as finished by hand.
        assertEquals("file:///android_asset/tiny.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/tiny.html");
        String setText = shadowOf(webView).getLastLoadedUrl();
        // The body goes into the page as a single-quoted argument, followed by true.
        assertTrue(setText, setText.startsWith("javascript:setText('") && setText.endsWith("',true)"));
        // The apostrophe must arrive as the marker the test expects and no raw "<" may remain,
        // since an apostrophe would end the quoted argument.
        assertTrue(setText, setText.contains("It@!@!s here") && !setText.contains("<"));
        EditBodyActivity.MyJavaScriptInterface function =
                (EditBodyActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");

        // Back does not finish straight away: it asks the page for its text, and the answer comes
        // back through showToast.
        page.onBackPressed();
        assertEquals("javascript:getText();", shadowOf(webView).getLastLoadedUrl());
        // Handing back the unchanged value finishes the page with RESULT_CANCELED and no dialog.
        fromPage(() -> function.showToast(started.getStringExtra("value")));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        page = Robolectric.buildActivity(EditBodyActivity.class, started).setup().get();
        webView = page.findViewById(R.id.webview);
        // Save also asks the page first; the interface is fetched after the click and used for the
        // answer.
        click(page, "Save");
        EditBodyActivity.MyJavaScriptInterface saved =
                (EditBodyActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        fromPage(() -> saved.showToast("<p>It's there<br>now</p>"));
        assertEquals(page.getString(R.string.confirm_save), dialogText());
        answer(true);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The returned HTML writes the break as <br/>, not as the page sent it.
        assertEquals("<p>It's there<br/>now</p>", shadowOf(page).getResultIntent().getStringExtra("result"));
    }

    static void delete(HEditText field) {
        // Both the down and the up event of DEL are sent, as a keyboard would send them, so the
        // field's key handling sees a full key press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    @Test
    public void aFieldKeepsItsLabel() throws Exception {
        NewPostActivity post = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        HEditText title = post.title;
        // The label "Title: " is 7 characters, so the value "a" starts at 7.
        post.setTitle("a");
        // A cursor inside the label, at 2 here or at 3 and 6 below, is moved to 7 on a click or on
        // regaining focus.
        title.setSelection(2);
        title.performClick();
        assertEquals(7, title.getSelectionStart());
        title.setSelection(3);
        title.clearFocus();
        title.requestFocus();
        assertEquals(7, title.getSelectionStart());
        title.setSelection(6);
        title.performClick();
        assertEquals(7, title.getSelectionStart());
        // A delete at 7 would remove the label's space, so it leaves the text unchanged.
        delete(title);
        assertEquals("Title: a", title.getText().toString());

        // At 8, after "a", one delete removes the value, and a second delete stops at the label.
        title.setSelection(8);
        delete(title);
        assertEquals("Title: ", title.getText().toString());
        delete(title);
        assertEquals("Title: ", title.getText().toString());
        // getTextValue gives the text without its label, so an empty value gives "".
        assertEquals("", title.getTextValue());
    }
}
