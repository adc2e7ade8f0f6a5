/*
 * Runs the score list query again after each text change. It clears the highlight, opens a
 * readable store, searches by the trimmed text (or lists every score when it is blank), closes the
 * store and hands the results to the adapter.
 */
package cc.lanreria.meecomposer.free;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

/**
 * Handles search text input
 */
class SearchTextWatcher implements TextWatcher
{
    final ActivityMain activity;

    SearchTextWatcher(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) 
    {
        activity.clearHighlight();
        // refresh the list
        ScoreStore scoreDao = new ScoreStore(activity.context, activity.dbHelper);
        scoreDao.openReadable();
        // The text is read from the activity's search field, not from s. It is trimmed, so
        // whitespace alone lists every score.
        String keywords = activity.searchText.getText().toString().trim();
        ArrayList found;
        if (!keywords.equals(""))
            found = scoreDao.searchScores(keywords);
        else
            found = scoreDao.getAllScores();
        scoreDao.close();
        activity.scoreAdapter.replaceItems(found);
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
