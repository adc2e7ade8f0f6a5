/*
 * Shows a pitch keypad of seven note buttons plus octave, accidental and delete keys, and passes
 * presses to the host activity through PitchListener as integer commands. The host must implement
 * that interface, or onAttach throws. Octave and accidental are held here and drawn onto all seven
 * pitch buttons: each change redraws one bitmap of dots and a sharp or flat sign and layers it
 * over the standard button background. The redraw needs the paints made in onCreateView and the
 * view returned by getView, so setOctave and setAccidental only work once the view exists.
 */
package cc.lanreria.meecomposer.free;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Controller for pitch entry; shows the octave and accidental on the pitch buttons.
 * 
 */
public class PitchFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private PitchListener listener;
	private String flatLabel, sharpLabel;
	/**
	 * octave starts at 4 and the octave keys keep it within 2..6; accidental is 0 for none, 1 for
	 * sharp, 2 for flat.
	 */
	private int octave, accidental;
	private int buttonWidth, buttonHeight;
	private Paint circlePaint, labelPaint;
	
	/**
	 * Renders one transparent bitmap the size of a beat button, then gives each of the seven pitch
	 * buttons its own LayerDrawable of background plus that bitmap.
	 */
	private void drawButtonContent(int octave, int accidental) {
		Bitmap tempBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBitmap);
		// Octave 4 and values outside 0..8 draw no dots; 3 and 5 draw one centred dot, below at
		// 4/5 of the height or above at 1/5; 0 to 2 and 6 to 8 draw two dots, 4 px left and 6 px
		// right of centre.
		switch ( octave ) {
		case 0:
		case 1:
		case 2:
			tempCanvas.drawCircle(buttonWidth / 2 - 4, buttonHeight * 4 / 5, 3f, circlePaint);
			tempCanvas.drawCircle(buttonWidth / 2 + 6, buttonHeight * 4 / 5, 3f, circlePaint);
			break;
		case 3:
			tempCanvas.drawCircle(buttonWidth / 2, buttonHeight * 4 / 5, 3f, circlePaint);
			break;
		case 5:
			tempCanvas.drawCircle(buttonWidth / 2, buttonHeight * 1 / 5, 3f, circlePaint);
			break;
		case 6:
		case 7:
		case 8:
			tempCanvas.drawCircle(buttonWidth / 2 - 4, buttonHeight * 1 / 5, 3f, circlePaint);
			tempCanvas.drawCircle(buttonWidth / 2 + 6, buttonHeight * 1 / 5, 3f, circlePaint);
			break;
		}
		// Accidentals other than 1 or 2 draw no sign; the sign sits at a sixth of the width and
		// two fifths of the height.
		switch ( accidental ) {
		case 1:
			tempCanvas.drawText(sharpLabel, buttonWidth / 6, buttonHeight * 2 / 5, labelPaint);
			break;
		case 2:
			tempCanvas.drawText(flatLabel, buttonWidth / 6, buttonHeight * 2 / 5, labelPaint);
			break;
		}
		BitmapDrawable contentDrawable = new BitmapDrawable(tempBitmap);
		// Each button gets its own background drawable instance, while all seven layer arrays
		// share the same contentDrawable.
		Drawable buttonBg1 =  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable buttonBg2 =  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable buttonBg3 =  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable buttonBg4=  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable buttonBg5 =  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable buttonBg6=  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable buttonBg7 =  getResources().getDrawable(R.drawable.draw_edit_pitch);
		Drawable[] layers1 = {buttonBg1, contentDrawable};
		Drawable[] layers2 = {buttonBg2, contentDrawable};
		Drawable[] layers3 = {buttonBg3, contentDrawable};
		Drawable[] layers4 = {buttonBg4, contentDrawable};
		Drawable[] layers5 = {buttonBg5, contentDrawable};
		Drawable[] layers6 = {buttonBg6, contentDrawable};
		Drawable[] layers7 = {buttonBg7, contentDrawable};
		// getView() is null until onCreateView has returned, so this redraw depends on the view
		// existing.
		getView().findViewById(R.id.btn_pitch_1).setBackgroundDrawable(new LayerDrawable(layers1));
		getView().findViewById(R.id.btn_pitch_2).setBackgroundDrawable(new LayerDrawable(layers2));
		getView().findViewById(R.id.btn_pitch_3).setBackgroundDrawable(new LayerDrawable(layers3));
		getView().findViewById(R.id.btn_pitch_4).setBackgroundDrawable(new LayerDrawable(layers4));
		getView().findViewById(R.id.btn_pitch_5).setBackgroundDrawable(new LayerDrawable(layers5));
		getView().findViewById(R.id.btn_pitch_6).setBackgroundDrawable(new LayerDrawable(layers6));
		getView().findViewById(R.id.btn_pitch_7).setBackgroundDrawable(new LayerDrawable(layers7));
	}
	
	/**
	 * The content bitmap takes the beat-button width and height, in pixels.
	 */
	private void loadDimensions() {
		buttonWidth = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_width);
		buttonHeight = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_height);
	}
	
	public int getOctave() {
		return octave;
	}
	
	/**
	 * Redraws all seven buttons; there is no range check here, unlike the octave keys in onClick.
	 */
	public void setOctave(int octave) {
		this.octave = octave;
		drawButtonContent(this.octave, accidental);
	}
	
	public int getAccidental() {
		return accidental;
	}
	
	/**
	 * Redraws with the new value; any value other than 1 or 2 shows no sign.
	 */
	public void setAccidental(int accidental) {
		this.accidental = accidental;
		drawButtonContent(octave, this.accidental);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Throws a ClassCastException carrying the activity's description when the host does not
		// implement PitchListener.
		try {
			listener = (PitchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
		
		// Labels and dimensions are read once here, before onCreateView creates the paints that
		// draw with them.
		sharpLabel = getResources().getString(R.string.sign_sharp);
		flatLabel = getResources().getString(R.string.sign_flat);
		loadDimensions();
	}
	
	/**
	 * Sends the command of the clicked pitch button to the listener.
	 * <p/>
	 * {@inheritDoc}
	 * 
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Pitch buttons send their own number, 1 to 7; the control keys below send 11 to 14.
		case R.id.btn_pitch_7:
			listener.onPitchCommand(7);
			break;
		case R.id.btn_pitch_6:
			listener.onPitchCommand(6);
			break;
		case R.id.btn_pitch_5:
			listener.onPitchCommand(5);
			break;
		case R.id.btn_pitch_4:
			listener.onPitchCommand(4);
			break;
		case R.id.btn_pitch_3:
			listener.onPitchCommand(3);
			break;
		case R.id.btn_pitch_2:
			listener.onPitchCommand(2);
			break;
		case R.id.btn_pitch_1:
			listener.onPitchCommand(1);
			break;
		case R.id.btn_pitch_octave_up:
			// Capped at 6: from 4, two presses reach 6 and a third changes nothing and sends no
			// command 11.
			if ( octave < 6 ) {
				octave += 1;
				drawButtonContent(octave, accidental);
				listener.onPitchCommand(11);
			}
			break;
		case R.id.btn_pitch_octave_down:
			// Floored at 2, so command 12 is only sent when the octave actually changes.
			if ( octave > 2 ) {
				octave -= 1;
				drawButtonContent(octave, accidental);
				listener.onPitchCommand(12);
			}
			break;
		case R.id.btn_pitch_flat_sharp:
			// Cycles 0, 1, 2, then back to 0: none, sharp, flat, none.
			accidental = (accidental + 1) % 3;
			drawButtonContent(octave, accidental);
			listener.onPitchCommand(13);
			break;
		case R.id.btn_pitch_del:
			listener.onPitchCommand(14);
			break;
		default:
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pitch, container, false);
		
		int[] pitchButtons = new int[] {R.id.btn_pitch_1, R.id.btn_pitch_2, R.id.btn_pitch_3, R.id.btn_pitch_4, R.id.btn_pitch_5, R.id.btn_pitch_6, R.id.btn_pitch_7, R.id.btn_pitch_flat_sharp, R.id.btn_pitch_octave_up, R.id.btn_pitch_octave_down, R.id.btn_pitch_del};
		
		// Ids missing from the layout are skipped rather than failing.
		for (int pb : pitchButtons) {
			Button pitchBtn = (Button) view.findViewById(pb);
			if (pitchBtn != null) {
				pitchBtn.setOnClickListener(this);
			}
		}
		// Resets to octave 4 with no accidental each time the view is created; the buttons are not
		// redrawn until setOctave, setAccidental or a key press.
		octave = 4;
		accidental = 0;
		// drawButtonContent draws with these paints, so no redraw can run before this point.
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(getResources().getColor(R.color.edit_pitch_btns));
		circlePaint.setStrokeWidth(2f);
		circlePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_pitch_btn_text_size));
		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(getResources().getColor(R.color.edit_pitch_btns));
		labelPaint.setStrokeWidth(2f);
		labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_pitch_flat_sharp_size));
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to the detached activity.
		listener = null;
	}
}
