/*
 * Stand-in for OpenWnn's English user dictionary editor, an outside library that no package
 * registry serves. It asks for a reading and a word, adds them to the user dictionary kept by
 * UserDictionaryToolsList, then opens the word list named by mPackageName and mListViewName.
 */
package jp.co.omronsoft.openwnn.EN;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;

import jp.co.omronsoft.openwnn.UserDictionaryToolsList;

public abstract class UserDictionaryToolsEditEN extends Activity {
    /** Class name of the word list screen */
    protected String mListViewName;
    /** Package of the word list screen */
    protected String mPackageName;

    /** Layouts handed to the constructor */
    private View mLayoutNormal;
    private View mLayoutLandscape;

    private EditText mReadEditText;
    private EditText mCandidateEditText;

    public UserDictionaryToolsEditEN() {
    }

    public UserDictionaryToolsEditEN(View layoutNormal, View layoutLandscape) {
        mLayoutNormal = layoutNormal;
        mLayoutLandscape = layoutLandscape;
    }

    /**
     * Names the word list screen (mListViewName, mPackageName).
     */
    public void initialize() {
    }

    /**
     * Creates the word list that belongs to this editor.
     */
    protected abstract UserDictionaryToolsList createUserDictionaryToolsList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize has an empty body in this stub, so mPackageName and mListViewName stay null
        // unless a subclass sets them. OpenWnn's English editor sets them to its own list screen.
        initialize();

        // The form is built in code, so the layouts given to the constructor are never shown.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        mReadEditText = new EditText(this);
        mReadEditText.setHint("Reading");
        form.addView(mReadEditText);
        mCandidateEditText = new EditText(this);
        mCandidateEditText.setHint("Word");
        form.addView(mCandidateEditText);
        Button addButton = new Button(this);
        addButton.setText("Add");
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addWord();
            }
        });
        form.addView(addButton);
        setContentView(form);
    }

    private void addWord() {
        try {
            UserDictionaryToolsList.addWord(this, mReadEditText.getText().toString(),
                    mCandidateEditText.getText().toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent();
        intent.setClassName(mPackageName, mListViewName);
        startActivity(intent);
        finish();
    }
}
