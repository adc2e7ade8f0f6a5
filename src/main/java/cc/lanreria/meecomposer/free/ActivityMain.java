/*
 * Runs the main screen: a searchable list of saved scores with per-row edit, play, copy and
 * delete, plus menu, options and help overlays. onCreate shows a loading layout and starts
 * ResourceLoadTask, and initViews later wires the real layout and sets initialized, which onResume
 * and onPause check. onResume reloads the scores from the database into a new ScoreListAdapter,
 * filtered by the search text. Playing a score loads its sections and notes and hands cumulative
 * note accents to a MetronomeThread. Each onAccent then wakes the lock for the current note's
 * piano key and advances sectionIndex and noteIndex until the score ends.
 */
package cc.lanreria.meecomposer.free;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ActivityMain extends Activity implements OnClickListener, OnSeekBarChangeListener, MetronomeListener, RowActionListener{
	
	private ViewGroup mainMenuDialog;
	ViewGroup optionsDialog;
	ViewGroup deleteConfirmDialog;
	/**
	 * Tracks the playing row and the swiped row as adapter positions; -1 means none.
	 */
	ScoreListAdapter scoreAdapter;
	/**
	 * Holds the last row-highlight animation, so unhighlighting can cancel it.
	 */
	AnimatorSet animatorSet;
	private ObjectAnimator editButtonsAnim, copyDeleteButtonsAnim;
	ViewGroup helpDialog;
	private int helpPage;
	/**
	 * helpPage runs from 1 to helpPageCount, and each page shows the drawable ic_about_tips_tips
	 * plus the page number.
	 */
	private int helpPageCount = 8;
	
	/**
	 * Backs scoreAdapter, and its index is the adapter position that onRowAction receives;
	 * onResume replaces it each time.
	 */
	ArrayList<Score> scores;
	/**
	 * One lock object per piano key, indexed by pianoKeyNumber (1..88), so it needs at least 89
	 * entries; notify wakes any thread waiting on that key's lock.
	 */
	Object pianoLocks[];
	
	/**
	 * Cumulative note lengths for the player: entry 0 is 0 and entry k is where the k-th note
	 * ends.
	 */
	private int []noteAccents;
	private int beatsPerMeasure;
	private int unitBeat;
	private int tempo;
	private int beatDelay;
	private int measureDelay;

	MetronomeThread player;

	private Score currentScore;
	//position in the score
	private int sectionIndex;
	private int noteIndex;
	
	Context context;
	
	//database fields
	EditText searchText;
    ScoreDatabaseHelper dbHelper;
    ScoreStore scoreDao;
    SectionStore sectionDao;
    NoteStore noteDao;
    ChordDao chordDao;
    ListView scoreList;
    
    //loading animation views
  	ProgressBar loadingBar;
  	
  	//initialization parameter
  	private boolean initialized = false;
	
	/**
	 * Replaces the loading layout with activity_main and wires every listener; it ends by setting
	 * initialized, and onResume and onPause touch views only after that.
	 */
	final void initViews(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.activity_main, (ViewGroup)findViewById(R.id.activity_main)));
		
		mainMenuDialog = (ViewGroup)findViewById(R.id.dialog_main_menu);
		mainMenuDialog.setOnClickListener(this);
		
		//disable propagation of ontouch events
		ViewGroup vg = (ViewGroup)mainMenuDialog.findViewById(R.id.vg_dialog_main_menu);
		vg.setOnClickListener(this);
		
		optionsDialog = (ViewGroup)findViewById(R.id.dialog_options);
		optionsDialog.setOnClickListener(this);
		vg = (ViewGroup)optionsDialog.findViewById(R.id.vg_dialog_options);
		vg.setOnClickListener(this);
		Button b = (Button)optionsDialog.findViewById(R.id.btn_options_close);
		b.setOnClickListener(this);
		b = (Button)optionsDialog.findViewById(R.id.btn_options_save);
		// Saves the username and the minimum tapping beat; an empty name becomes
		// ScoreEntry.defaultUsername, and any spinner position other than 0 or 1 keeps 8.
		b.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText etUsername = (EditText)optionsDialog.findViewById(R.id.edittext_options_username);
				String username = etUsername.getText().toString();
				username = username.length() == 0? ScoreEntry.defaultUsername:username;
				Spinner spinner = (Spinner)optionsDialog.findViewById(R.id.spinner_options_min_tapping_beat);
				int pos = spinner.getSelectedItemPosition();
				int minBeat = 8;
				switch(pos){
				case 0:
					minBeat = 8;
					break;
				case 1:
					minBeat = 16;
					break;
				}
				Settings settings = new Settings(context);
				settings.setSettings(username, minBeat);
				Toast.makeText(context, "设定保存成功", Toast.LENGTH_SHORT).show();
				optionsDialog.setVisibility(View.GONE);
			}
			
		});
		
		deleteConfirmDialog = (ViewGroup)findViewById(R.id.dialog_main_delete_confirm);
        
		//help dialog
		helpDialog = (ViewGroup)findViewById(R.id.dialog_main_help);
		helpDialog.setOnClickListener(this);
		
		String tappingBeats[] = getResources().getStringArray(R.array.options_array_min_tapping_beat);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, tappingBeats);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner spinner = (Spinner)optionsDialog.findViewById(R.id.spinner_options_min_tapping_beat);
		spinner.setAdapter(adapter);
		
		// findViewById searches the whole content view, so buttons inside the dialogs are found
		// here as well; an id that isn't found is skipped by the null check.
		final int btnIds[] = {
				R.id.btn_main_menu,
				R.id.btn_main_search,
				R.id.btn_main_help,
				R.id.btn_main_new_song,
				R.id.btn_main_menu_new,
				R.id.btn_main_menu_option,
				R.id.btn_main_menu_about,
				R.id.btn_main_menu_quit,
				R.id.btn_main_menu_close,
				R.id.btn_options_close,
				R.id.btn_main_help_close
		};
		for(int i = 0; i < btnIds.length; i++){
			b = (Button)findViewById(btnIds[i]);
			if(b != null) b.setOnClickListener(this);
		}
		
		//help tips image
		ImageView img = (ImageView)helpDialog.findViewById(R.id.img_main_help);
		img.setOnClickListener(this);
		
		//slide volume seek bar
		SeekBar s = (SeekBar)optionsDialog.findViewById(R.id.seek_options_volume);
		s.setOnSeekBarChangeListener(this);
		
		//search box init
		searchText = (EditText)findViewById(R.id.edtext_main_search);
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		
		scoreList = (ListView)findViewById(R.id.list_main_scores);
		scoreList.setOnScrollListener(new MainListScrollListener(this));
		
		player = null;
		initialized = true;
	}	


	/**
	 * pos is a child index among the list's visible rows, not an adapter position, so callers
	 * subtract the first visible item first. Highlighting slides btns1 left by btns2's width while
	 * btns2 slides in from the right, both over 300 ms, to reveal the copy and delete buttons.
	 */
	void setRowHighlighted(int pos, boolean highlighted){
		ViewGroup vg = (ViewGroup)scoreList.getChildAt(pos);
		ImageView img = (ImageView)vg.findViewById(R.id.img_row_score_item);
		ViewGroup btns1 = (ViewGroup)vg.findViewById(R.id.vg_row_score_btns1);
		ViewGroup btns2 = (ViewGroup)vg.findViewById(R.id.vg_row_score_btns2);
		Button btnEdit = (Button)btns1.findViewById(R.id.btn_row_score_edit);
		Button btnPlay = (Button)btns1.findViewById(R.id.tgl_row_score_play);
		if(highlighted)
		{
			vg.setBackgroundColor(Color.parseColor("#FFBF5B"));
			img.setImageResource(R.drawable.ic_main_list_focus_liststyle);
			btns1.setBackgroundColor(Color.parseColor("#FFBF5B"));
			btns2.setVisibility(View.VISIBLE);
			btnEdit.setBackgroundResource(R.drawable.draw_main_list_focus_edit);
			btnPlay.setBackgroundResource(R.drawable.draw_main_list_focus_play);
			
			editButtonsAnim = ObjectAnimator.ofFloat(btns1, "translationX", 0, -btns2.getWidth()); 
			editButtonsAnim.setDuration(300);
     		copyDeleteButtonsAnim = ObjectAnimator.ofFloat(btns2, "translationX", btns2.getWidth(), 0);
     		copyDeleteButtonsAnim.setDuration(300);
     		animatorSet = new AnimatorSet();
     		animatorSet.play(editButtonsAnim).with(copyDeleteButtonsAnim);
     		animatorSet.start();
		}
		else
		{
			// Stops a slide that is still running before btns1 snaps back to 0.
			animatorSet.cancel();
			btns1.setTranslationX(0);
			vg.setBackgroundColor(Color.TRANSPARENT);
			img.setImageResource(R.drawable.ic_main_list_liststyle);
			btns1.setBackgroundColor(Color.TRANSPARENT);
			btns2.setVisibility(View.INVISIBLE);
			btnEdit.setBackgroundResource(R.drawable.draw_main_list_edit);
			btnPlay.setBackgroundResource(R.drawable.draw_main_list_play);
		}
	}
	
	/**
	 * If the playing row is visible, unchecking its toggle stops playback through the row's own
	 * listener. Otherwise there is no row to uncheck, so the player is stopped here. The play
	 * position is reset either way: unchecked from within its own listener (a play request on a
	 * score without notes), the toggle does not report the stop.
	 */
	final void stopPlayback(){
		// Adapter position of the first visible row; e.g. first visible 5 with one header gives 4,
		// so play position 6 is child 2.
		int firstItemPos = scoreList.getFirstVisiblePosition() - scoreList.getHeaderViewsCount();
		int childPlayPos = scoreAdapter.getPlayPosition() - firstItemPos;
		if(childPlayPos >= 0 && childPlayPos < scoreList.getChildCount())
		{
			View row = scoreList.getChildAt(childPlayPos);
			ToggleButton tgl = (ToggleButton)row.findViewById(R.id.tgl_row_score_play);
			tgl.setChecked(false);
		}
		else{
			if(player != null)
			{
				player.terminate();
				player = null;
			}
		}
		scoreAdapter.setPlayPosition(-1);
	}
	
	/**
	 * Acts only while a row is swiped: it converts that row's adapter position to a child index,
	 * unhighlights it and resets the swiped position to -1.
	 */
	final void clearHighlight(){
		if(scoreAdapter.getSwipedPosition() >= 0)
		{
			int firstItemPos = scoreList.getFirstVisiblePosition() - scoreList.getHeaderViewsCount();
			setRowHighlighted(scoreAdapter.getSwipedPosition() - firstItemPos, false);
			scoreAdapter.setSwipedPosition(-1);
		}
	}
	
	/**
	 * Slides the search box in from the right by its own width over 200 ms, then drops the search
	 * button's listener so later taps do nothing.
	 */
	private void showSearchBox(){
		EditText editText = (EditText)findViewById(R.id.edtext_main_search);
		ObjectAnimator nameAnim = ObjectAnimator.ofFloat(editText, "translationX", editText.getWidth(), 0); 
		nameAnim.setDuration(200);
		Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator);
		nameAnim.setInterpolator(interpolator);
		nameAnim.start();
		Button btnSearch = (Button)findViewById(R.id.btn_main_search);
		btnSearch.setOnClickListener(null);
	}
	
	private void showHelp(){
		helpDialog.setVisibility(View.VISIBLE);
		AlphaAnimation appearAnim = new AlphaAnimation(0f,1f);
		appearAnim.setDuration(200);
		helpDialog.startAnimation(appearAnim);
	}
	
	/**
	 * The dialog becomes GONE only in onAnimationEnd, so the 200 ms fade can be seen before it
	 * disappears.
	 */
	private void hideHelp(){
		AlphaAnimation disappearAnim = new AlphaAnimation(1f,0f);
		disappearAnim.setDuration(200);
		helpDialog.startAnimation(disappearAnim);
		disappearAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				helpDialog.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Maps a note to a key in 1..88. Pitch 1..7 is the scale degree, getOctave is the octave
	 * and getAccidental indexes {0,+1,−1}. Example: pitch 1, octave 4, no accidental gives 4*12−9+2−1
	 * = 40. Any pitch outside 1..7 gives key 1.
	 */
	public int pianoKeyNumber(NoteState note){
		int key;
		int pitch = note.getPitch();
		int octave = note.getOctave();
		// getAccidental must be 0, 1 or 2, or this lookup throws ArrayIndexOutOfBoundsException.
		int flatSharpArray[] = {0,1,-1};
		int flatSharp = note.getAccidental();
		if(pitch >= 1 && pitch <= 3)
			key = octave * 12 - 9 + pitch * 2 - 1 + flatSharpArray[flatSharp];
		else if(pitch >= 4 && pitch <= 7)
			key = octave * 12 - 9 + pitch * 2 - 2 + flatSharpArray[flatSharp];
		else
			key = 1;
		// Clamps the result to the 88 keys; e.g. pitch 1 in octave 0 gives 0*12−9+2−1 = −8, which
		// becomes 1.
		if(key < 1) key = 1;
		if(key > 88) key = 88;
		return key;
	}

	@Override
	public void onRowAction(int action, int itemPosition) {		
		Intent intent;
		// Visible child index for row view updates; e.g. first visible 3, no header and item 5
		// give child 2.
		int pos = itemPosition - (scoreList.getFirstVisiblePosition() - scoreList.getHeaderViewsCount());
		switch(action){
		//edit
		case ACTION_EDIT:
			intent = new Intent(getApplicationContext(), ActivityEdit.class);
			intent.putExtra("SCORE_ID", scores.get(itemPosition).getId());
			startActivity(intent);
			break;
		//play
		case ACTION_PLAY:
			// Only one score plays at a time, so any current playback stops before the new
			// position is recorded.
			if(scoreAdapter.getPlayPosition() > -1)
				stopPlayback();
			
			scoreAdapter.setPlayPosition(itemPosition);
			currentScore = (Score) scores.get(itemPosition).clone();
			sectionDao = new SectionStore(dbHelper);
			sectionDao.openReadable();
			currentScore.addAll(sectionDao.getSections(scores.get(itemPosition).getId()));
			sectionDao.close();
			
			// A score with no sections, or with no note in any section, goes to stopPlayback,
			// which clears the play position set above.
			if(currentScore.size() > 0)
			{
				boolean scoreValid = false;
				noteDao = new NoteStore(dbHelper);
				noteDao.openReadable();
				// Loads the notes of every section; scoreValid becomes true if any section holds
				// at least one note.
				for(int i = currentScore.size() - 1; i >= 0; i--){
					currentScore.get(i).addAll(noteDao.getNotes(currentScore.get(i).getId()));
					if(currentScore.get(i).size() > 0)
						scoreValid = true;
				}
				noteDao.close();
				
				if(scoreValid)
				{
					beatsPerMeasure = currentScore.getBeatsPerMeasure();
					unitBeat = currentScore.getBeatUnit();
					tempo = currentScore.getTempo();
					// Milliseconds per beat; e.g. tempo 120 gives 500.
					beatDelay = (int)(60000f / tempo);
					measureDelay = beatDelay * beatsPerMeasure / 16;
					sectionIndex = 0;
					// The first accent plays the first note of the first section that has notes.
					while(currentScore.get(sectionIndex).size() == 0)
						sectionIndex++;
					noteIndex = 0;
					// The thread is created here, and onReady starts it.
					player = new MetronomeThread(this, tempo, unitBeat, false);
					
					int totalNotes = 0;
					for(int i = 0; i < currentScore.size(); i++)
						totalNotes += currentScore.get(i).size();
					// One slot per note plus a leading 0; e.g. note lengths 4, 2 and 2 give {0, 4,
					// 6, 8}.
					noteAccents = new int[totalNotes + 1];
					noteAccents[0] = 0;
					int totalBeats = 0;
					int index = 1;
					// Integer division: e.g. 4 beats per measure gives 2, and any count above 8
					// gives 0.
					int defaultNoteLength = 8 / beatsPerMeasure;
					
					//calculate note beat and create accents
					for(int i = 0; i < currentScore.size(); i++){
						Measure section = currentScore.get(i);
						for(int j = 0; j < section.size(); j++){
							NoteState note = section.get(j);
							// A note with a non-positive getLength uses the default length
							// instead.
							int noteLength = note.getLength() > 0? note.getLength() : defaultNoteLength;
							totalBeats += noteLength;
							noteAccents[index] = totalBeats;
							index++;
						}
					}
					
					player.setAccents(noteAccents);
				}
				else
					stopPlayback();
			}
			else
				stopPlayback();
			
			break;
		//stop playing
		case ACTION_PLAY_STOP:
			// A null player is skipped, so this works when nothing is playing.
			if(player != null)
			{
				player.terminate();
				player = null;
			}
			scoreAdapter.setPlayPosition(-1);
			break;
		//highlight the row
		case ACTION_SWIPE:
			setRowHighlighted(pos, true);
			break;
		//clear the row highlight
		case ACTION_SWIPE_CANCEL:
			setRowHighlighted(pos, false);
			break;
		//duplicate a song
		case ACTION_COPY:
			// Copies the score row, then each section in the order getSections returns them, with
			// that section's chords and notes under the new ids.
			scoreDao = new ScoreStore(context, dbHelper);
			scoreDao.openWritable();
        	Score score = scoreDao.getScore(scores.get(itemPosition).getId());
        	long newScoreId = scoreDao.insertScore(score);
        	
        	sectionDao = new SectionStore(dbHelper);
        	sectionDao.openReadable();
        	noteDao = new NoteStore(dbHelper);
        	noteDao.openReadable();
    		chordDao = new ChordDao(dbHelper);
    		chordDao.openWritable();
        	score.addAll(sectionDao.getSections(scores.get(itemPosition).getId()));
        	if(score.size() > 0)
        	{
        		for(int i = 0; i < score.size(); i++){
        			Measure section = score.get(i);
        			//chord
        			ArrayList chords = chordDao.queryChords(section.getId());
        			section.setChords(chords);
        			//section
        			long newSectionId = sectionDao.insertSectionDetailed(newScoreId, section.getType(), section.getPreNotes(), section.isDrawRemain());
        			//note
        			section.addAll(noteDao.getNotes(section.getId()));
        			if(section.size() > 0)
        			{
        				noteDao.insertNotes(newSectionId, section);
        			}
        			// Runs even when the section has no chords, in which case it only deletes
        			// under the fresh id.
        			chordDao.replaceChords(newSectionId, section.getChords());
        		}    		
        	}
        	
        	Score newScore = scoreDao.getScore(newScoreId);
        	
			// The copy is read back by its new id and shown first in the list.
			scores.add(0, newScore);
			scoreAdapter.notifyDataSetChanged();
			setRowHighlighted(pos, false);
			
			// The stores are closed only after every read and insert is done.
			noteDao.close();
			sectionDao.close();
    		scoreDao.close();
    		chordDao.close();
        	Toast.makeText(ActivityMain.this, "歌譜 " + score.getTitle() + " 複製成功", Toast.LENGTH_SHORT).show();
			break;
		// The confirm dialog's listeners are rebuilt on each request so they carry this row's
		// child index and adapter position; backdrop, panel, close and cancel all share one cancel
		// listener.
		case ACTION_DEL:
			Button btn = (Button)deleteConfirmDialog.findViewById(R.id.btn_main_delete_confirm_delete);
			btn.setOnClickListener(new DeleteSongClickListener(this, pos, itemPosition));
			OnClickListener onDeleteCancelListener = new DeleteConfirmClickListener(this, pos);
			((ViewGroup)deleteConfirmDialog.findViewById(R.id.dialog_main_delete_confirm)).setOnClickListener(onDeleteCancelListener);
			
			ViewGroup vg = (ViewGroup)deleteConfirmDialog.findViewById(R.id.vg_dialog_main_delete_confirm);
			vg.setOnClickListener(onDeleteCancelListener);
			btn = (Button)deleteConfirmDialog.findViewById(R.id.btn_main_delete_confirm_close);
			btn.setOnClickListener(onDeleteCancelListener);
			btn = (Button)deleteConfirmDialog.findViewById(R.id.btn_main_delete_confirm_cancel);
			btn.setOnClickListener(onDeleteCancelListener);
			deleteConfirmDialog.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Starts the thread built in ACTION_PLAY; a null player, as after a stop, is ignored.
	 */
	@Override
	public void onReady() {
		if(player != null)
			player.start();	
	}

	@Override
	public void onTick() {
	}

	/**
	 * Wakes the current note's key lock, then moves to the next note or to the first later section
	 * with notes. When no note is left, a toast and stopPlayback are posted with runOnUiThread,
	 * because both touch views.
	 */
	@Override
	public void onAccent() {
		// notify needs the lock's monitor, so the code synchronizes on the same key's lock object
		// first.
		synchronized(pianoLocks[pianoKeyNumber(currentScore.get(sectionIndex).get(noteIndex))]){
			pianoLocks[pianoKeyNumber(currentScore.get(sectionIndex).get(noteIndex))].notify();
  		}
		if(noteIndex < currentScore.get(sectionIndex).size() - 1)
		{
			noteIndex++;
		}
		else
		{
			if(sectionIndex < currentScore.size() - 1)
			{
				// Scans forward, and reaching currentScore.size() means only empty sections
				// remain; e.g. sections of 3, 0 and 0 notes end after the third note of the first
				// section.
				int i = sectionIndex;
				while( i < currentScore.size()){
					i++;
					if(i == currentScore.size()) {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(ActivityMain.this, "放送完畢", Toast.LENGTH_SHORT).show();
								stopPlayback();							
							}
						});
					} else {
						if(currentScore.get(i).size() > 0)
						{
							sectionIndex = i;
							noteIndex = 0;
							break;
						}
					}
				}	
			}
			else
			{
				//end of the score playback, stop playing
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(ActivityMain.this, "放送完畢", Toast.LENGTH_SHORT).show();
						stopPlayback();							
					}
				});
			}
		}
	}

	@Override
	public void onBeat(int type) {}

	@Override
	public void onAccentBeat() {}

	/**
	 * One handler serves every button, backdrop and help image registered with this. Ids not
	 * listed, such as the dialogs' inner panels, do nothing, so a tap inside a panel doesn't close
	 * it.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_main_menu:
			mainMenuDialog.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_main_search:
			showSearchBox();
			break;
		case R.id.btn_main_help:
			//show help
			helpPage = 1;
			TextView tv = (TextView)helpDialog.findViewById(R.id.txt_main_help_tips_index);			
			tv.setText(helpPage + "/" + helpPageCount);
			// Help images are looked up by name, so page 1 is ic_about_tips_tips1.
			int helpImgId = getResources().getIdentifier("ic_about_tips_tips1", "drawable", getApplicationContext().getPackageName());
			ImageView helpImg = (ImageView)helpDialog.findViewById(R.id.img_main_help);
			helpImg.setBackgroundResource(helpImgId);
			showHelp();
			break;
		case R.id.btn_main_new_song:
			if(scoreAdapter.getPlayPosition() > -1) stopPlayback();
			Intent intent = new Intent(getApplicationContext(), ActivityEdit.class);
			startActivity(intent);
			break;
		// A tap on the menu's backdrop closes it.
		case R.id.dialog_main_menu:
			mainMenuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_main_menu_new:
			if(scoreAdapter.getPlayPosition() > -1) stopPlayback();
			intent = new Intent(getApplicationContext(), ActivityEdit.class);
			startActivity(intent);
			mainMenuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_main_menu_option:
			mainMenuDialog.setVisibility(View.GONE);
			optionsDialog.setVisibility(View.VISIBLE);
			// Fills the options dialog from the saved settings; a minimum beat other than 8 or 16
			// leaves the spinner as it was, and the volume bar spans 0 to the music stream's
			// maximum.
			Settings settings = new Settings(context);
			EditText etUsername = (EditText)optionsDialog.findViewById(R.id.edittext_options_username);
			etUsername.setText(settings.getUsername());
			switch (settings.getMinTappingBeat()){
				case 8:
					Spinner spinner = (Spinner)optionsDialog.findViewById(R.id.spinner_options_min_tapping_beat);
					spinner.setSelection(0);
					break;
				case 16:
					spinner = (Spinner)optionsDialog.findViewById(R.id.spinner_options_min_tapping_beat);
					spinner.setSelection(1);
					break;
			}
			SeekBar seek = (SeekBar)optionsDialog.findViewById(R.id.seek_options_volume);
			AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			seek.setMax(maxVolume);
			seek.setProgress(nowVolume);
			
			break;
		case R.id.btn_main_menu_about:
			mainMenuDialog.setVisibility(View.GONE);
			if(scoreAdapter.getPlayPosition() > -1) stopPlayback();
			intent = new Intent(getApplicationContext(), ActivityAbout.class);
			startActivity(intent);
			break;
		case R.id.btn_main_menu_quit:
			// System.exit(0) ends the whole process, not just this screen.
			finish();
			System.exit(0);
			break;
		case R.id.btn_main_menu_close:
			mainMenuDialog.setVisibility(View.GONE);
			break;
		case R.id.dialog_options:
			optionsDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_options_close:
			optionsDialog.setVisibility(View.GONE);
			break;
		case R.id.img_main_help:
			// Tapping the image advances one page, and on the last page it closes the help
			// instead.
			if(helpPage < helpPageCount)
			{
				helpPage++;
				tv = (TextView)helpDialog.findViewById(R.id.txt_main_help_tips_index);
				tv.setText(helpPage + "/" + helpPageCount);
				String strImg = "ic_about_tips_tips" + helpPage;
				helpImgId = getResources().getIdentifier(strImg, "drawable", getApplicationContext().getPackageName());
				helpImg = (ImageView)helpDialog.findViewById(R.id.img_main_help);			
				helpImg.setBackgroundResource(helpImgId);
			}
			else
				hideHelp();
			break;
		case R.id.btn_main_help_close:
			hideHelp();
			break;
		}
	}
	

	/**
	 * Shows only the loading layout; onResume and onPause skip their view work until initViews has
	 * set initialized.
	 */
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		context = this;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.activity_loading, (ViewGroup)findViewById(R.id.activity_init));
		setContentView(layout);
		
		loadingBar = (ProgressBar)layout.findViewById(R.id.progress_init_loading);
		// Progress maximum used by ResourceLoadTask.
		loadingBar.setMax(91);
		
		new ResourceLoadTask(this).execute(new Void[0]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops all AudioPool sounds before the activity is torn down.
		AudioPool.stopAll();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The volume keys change the music stream, and on release the new level goes to AudioPool
        // as a fraction; e.g. 9 of 15 gives 0.6.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            	int nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            	int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        		// AudioPool takes volume as a fraction 0..1 of the stream maximum.
        		float sVolume = (float)nowVolume / maxVolume;
        		AudioPool.setVolume(sVolume);
        		
				// Wakes the waiter on key 40's lock, the key that pianoKeyNumber gives for pitch 1
				// in octave 4.
				synchronized(pianoLocks[40]){
					pianoLocks[40].notify();
		  		}

                // Consumes the volume keys; all other keys get the default handling.
                return true;
        }

        return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Playback stops when the screen leaves the foreground; before initViews there is no
		// adapter to check.
		if(initialized)
			if(scoreAdapter.getPlayPosition() > -1)
				stopPlayback();
		super.onPause();
	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	protected void onResume() {
		// Re-reads the volume and the score list each time the screen returns, and a non-blank
		// search text keeps its filter.
		if(initialized)
		{
			AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float sVolume = (float)nowVolume / maxVolume;
			AudioPool.setVolume(sVolume);
			
			scoreDao = new ScoreStore(context, dbHelper);
			scoreDao.openReadable();
	        
			searchText = (EditText)findViewById(R.id.edtext_main_search);
			String key = searchText.getText().toString().trim();
			if(!key.equals(""))
			{
				scores = scoreDao.searchScores(key);
			}
			else
			{
	        	scores = scoreDao.getAllScores();
			}
		
			scoreDao.close();
			
			scoreAdapter = new ScoreListAdapter(this, scores);
			scoreList = (ListView)findViewById(R.id.list_main_scores);
			scoreList.setAdapter(scoreAdapter);
			
			// An empty library opens the menu and the help dialog at its first tip.
			if(scores.size() == 0){
				mainMenuDialog.setVisibility(View.VISIBLE);
				helpPage = 1;
				((TextView)helpDialog.findViewById(R.id.txt_main_help_tips_index)).setText(helpPage + "/" + helpPageCount);
				((ImageView)helpDialog.findViewById(R.id.img_main_help)).setBackgroundResource(getResources().getIdentifier("ic_about_tips_tips1", "drawable", getApplicationContext().getPackageName()));
				helpDialog.setVisibility(View.VISIBLE);
			}
		}
		super.onResume();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Applies the chosen level to the music stream and to AudioPool as progress over max, then
		// wakes key 40's lock as onKeyUp does.
		switch(seekBar.getId()){
		case R.id.seek_options_volume:
			SeekBar sb = (SeekBar)optionsDialog.findViewById(R.id.seek_options_volume);
			int volume = sb.getProgress();
			AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			float sVolume = (float)volume / sb.getMax();
			AudioPool.setVolume(sVolume);
			
			synchronized(pianoLocks[40]){
				pianoLocks[40].notify();
	  		}
			break;
		}		
	}
}
