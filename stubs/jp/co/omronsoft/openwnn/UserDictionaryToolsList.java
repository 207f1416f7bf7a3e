/*
 * Stand-in for OpenWnn's user dictionary word list, an outside library that no package registry
 * serves. It keeps a small user dictionary in the app's private storage, one "reading<TAB>word"
 * line a word, and shows every stored word, one row each.
 */
package jp.co.omronsoft.openwnn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * OpenWnn's list also lets stored words be edited and deleted. Here the rows are read-only text.
 */
public abstract class UserDictionaryToolsList extends Activity {
    /** The user dictionary's file in the app's private storage */
    private static final String DICTIONARY_FILE = "user_dictionary_en.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout table = new LinearLayout(this);
        table.setOrientation(LinearLayout.VERTICAL);
        for (String[] word : readWords(this)) {
            TextView row = new TextView(this);
            row.setText(word[0] + "  " + word[1]);
            table.addView(row);
        }
        setContentView(table);
    }

    /**
     * Adds a word to the user dictionary.
     */
    public static void addWord(Context context, String read, String word) throws IOException {
        try (OutputStream out = context.openFileOutput(DICTIONARY_FILE, Context.MODE_APPEND)) {
            out.write((read + "\t" + word + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads every word of the user dictionary as {reading, word}.
     */
    public static List<String[]> readWords(Context context) {
        List<String[]> words = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.openFileInput(DICTIONARY_FILE), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                words.add(line.split("\t", 2));
            }
        } catch (FileNotFoundException e) {
            // No word has been added yet.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return words;
    }
}
