package com.calmeren.adamlite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calmeren.adamlite.Apps.App;

import java.util.ArrayList;

/**
 * Edits one text value. With action "body" the HTML is shown as styled spans with formatting
 * buttons; otherwise the text is plain.
 */
public class EditTextAcitivity extends Activity {
    Context context;
    EditText editText;
    String value;
    String action;
    SpannableString spannableString;
    LinearLayout editTextControls;
    Handler handler = new Handler();
    int start = 0;
    int end = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        editText = (EditText) findViewById(R.id.edit_text);
        editTextControls = (LinearLayout)findViewById(R.id.edit_text_controls);
        Bundle b = getIntent().getExtras();
        value = b.getString("value").toString();
        action = b.getString("action", "");
        if (action.equals("body")) {
            editTextControls.setVisibility(View.VISIBLE);
            // In body mode, spannableString is the copy the formatting buttons change and show;
            // save converts the edited text back to HTML.
            spannableString = new SpannableString( Html.fromHtml(value));
            editText.setText(spannableString);
            // The body is compared as HTML, so a change of format alone counts as a change too.
            value = Html.toHtml(editText.getText());
            editText.setTextIsSelectable(true);
            editText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    return false;
                }
            });
            editText.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    editText.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, 0);
                }
            });
        } else {
            editText.setText(value);
            editTextControls.setVisibility(View.GONE);
        }
        context = this;
    }

    /**
     * Body mode gives HTML rebuilt from the edited text and its spans; plain mode gives the raw
     * text.
     */
    private String editedValue() {
        return action.equals("body") ? Html.toHtml(editText.getText()) : editText.getText().toString();
    }

    public void saveButtonOnClick(View v) {
        // An unchanged text closes with RESULT_CANCELED and no prompt.
        if (!value.equals(editedValue())){
            App.ConfirmBox(this, getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", editedValue());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            });

        }else{
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        App.Log("Back");
        if (!value.equals(editedValue())){
            App.ConfirmBox(this, getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", editedValue());

                    setResult(RESULT_OK, returnIntent);
                    finish();

                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            });

        }else{
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    public void boldButtonOnClick(View v) {
        App.Log("bold");
        spannableString = new SpannableString(editText.getText().subSequence(0, editText.length()));
        // The spans go on a copy of the text as it is now, typing included; subSequence leaves the
        // view's own watchers out of it. The selection can run backwards when the anchor is after
        // the cursor, so the lower index is passed first. An empty selection gives a zero-length
        // span.
        if (editText.getSelectionEnd() > editText.getSelectionStart()){
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), editText.getSelectionStart(), editText.getSelectionEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), editText.getSelectionEnd(), editText.getSelectionStart(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editText.setText(spannableString);
    }

    public void italicButtonOnClick(View v) {
        App.Log("italic");
        spannableString = new SpannableString(editText.getText().subSequence(0, editText.length()));
        if (editText.getSelectionEnd() > editText.getSelectionStart()){
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), editText.getSelectionStart(), editText.getSelectionEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), editText.getSelectionEnd(), editText.getSelectionStart(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editText.setText(spannableString);
    }

    // Sets start and end to the line boundaries around the current selection
    public void setSelect(){
        // Both are reset, so start stays 0 when no boundary is below the selection. The spans then
        // go on a copy of the text as it is now, typing included.
        start = 0;
        end = 0;
        spannableString = new SpannableString(editText.getText().subSequence(0, editText.length()));
        String temp = editText.getText().toString();
        int index = 0;
        int i = 0;
        ArrayList<Integer> indexs = new ArrayList<Integer>();
        // Boundary list, always starting at 0 and kept strictly increasing.
        indexs.add(0);

        int selectStart = editText.getSelectionStart();
        int selectEnd = editText.getSelectionEnd();
        if (selectStart > selectEnd){
            i = selectStart;
            selectStart = selectEnd;
            selectEnd = i;
        }
        i = 0;
        // Each pass finds the next "\n" in the remaining text and cuts the text after it. Each
        // boundary is where a "\n" stands in the whole text, and index then moves past it, as the
        // cut does. When none is left, i is -1, substring(0) keeps the text and the loop exits.
        while(i>=0){
            i = temp.indexOf("\n");
            if (i >= 0){
                index += i;
                if (index > indexs.get(indexs.size()-1))
                    indexs.add(index);
                index++;
            }

            temp = temp.substring(i+1);
        }

        int size = editText.getText().length();

        // The text length closes the last line unless it is already the final boundary.
        if (size > indexs.get(indexs.size()-1)) {
            indexs.add(size);
        }

        for(i=0; i<indexs.size(); i++)
        {
            // start becomes the largest boundary below selectStart, or 0 when none is.
            if (indexs.get(i) < selectStart){
                start = indexs.get(i);
            }
        }

        for(i= indexs.size()-1; i>=0; i--)
        {
            // Scanning downward, end becomes the smallest boundary above selectEnd.
            if (indexs.get(i) > selectEnd){
                end = indexs.get(i);
            }
        }
        // With the cursor at the very end no boundary is above it, and the line runs to the end.
        if (end == 0) {
            end = size;
        }

    }

    public void leftButtonOnClick(View v) {
        //Left justified
        setSelect();
        App.Log("start:" + start + " end:"+ end);
        // The alignment covers [start, end) as computed by setSelect, not just the selection.
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(spannableString);
        App.Log(Html.toHtml(spannableString));
    }

    public void centerButtonOnClick(View v) {
        //Center justified
        App.Log("center");
        setSelect();
        App.Log("start:" + start + " end:"+ end);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(spannableString);
        App.Log(Html.toHtml(spannableString));
    }

    public void rightButtonOnClick(View v) {
        //Right justified
        App.Log("right");
        setSelect();
        App.Log("start:" + start + " end:"+ end);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(spannableString);
        App.Log(Html.toHtml(spannableString));
    }

    public void justifyButtonOnClick(View v) {
        //Full justified
        App.Log("justify");
    }

    public void bulletButtonOnClick(View v){
        App.Log("bullet");
        setSelect();
        App.Log("start:" + start + " end:"+ end);
        // Bullet with a 2-pixel gap over the lines around the selection; flags 0.
        spannableString.setSpan(new BulletSpan(2), start, end, 0);
        editText.setText(spannableString);
        App.Log(Html.toHtml(spannableString));
    }
}
