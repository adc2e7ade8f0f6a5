/*
 * Draws a score page in digit-based (numbered) music notation on an Android canvas, and estimates
 * the pixel width and remaining length of one measure. onDraw stores the canvas and draws the
 * header text, then hands off to drawSection. drawSection walks the score's measures from
 * startIndex and turns each note's length in sixteenths into digit marks, beam lines, dashes,
 * dots, tie arcs and bar lines, using drawNoteShape, drawBeamSymbols, drawNoteMarks and
 * drawAccidental. These helpers share the canvas, lineIndex, originX and the beam-chain fields, so
 * they depend on a canvas stored by onDraw. getPWidth and getRemainBeats work apart from drawing,
 * on section, fullMeasure, firstMeasure and preNotes, which the setters fill and drawSection
 * overwrites.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * Layout is measured in units of unitWidth pixels. A value shorter than a beat advances one unit
 * per sixteenth, and every completed beat takes 4.5 units, the extra half unit being the gap
 * before the next beat. Each bar line adds to a count, and every fourth one moves drawing to the
 * next row, rowHeight pixels lower.
 */
public class MeasureView extends View {
	/**
	 * Set by setScore and read on every draw. onDraw draws nothing at all while it is null.
	 */
	private Score score;
	/**
	 * The measure that getPWidth and getRemainBeats measure. drawSection reassigns it to each
	 * non-null measure it draws, so after a draw it holds the last one drawn, not the one passed
	 * to setSection.
	 */
	private Measure section;
	private Paint textPaint, defaultTextPaint;
	private Paint stemPaint,dotPaint,linePaint,arcPaint,highlightPaint;
	private RectF arcBounds;
	/**
	 * Beam-chain state shared by drawBeamSymbols and drawNoteShape. It records whether the upper
	 * and lower beam line are still open, so the next short value can extend them from
	 * lastLineEndX instead of starting a new stub.
	 */
	private boolean lineContinues, secondLineContinues;
	private float lastLineEndX;
	private Canvas canvas;
	/**
	 * startIndex is the first score measure drawn. lastIndex is the measure whose unfilled
	 * remainder drawSection pads with rests and a closing bar line.
	 */
	private int pageWidth, pageHeight, startIndex, selectedIndex, lastIndex;
	private int defaultWidth, pixelWidth;
	/**
	 * Pixels per layout unit. A full 4-sixteenth beat spans 4.5 units, which is 135 px at the
	 * value of 30 set in initialize.
	 */
	private int unitWidth;
	private Paint accidentalPaint, altAccidentalPaint;
	private  ArrayList measurePositions;
	private float[] beatOffsets;
	private float baseWidth;
	/**
	 * fullMeasure is the measure length in sixteenths. firstMeasure is the length the first
	 * measure is taken to have, used by getPWidth and getRemainBeats; it differs from fullMeasure
	 * only through setFirstMeasure.
	 */
	private int fullMeasure, firstMeasure;
	private int halfMeasure;
	/**
	 * Sixteenths of rest placed before the first note of the measure, copied from the measure in
	 * setSection and drawSection.
	 */
	private int preNotes;
	/**
	 * Left x of the note area. drawSection picks it per draw from the beat count, and every
	 * drawing helper adds it.
	 */
	private float originX;
	/**
	 * When set, getPWidth counts room for the rests that pad an unfinished measure, and
	 * getRemainMeasure reports a whole measure.
	 */
	private boolean drawRemain;

	
	// Origins
	private final int staffTopY = 54, staffMidY = 62, staffBottomY = 70; 
	/**
	 * Row currently drawn on. Each row is rowHeight pixels below the previous, starting at
	 * originY.
	 */
	private int lineIndex;
	
	// Parameters
	private int rowHeight, originXDefault, originXTriple, originY, originXAlt;
	private int lyricistX, lyricistY, composerX, composerY;
	private int dotOffsetX, dotOffsetY, dotRadius;
	private int lyricOffsetY;
	Bitmap noteBitmap;
	private int iconX, iconY, tempoX, tempoY;
	private Paint authorPaint, subtitlePaint, timeSigPaint, titlePaint, creditPaint;
	private int subtitleX, titleY, timeSigX, timeSigY;
	private boolean compactMode;
	private boolean halfSplitEnabled;
	private String creditText;

	/**
	 * Filled during field initialization, which runs inside the constructor right after
	 * super(context), so resources are already available.
	 */
	private final String sharpSign = getResources().getString(R.string.sign_sharp);

	private final String flatSign = getResources().getString(R.string.sign_flat);

	/**
	 * Draws every measure from startIndex to the end of the score into the stored canvas. remain
	 * tracks how many sixteenths are left in the current measure across notes and measures. A
	 * value that crosses a beat, the half of the measure or the bar line is split into pieces
	 * joined by tie arcs. Rests (the digit 0 with beams) fill the gaps, and a bar line closes each
	 * filled measure. Entry texts from each measure's chord list are drawn last.
	 */
	private void drawSection()
	{
		// Width in units taken by a run of n sixteenths, indexed by n from 0 to 16. Every group of
		// four takes 4.5 units because of the gap after a beat: positions[4] is 4.5, positions[8]
		// is 9 and positions[16] is 18. Values 1 to 3 carry no gap, and callers add the 0.5
		// themselves when such a value closes a beat.
		final float[] positions = {0, 1, 2, 3, 4.5f, 5.5f, 6.5f, 7.5f, 9, 10, 11, 12, 13.5f, 14.5f, 15.5f, 16.5f, 18};
		// Offset in units of the last mark that drawNoteShape places for a value of n sixteenths.
		// A tie arc that continues the value starts from this offset: 5 gives 4.5, 9 to 11 give 9
		// and 13 to 15 give 13.5; values drawn as a single mark give 0.
		final float[] secondPositions = {0, 0, 0, 0, 0, 4.5f, 0, 0, 0, 9, 9, 9, 0, 13.5f, 13.5f, 13.5f, 0};

		
		// unit is the number of sixteenths in one beat. A beat unit of 4 gives 4 and a beat unit
		// of 8 gives 2, so 4/4 time yields a 16-sixteenth measure.
		int j = 0, i = 0, unit = 16 / score.getBeatUnit(), fillsize = 0, beats = score.getBeatsPerMeasure();
		float beatOffset = 0;
		// Once false, every later note in the draw is laid out as plain marks two units apart,
		// without rhythm.
		boolean drawingInBeats = true;
		
		int offset = 0;

		// Three beats per measure start the notes further right (420 px) than any other count (150
		// px).
		if(beats == 3)
			originX = originXTriple;
		else
			originX = originXDefault;
		
	    fullMeasure = unit * beats;
	    // Integer half of the measure, used to split long values at the middle of the bar when
	    // halfSplitEnabled is set.
	    halfMeasure = fullMeasure / 2;
	    // Every draw starts on the first row.
	    lineIndex = 0;
	    
	    ArrayList chords = new ArrayList();
	    // Starts at a whole measure and is never reset per measure, so a value or rest that spills
	    // past a bar line carries its leftover into the next measure drawn.
	    int remain = fullMeasure;
	    	    
		// The loop visits score measures only; the notes of each measure are walked by the inner
		// loop below.
		for(i = startIndex; i < score.size(); i ++)
		{			
			if(score.get(i) != null)
			{
				// Overwrites the fields shared with getPWidth and getRemainBeats, so those report
				// on the last measure drawn once a draw has run.
				section = score.get(i);
				preNotes = section.getPreNotes();
				drawRemain = section.isDrawRemain();
				offset = section.getPreNotes();
				chords = section.getChords();
							
				// Leading rests are laid out like a trailing rest: first the open part of the
				// current beat, then whole beats, then a sub-beat tail.
				if(offset > 0)
				{
					// Rests complete the open part of the current beat first
					if(remain % unit > 0 && offset >= (remain % unit))
					{
						// With 3 sixteenths left in the beat, the position is one sixteenth in. A
						// 1-rest brings it to the half beat, and a 2-rest then reaches the beat,
						// so both rests stay aligned to half beats.
						switch(remain % unit)
						{
						case 1:
							drawBeamSymbols(1, beatOffset, true);
							offset -= 1;
							beatOffset += 1;
							remain -= 1;
							break;
						case 2:
							drawBeamSymbols(2, beatOffset, true);
							offset -= 2;
							beatOffset += 2;
							remain -= 2;
							break;
						case 3:
							drawBeamSymbols(1, beatOffset, true);
							beatOffset += 1;
							drawBeamSymbols(2, beatOffset, true);
							offset -= 3;
							beatOffset += 2;
							remain -= 3;
							break;
						}
						// The beat has just closed, so the half-unit gap that positions[4] would
						// include is added by hand.
						beatOffset += 0.5f;
					}
					
					// On a beat boundary no beam may carry over, so both chains are closed before
					// whole-beat rests are drawn.
					if(remain % unit == 0)
					{
						lineContinues = false;
						secondLineContinues = false;
					}
					
					// Then a whole-beat rest for each full beat
					for(j = 1; j <= offset / unit; j++)
					{
						drawBeamSymbols(unit, beatOffset, true);
						beatOffset += 4.5f;
						
					}
					// Draw the last part of note
					switch(offset % unit)
					{
					case 1:
						drawBeamSymbols(1, beatOffset, true);
						beatOffset += 1;
						break;
					case 2:
						drawBeamSymbols(2, beatOffset, true);
						beatOffset += 2;
						break;
					case 3:
						drawBeamSymbols(2, beatOffset, true);
						beatOffset += 2;
						drawBeamSymbols(1, beatOffset, true);
						beatOffset += 1;
						break;
					}
					// The partial-beat part was already subtracted above, so only the whole beats
					// and tail are removed here.
					remain -= offset;
				}
				
				for(j = 0; j < section.size(); j++)
				{
					NoteState note = section.get(j);
					// length includes the trailing rest zero. A value of 0 or less turns
					// drawingInBeats off for the rest of the draw.
					int length = note.getLength(), zero = note.getZero();
					
					// A length of 0 or less switches this and every later note to plain marks
					if(length <= 0)
						drawingInBeats = false;
					
					// length - zero is the sounding length of the note in sixteenths. zero is
					// the trailing rest drawn after it.
					if(drawingInBeats)
					{
						// The sounding part reaches or passes the bar line. The measure is filled
						// to the bar, a bar line is drawn, and any overflow is carried into
						// following measures with tie arcs.
						if((length - zero) >= remain)
						{
							// If the measure ends mid-beat and the note is longer than that
							// fragment, the fragment is drawn first, tied, and closes the beat.
							// Example: remain 6, unit 4 gives a 2-sixteenth fragment, leaving
							// remain 4.
							if((remain % unit) > 0 && remain > (remain % unit))
							{
								drawNoteShape(remain % unit, note, beatOffset, true);
								float arcStart = secondPositions[remain % unit] + beatOffset;
								beatOffset += positions[remain % unit];
								beatOffset += 0.5f;
								// Tie arc over the row top. It spans from the fragment's last mark
								// to the next mark, and the 230-310 degree sweep on the Android
								// canvas draws its upper part.
								arcBounds.set(arcStart * unitWidth + originX + 2, originY + lineIndex * rowHeight, originX + unitWidth * beatOffset + 18, originY + lineIndex * rowHeight + 60);
								canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
								length -= remain % unit;
								remain -= remain % unit;					
							}
							
							float secondOffset, stemOffset;
							// In 4/4 with remain 12 the value is drawn as 4 then 8, tied at the
							// middle of the bar. Example: at beatOffset 4.5, the 4 is drawn at
							// 4.5, the 8 at 9, and the bar line falls at 18.
							if(halfSplitEnabled && remain > halfMeasure && remain < fullMeasure)
							{
								if(remain - halfMeasure > 0)
								{
									drawNoteShape(remain - halfMeasure, note, beatOffset, false);
									float arcStart = beatOffset + secondPositions[remain - halfMeasure];
									beatOffset += positions[remain - halfMeasure];
									if(remain - halfMeasure < unit)beatOffset += 0.5f; 
									arcBounds.set(arcStart * unitWidth + originX + 2, originY + lineIndex * rowHeight, originX + unitWidth * beatOffset + 18, originY + lineIndex * rowHeight + 60);
									canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
								}
								// The half-measure piece is always the last part before the bar
								// line here, so its offsets set where the bar line and next tie
								// go.
								drawNoteShape(halfMeasure, note, beatOffset, false);
								secondOffset = secondPositions[halfMeasure] + beatOffset;
								stemOffset = positions[halfMeasure] + beatOffset;
							}
							else	
							{
								// A piece starting mid-beat joins the open beam chain.
								drawNoteShape(remain, note, beatOffset, remain % unit > 0);
								secondOffset = secondPositions[remain] + beatOffset;
								stemOffset = positions[remain] + beatOffset;
								// positions below one beat carry no gap, so the half unit before
								// the bar line is added here.
								if(remain < unit)stemOffset += 0.5f;
							}
							
							// Vertical bar line from row offset 10 to 60, centered half a unit
							// left of stemOffset + 12 px.
							canvas.drawLine(originX + 12 + unitWidth * stemOffset - unitWidth / 2, originY + lineIndex * rowHeight + 10, originX + 12 + unitWidth * stemOffset - unitWidth / 2, originY + lineIndex * rowHeight + 60, stemPaint);
							// fillsize counts bar lines across the whole draw. The next mark
							// starts half a unit after the line.
							fillsize++; beatOffset = 0.5f + stemOffset;
							
							// Length still to be drawn after this measure
							int overflow = length - zero - remain;
							
							// The fourth bar line of a row ends it. A tie still needed is closed
							// on this row, and secondOffset -1 makes the continuing arc on the new
							// row start one unit left of the origin.
							if(fillsize % 4 == 0)
							{
								if(overflow > 0)
								{
									arcBounds.set(originX + unitWidth * secondOffset + 2, originY + lineIndex * rowHeight, beatOffset * unitWidth + originX + 18, originY + lineIndex * rowHeight + 60);
									canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
									secondOffset = -1f;
								}
								lineIndex++;
								beatOffset = 0;
							}
							
							// Each whole measure the note still covers is drawn as a tied
							// full-measure value followed by its own bar line.
							while(overflow >= fullMeasure)
							{
								arcBounds.set(originX + unitWidth * secondOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * beatOffset + 18, originY + lineIndex * rowHeight + 60);
								canvas.drawArc(arcBounds, 230, 80, false, arcPaint);						
								drawNoteShape(fullMeasure, note, beatOffset, false);
								float tail = beatOffset + positions[fullMeasure];
								
								canvas.drawLine(originX + 12 + unitWidth * tail - unitWidth / 2, originY + lineIndex * rowHeight + 10, originX + 12 + unitWidth * tail - unitWidth / 2, originY + lineIndex * rowHeight + 60, stemPaint);
								fillsize++;											
								float head = 0.5f + tail;
								overflow -= fullMeasure;
								
								// On a row break the arc is finished on the old row, and continue
								// skips the offset update because the new row starts at 0.
								if(fillsize % 4 == 0)
								{
									arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, head * unitWidth + originX + 18, originY + lineIndex * rowHeight + 60);
									canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
									secondOffset = -1;
									lineIndex++;
									beatOffset = 0;
									continue;
								}
								// The next tie starts at this full-measure value and the next mark
								// at head.
								secondOffset = beatOffset;
								beatOffset = head;
							}
							
							// When overflow is 0, remain returns to fullMeasure, which means the
							// next note starts a fresh measure.
							remain = fullMeasure - overflow;
							// The leftover sounding part opens the next measure, tied from the
							// previous mark.
							if(overflow > 0)
							{
								arcBounds.set(originX + unitWidth * secondOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * beatOffset + 18, originY + lineIndex * rowHeight + 60);
								canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
								
								drawNoteShape(overflow, note, beatOffset, false);
								beatOffset += positions[overflow];											
							}
						}
						else 
						{
							// The note ends before the bar line. If it crosses the open part of a
							// beat, that fragment is drawn first and tied; length and remain both
							// lose the fragment.
							if((remain % unit) > 0 && (length - zero) > (remain % unit))
							{
								drawNoteShape(remain % unit, note, beatOffset, true);
								float arcStart = secondPositions[remain % unit] + beatOffset;
								beatOffset += positions[remain % unit];
								beatOffset += 0.5f;
								arcBounds.set(arcStart * unitWidth + originX + 2, originY + lineIndex * rowHeight, originX + unitWidth * beatOffset + 18, originY + lineIndex * rowHeight + 60);
								canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
								length -= remain % unit;
								remain -= remain % unit;
							}
							
							// Splits a value that crosses the middle of the bar. Example in 4/4:
							// remain 12 and a length-8 note give a tied 4 and 4, drawn as two
							// quarter marks on either side of the half.
							if(halfSplitEnabled && remain > halfMeasure && remain < fullMeasure && (length - zero) > remain - halfMeasure)
							{
								drawNoteShape(remain - halfMeasure, note, beatOffset, (remain % unit) > 0);
								float arcStart = beatOffset + secondPositions[remain - halfMeasure];
								float nextOffset = positions[remain - halfMeasure] + beatOffset;
								if(remain - halfMeasure < unit)nextOffset += 0.5f;
								arcBounds.set(arcStart * unitWidth + originX + 2, originY + lineIndex * rowHeight, originX + unitWidth * nextOffset + 18, originY + lineIndex * rowHeight + 60);
								canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
								
								// The second piece is what is left after the part that reaches the
								// half: (length - zero) - (remain - halfMeasure).
								drawNoteShape((length - zero) - remain + halfMeasure, note, nextOffset, false);
								beatOffset = positions[(length - zero) - remain + halfMeasure] + nextOffset;
							}
							else
							{
								drawNoteShape((length - zero), note, beatOffset, remain % unit > 0);
								beatOffset += positions[length - zero];
								// A sub-beat value that lands exactly on a beat boundary gets the
								// beat gap. Example: remain 14, length 2 leaves 12, a multiple of
								// 4, so 0.5 is added.
								if((length - zero) < unit && (remain - (length - zero)) % unit == 0)beatOffset += 0.5f;
							}
							// Only the sounding part is subtracted here; the trailing rest zero is
							// subtracted by the rest drawing below.
							remain = remain - (length - zero);
						}
						
						// Trailing rests are drawn only for untupled notes. A tuplet above zero
						// marks grouped notes, and this method draws no rests for them.
						if(zero > 0 && note.getTuplet() == 0)
						{			
							// The rest reaches the bar line. The measure is filled with rests and
							// closed with a bar line, then any rest beyond it fills whole measures
							// and part of the next.
							if(zero >= remain)
							{
								// The partial beat is completed with 1, 2 or 1+2 sixteenth rests.
								if(remain % unit > 0)
								{
									switch(remain % unit)
									{
									case 1:
										drawBeamSymbols(1, beatOffset, true);
										beatOffset += 1;
										break;
									case 2:
										drawBeamSymbols(2, beatOffset, true);
										beatOffset += 2;
										break;
									case 3:
										drawBeamSymbols(1, beatOffset, true);
										beatOffset += 1;
										drawBeamSymbols(2, beatOffset, true);
										beatOffset += 2;
										break;
									}
									beatOffset += 0.5f;
								}

								// Then a whole-beat rest for each remaining full beat
								for(int m = 1; m <= remain / unit; m++)
								{
									drawBeamSymbols(unit, beatOffset, true);
									beatOffset += 4.5f;								
								}
								
								// Bar line after the rests, using the same geometry and row-break
								// rule as the note bar lines.
								canvas.drawLine(originX + 12 + unitWidth * beatOffset - unitWidth / 2, originY + lineIndex * rowHeight + 10, originX + 12 + unitWidth * beatOffset - unitWidth / 2, originY + lineIndex * rowHeight + 60, stemPaint);
								fillsize++; beatOffset += 0.5f;
								if(fillsize % 4 == 0)
								{								
									lineIndex++;
									beatOffset = 0;
								}
								
								// zero now holds only the rest that lies beyond the bar line just
								// drawn.
								zero -= remain;
								// Each whole measure of rest is drawn as one whole-beat rest per
								// beat, then a bar line.
								while((zero) >= fullMeasure)
								{											
									// A whole-beat rest for each beat of the measure
									for(int m = 1; m <= fullMeasure / unit; m++)
									{
										drawBeamSymbols(unit, beatOffset, false);
										beatOffset += 4.5f;									
									}
									
									canvas.drawLine(originX + 12 + unitWidth * beatOffset - unitWidth / 2, originY + lineIndex * rowHeight + 10, originX + 12 + unitWidth * beatOffset - unitWidth / 2, originY + lineIndex * rowHeight + 60, stemPaint);
									fillsize++; 
								
									beatOffset += 0.5f;
									if(fillsize % 4 == 0)
									{
										lineIndex++;
										beatOffset = 0;
									}
									zero -= fullMeasure;
								}
								
								// The next note starts with whatever the leftover rest did not
								// use. With zero 0 this is a whole measure.
								remain = fullMeasure - zero;
								// The leftover rest opens the next measure, whole beats first,
								// then a 2 and 1 tail aligned to half beats.
								if(zero > 0)
								{
									for(int m = 1; m <= zero / unit; m++)
									{
										drawBeamSymbols(unit, beatOffset, false);
										beatOffset += 4.5f;									
									}
													
									switch(zero % unit)
									{
									case 1:
										drawBeamSymbols(1, beatOffset, false);
										beatOffset += 1;
										break;
									case 2:
										drawBeamSymbols(2, beatOffset, false);
										beatOffset += 2;
										break;
									case 3:
										drawBeamSymbols(2, beatOffset, false);
										beatOffset += 2;
										drawBeamSymbols(1, beatOffset, true);
										beatOffset += 1;
										break;
									}
								}
							}
							else
							{
								// The rest ends before the bar line. It first completes the open
								// beat if it is long enough, with the same 1-then-2 order as the
								// leading rests.
								if((remain % unit) > 0 && zero >= (remain % unit))
								{
									switch(remain % unit)
									{
									case 1:
										drawBeamSymbols(1, beatOffset, true);
										beatOffset += 1;
										zero -= 1;
										remain -= 1;
										break;
									case 2:
										drawBeamSymbols(2, beatOffset, true);
										beatOffset += 2;
										zero -= 2;
										remain -= 2;
										break;
									case 3:
										drawBeamSymbols(1, beatOffset, true);
										beatOffset += 1;
										drawBeamSymbols(2, beatOffset, true);
										beatOffset += 2;
										zero -= 3;
										remain -= 3;
										break;
									}
									beatOffset += 0.5f;
								}
								
								// After the rest reaches a beat boundary, the beam chains close so
								// the following whole-beat rests stand alone.
								if(remain % unit == 0)
								{
									lineContinues = false;
									secondLineContinues = false;
								}
								
								for(int k = 1; k <= zero / unit; k++)
								{
									drawBeamSymbols(unit, beatOffset, false);
									beatOffset += 4.5f;
									
								}
								// Draw the last part of note
								switch(zero % unit)
								{
								case 1:
									drawBeamSymbols(1, beatOffset, true);
									beatOffset += 1;
									break;
								case 2:
									drawBeamSymbols(2, beatOffset, true);
									beatOffset += 2;
									break;
								case 3:
									drawBeamSymbols(2, beatOffset, true);
									beatOffset += 2;
									drawBeamSymbols(1, beatOffset, true);
									beatOffset += 1;
									break;
								}
								remain -= zero;
								
							}
						}
					}
					else
					{
						// Plain mode draws only the digit and octave dots, two units apart. After
						// 36 marks (72 units) it wraps to the next row.
						drawNoteMarks(beatOffset, note, staffTopY);
						beatOffset += 2;
						if(beatOffset >= 72)
						{
							lineIndex++;
							beatOffset = 0;
						}
					}
				}
				
				// Only the last measure to draw is padded. Its unfilled part is closed with rests
				// and a bar line so the staff does not end mid-measure.
				if(i == lastIndex && drawingInBeats && remain < fullMeasure)
				{	// Draw measure end
					if(remain % unit > 0)
					{
						switch(remain % unit)
						{
						case 1:
							drawBeamSymbols(1, beatOffset, true);
							beatOffset += 1;
							break;
						case 2:
							drawBeamSymbols(2, beatOffset, true);
							beatOffset += 2;
							break;
						case 3:
							drawBeamSymbols(1, beatOffset, true);
							beatOffset += 1;
							drawBeamSymbols(2, beatOffset, true);
							beatOffset += 2;
							break;
						}
						beatOffset += 0.5f;
					}

					// Then a whole-beat rest for each remaining full beat
					for(int n = 1; n <= remain / unit; n++)
					{
						drawBeamSymbols(unit, beatOffset, true);
						beatOffset += 4.5f;
						
					}
					
					canvas.drawLine(originX + 12 + unitWidth * beatOffset - unitWidth / 2, originY + lineIndex * rowHeight + 10, originX + 12 + unitWidth * beatOffset - unitWidth / 2, originY + lineIndex * rowHeight + 60, stemPaint);
					fillsize++; beatOffset += 0.5f;
					if(fillsize % 4 == 0)
					{
						lineIndex++;
						beatOffset = 0;						
					}
					// Reset so drawing after the padded measure starts on a fresh bar.
					remain = fullMeasure;
				}					
			}
			
			// Draw entry texts, four measures per row
			int rowLength = 4 * (unit * beats);
			float beatWidth = 4.5f * unitWidth;				
			float distance = 0.5f * unitWidth;
			
			// chords keeps its previous value when a score slot is null, so that slot draws the
			// texts of the last non-null measure again.
			if(chords != null)
			{
				for(int indexer = 0; indexer < chords.size(); indexer++)
				{
					int time = ((ScoreEntry)chords.get(indexer)).getTime();
					int row = time / rowLength;
					int beat = time % rowLength / unit;
					// Each beat is 4.5 units wide, plus half a unit for each completed measure
					// before it. Example with unit 4 and 4 beats: time 36 gives row 0 and beat 9,
					// so the offset is 9 × 135 + 2 × 15 = 1245 px.
					float indentOffset = beat * beatWidth + beat / beats * distance;
					// Texts sit lyricOffsetY (10 px) above the row top, which places them above
					// the marks drawn at row offset 50.
					canvas.drawText(((ScoreEntry)chords.get(indexer)).getName(), indentOffset + originX, row * rowHeight + originY + lyricOffsetY, textPaint);
				}
			}
		}
		
	}
	
	/**
	 * Draws a sharp for accidental 1 or a flat for accidental 2 to the left of the note. Any
	 * other value draws nothing.
	 */
	private void drawAccidental(float beatPos, int accidental)
	{		
		// The accidental follows the color of the note text, so a changed textPaint color also
		// carries over to it.
		accidentalPaint.setColor(textPaint.getColor());
		switch(accidental)
		{
		case 1:
			canvas.drawText(sharpSign, originX - 20 + unitWidth * beatPos, originY + lineIndex * rowHeight + 30, accidentalPaint);
			break;
		case 2:
			canvas.drawText(flatSign, originX - 20 + unitWidth * beatPos, originY + lineIndex * rowHeight + 30, accidentalPaint);
			break;
		}
	}
	
	/**
	 * Draws the note number, then octave dots according to the octave. Cases 5-8 place dots
	 * above the number. Case 3 places one dot and cases 0-2 two dots below it, starting at
	 * baseline, which the caller lowers when beams sit under the note.
	 */
	private void drawNoteMarks(float beatOffset, NoteState note, int baseline)
	{
		// The digit baseline sits 50 px below the row top. Dots are centered 12 px right of the
		// digit's left edge; values 5 to 8 place them at offsets 15 and 6, above the digit.
		canvas.drawText(String.valueOf(note.getPitch()), originX + unitWidth * beatOffset, originY + lineIndex * rowHeight + 50, textPaint);
		switch(note.getOctave())
		{
		case 3:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline, 3, textPaint);
			break;
		case 5:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 15, 3, textPaint);
			break;
		case 6:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 6, 3, textPaint);
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 15, 3, textPaint);
			break;
		case 7:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 6, 3, textPaint);
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 15, 3, textPaint);
			break;
		case 8:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 6, 3, textPaint);
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + 15, 3, textPaint);
			break;
		case 0:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline, 3, textPaint);
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline + 10, 3, textPaint);
			break;
		case 1:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline, 3, textPaint);
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline + 10, 3, textPaint);
			break;
		case 2:
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline, 3, textPaint);
			canvas.drawCircle(originX + 12 + unitWidth * beatOffset, originY + lineIndex * rowHeight + baseline + 10, 3, textPaint);
			break;
		}
		// The accidental is chosen from note.getAccidental().
		drawAccidental(beatOffset, note.getAccidental());
	}
	
	/**
	 * Draws a rest digit 0 for a rest of drawLength sixteenths. A value of 1 gets both beam lines
	 * and 2 gets only the upper one, joined to an open chain when mergedStart is set. A value of 4
	 * closes both chains. Any other value draws only the digit and leaves the chains as they are.
	 */
	private void drawBeamSymbols(int drawLength, float beatOffset, boolean mergedStart)
	{
		canvas.drawText("0", originX + unitWidth * beatOffset, originY + lineIndex * rowHeight + 50, textPaint);
		float rowY = originY + lineIndex * rowHeight;
		
		// Draw a beat symbol of measure
		switch(drawLength)
		{
		case 1:
			// When mergedStart is true and a beam chain is open, the beam is extended from
			// lastLineEndX so that adjacent short values join.
			if(mergedStart)
			{
				if(lineContinues)
					canvas.drawLine(lastLineEndX, rowY + staffTopY, originX + unitWidth * beatOffset + 22, rowY + staffTopY, linePaint);
				else
					canvas.drawLine(originX + unitWidth * beatOffset + 2, rowY + staffTopY, originX + unitWidth * beatOffset + 22, rowY + staffTopY, linePaint);
				if(secondLineContinues)
					canvas.drawLine(lastLineEndX, rowY + staffMidY, originX + unitWidth * beatOffset + 22, rowY + staffMidY, linePaint);
				else
					canvas.drawLine(originX + unitWidth * beatOffset + 2, rowY + staffMidY, originX + unitWidth * beatOffset + 22, rowY + staffMidY, linePaint);
			}
			else
			{
				canvas.drawLine(originX + unitWidth * beatOffset + 2, rowY + staffTopY, originX + unitWidth * beatOffset + 22, rowY + staffTopY, linePaint);
				canvas.drawLine(originX + unitWidth * beatOffset + 2, rowY + staffMidY, originX + unitWidth * beatOffset + 22, rowY + staffMidY, linePaint);
			}
			// Whatever was drawn, both chains stay open and end at this rest's right edge. The
			// next sixteenth or eighth passed mergedStart true will extend from here.
			lineContinues = true;
			secondLineContinues = true;
			lastLineEndX = originX + unitWidth * beatOffset + 22;
			break;
		case 2:
			if(mergedStart && lineContinues)
				canvas.drawLine(lastLineEndX, rowY + staffTopY, originX + unitWidth * beatOffset + 22, rowY + staffTopY, linePaint);
			else 
				canvas.drawLine(originX + unitWidth * beatOffset + 2, rowY + staffTopY, originX + unitWidth * beatOffset + 22, rowY + staffTopY, linePaint);
			lineContinues = true;
			// An eighth carries only the upper line, so the lower chain is closed and a following
			// sixteenth starts its lower line fresh.
			secondLineContinues = false;
			lastLineEndX = originX + unitWidth * beatOffset + 22;
			break;
		case 4:
			lineContinues = false;
			secondLineContinues = false;
			break;
		}
	}
	
	/**
	 * Draws a value of drawLength sixteenths starting at beatOffset. Sub-beat lengths 1-3 get beam
	 * lines. Whole beats are followed by a dash per further beat (drawn with stemPaint at row
	 * offset 35). A beat-plus-fragment such as 5, 9-11 or 13-15 repeats the mark over the fragment
	 * with its beams and a tie arc from the first mark. Dots mark dotted values. Lengths outside
	 * 1-16 draw nothing.
	 */
	private void drawNoteShape(int drawLength, NoteState note, float beatOffset, boolean mergedStart)
	{	// Draw note symbols and stems to top or bottom of staff
		switch(drawLength)
		{
		case 1:
			// The baseline passed to drawNoteMarks is the first row offset below the beams the
			// mark carries: staffBottomY under two lines, staffMidY under one, staffTopY under
			// none. This keeps low-octave dots clear of the beams.
			drawNoteMarks(beatOffset, note, staffBottomY);			
			// Draw underline
			if(mergedStart)
			{
				if(lineContinues)
					canvas.drawLine(lastLineEndX, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
				else
					canvas.drawLine(originX + 2 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
				if(secondLineContinues)
					canvas.drawLine(lastLineEndX, originY + lineIndex * rowHeight + staffMidY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffMidY, linePaint);
				else
					canvas.drawLine(originX + 2 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffMidY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffMidY, linePaint);
			}
			else
			{
				canvas.drawLine(originX + 2 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
				canvas.drawLine(originX + 2 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffMidY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffMidY, linePaint);
			}
			
			lineContinues = true;
			secondLineContinues = true;
			lastLineEndX = originX + 22 + unitWidth * beatOffset;
			break;
		case 2:
			drawNoteMarks(beatOffset, note, staffMidY);
			if(mergedStart && lineContinues)
				canvas.drawLine(lastLineEndX, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
			else
				canvas.drawLine(originX + 2 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
	
			lineContinues = true; 
			secondLineContinues = false;
			lastLineEndX = originX + 22 + unitWidth * beatOffset; 
			
			break;
		case 3:
			drawNoteMarks(beatOffset, note, staffMidY);
			if(mergedStart && lineContinues)
				canvas.drawLine(lastLineEndX, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
			else 
				canvas.drawLine(originX + 2 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * beatOffset, originY + lineIndex * rowHeight + staffTopY, linePaint);
							
			// Augmentation dot one unit right of the mark, for a dotted eighth (3 sixteenths).
			canvas.drawCircle(originX + unitWidth * (beatOffset + 1) + dotOffsetX, originY + lineIndex * rowHeight + dotOffsetY, dotRadius, dotPaint);			
			lineContinues = true; 
			secondLineContinues = false;
			lastLineEndX = originX + 22 + unitWidth * beatOffset; 
			
			
			break;
		case 4:
			drawNoteMarks(beatOffset, note, staffTopY);
			// A plain quarter ends any beam chain, so a following short value starts new lines.
			lineContinues = false;
			secondLineContinues = false;
			break;
		case 5:
			drawNoteMarks(beatOffset, note, staffTopY);
			// Five sixteenths: a quarter mark, then at +4.5 a sixteenth mark with both beam lines,
			// tied by the arc below.
			drawNoteMarks(beatOffset + 4.5f, note, staffBottomY);
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + staffMidY, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + staffMidY, linePaint);
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 4.5f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
			
			lineContinues = true; 
			secondLineContinues = true;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 4.5f);
			break;
		case 6:
			drawNoteMarks(beatOffset, note, staffMidY);
			// Six sixteenths: a mark with one dot (quarter plus eighth). No beams, so the chains
			// close.
			canvas.drawCircle(originX + unitWidth * (beatOffset + 1) + dotOffsetX, originY + lineIndex * rowHeight + dotOffsetY, dotRadius, dotPaint);						
			lineContinues = false;
			secondLineContinues = false;
			break;
		case 7:
			drawNoteMarks(beatOffset, note, staffTopY);
			// Seven sixteenths: a mark with two dots one unit apart.
			canvas.drawCircle(originX + unitWidth * (beatOffset + 1) + dotOffsetX, originY + lineIndex * rowHeight + dotOffsetY, dotRadius, dotPaint);
			canvas.drawCircle(originX + unitWidth * (beatOffset + 2) + dotOffsetX, originY + lineIndex * rowHeight + dotOffsetY, dotRadius, dotPaint);
			lineContinues = false;
			secondLineContinues = false;
			break;
		case 8:
			drawNoteMarks(beatOffset, note, staffTopY);
			// A dash at +4.5 extends the mark by one more beat, making a half-note value of 8.
			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			lineContinues = false;
			secondLineContinues = false;
			break;
		case 9:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			drawNoteMarks(beatOffset + 9.0f, note, staffBottomY);
			
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffMidY, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffMidY, linePaint);
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 9.0f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
			
			lineContinues = true; 
			secondLineContinues = true;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 9.0f);
			break;
		case 10:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			// The tied fragment is an eighth, so only the upper beam line is drawn and the lower
			// chain is closed.
			drawNoteMarks(beatOffset + 9.0f, note, staffMidY);
			
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 9.0f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
			
			lineContinues = true; 
			secondLineContinues = false;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 9.0f);
			
			break;
		case 11:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			drawNoteMarks(beatOffset + 9.0f, note, staffTopY);
			
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			// The tied fragment at +9 is a dotted eighth, marked with a dot one unit after it.
			canvas.drawCircle(originX + unitWidth * (beatOffset + 10) + dotOffsetX, originY + lineIndex * rowHeight + dotOffsetY, dotRadius, dotPaint);
			
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 9.0f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);
			
			lineContinues = true; 
			secondLineContinues = false;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 9.0f);
			
			break;
		case 12:
			drawNoteMarks(beatOffset, note, staffTopY);
			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			canvas.drawLine(originX + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, stemPaint);
			lineContinues = false;
			secondLineContinues = false;
			break;
		case 13:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			canvas.drawLine(originX + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, stemPaint);
			drawNoteMarks(beatOffset + 13.5f, note, staffBottomY);
			
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffMidY, originX + 22 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffMidY, linePaint);
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 13.5f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);			
			
			lineContinues = true; 
			secondLineContinues = true;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 13.5f);
			
			break;
		case 14:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			canvas.drawLine(originX + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, stemPaint);
			drawNoteMarks(beatOffset + 13.5f, note, staffMidY);
			
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 13.5f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);				
			
			lineContinues = true; 
			secondLineContinues = false;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 13.5f);
			
			break;
		case 15:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			canvas.drawLine(originX + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, stemPaint);
			drawNoteMarks(beatOffset + 13.5f, note, staffTopY);
			
			canvas.drawLine(originX + 2 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffTopY, originX + 22 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + staffTopY, linePaint);
			canvas.drawCircle(originX + unitWidth * (beatOffset + 14.5f) + dotOffsetX, originY + lineIndex * rowHeight + dotOffsetY, dotRadius, dotPaint);
			
			arcBounds.set(originX + unitWidth * beatOffset + 2, originY + lineIndex * rowHeight, originX + unitWidth * (beatOffset + 13.5f) + 18, originY + lineIndex * rowHeight + 60);
			canvas.drawArc(arcBounds, 230, 80, false, arcPaint);				
			
			lineContinues = true; 
			secondLineContinues = false;
			lastLineEndX = originX + 22 + unitWidth * (beatOffset + 13.5f);
			
			break;
		case 16:
			drawNoteMarks(beatOffset, note, staffTopY);

			canvas.drawLine(originX + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 4.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			canvas.drawLine(originX + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 9.0f), originY + lineIndex * rowHeight + 35, stemPaint);
			// Sixteen sixteenths: one mark and three dashes, at +4.5, +9 and +13.5.
			canvas.drawLine(originX + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + 35, originX + 22 + unitWidth * (beatOffset + 13.5f), originY + lineIndex * rowHeight + 35, stemPaint);
			lineContinues = false;
			secondLineContinues = false;
			break;
		}
	}
	
	// Constructor
	public MeasureView(Context context)
	{
		super(context);
		// initialize reads defaultWidth before this constructor sets it, when it is still 0; the
		// assignment below gives pixelWidth the resource value.
		initialize();
		defaultWidth = getResources().getDimensionPixelSize(R.dimen.edit_display_unit_width);
	    pixelWidth = defaultWidth;
	}
	
	/**
	 * Sets the layout defaults (a 16-sixteenth measure with the half split on), page geometry in
	 * page pixels, the paints used by drawing and the header text. It must run before any draw,
	 * because every helper dereferences these paints and arcBounds.
	 */
	private void initialize()
	{
		baseWidth = 16;
		section = new Measure();
		fullMeasure = 16;
		halfMeasure = fullMeasure / 2;
		firstMeasure = fullMeasure;
		preNotes = 0;
		originX = baseWidth;
		drawRemain = false;
		compactMode = false;
		halfSplitEnabled = true;
		getResources().getDisplayMetrics();
		// Fixed page size in drawing coordinates. The credit, title and author texts are placed
		// relative to pageWidth.
		pageWidth = 2475;
		pageHeight = 3525;
		// 30 px per unit makes one 4-sixteenth beat 135 px and a 4/4 measure 540 px before the bar
		// gap.
		unitWidth = 30;
		beatOffsets = new float[0];
		measurePositions = new ArrayList();
		pixelWidth = defaultWidth;
		arcBounds = new RectF();
		
		// Initialize paint 
		creditPaint = new Paint();
		creditPaint.setStyle(Paint.Style.FILL);        
        creditPaint.setColor(Color.BLACK);        
        creditPaint.setTextSize(40f);
        creditPaint.setTextAlign(Paint.Align.RIGHT);
        
		titlePaint = new Paint();
		titlePaint.setStyle(Paint.Style.FILL);        
        titlePaint.setColor(Color.BLACK);        
        titlePaint.setTextSize(80f);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        
		timeSigPaint = new Paint();
		timeSigPaint.setStyle(Paint.Style.FILL);        
        timeSigPaint.setColor(Color.BLACK);        
        timeSigPaint.setTextSize(50f);
        
		authorPaint = new Paint();
		authorPaint.setStyle(Paint.Style.FILL);        
		authorPaint.setColor(Color.BLACK);        
		authorPaint.setTextSize(50f);
		authorPaint.setTextAlign(Paint.Align.RIGHT);
        
		subtitlePaint = new Paint();
		subtitlePaint.setStyle(Paint.Style.FILL);        
		subtitlePaint.setColor(Color.BLACK);        
		subtitlePaint.setTextSize(40f);
		
		defaultTextPaint = new Paint();
		defaultTextPaint.setStyle(Paint.Style.FILL);        
		defaultTextPaint.setColor(Color.BLACK);        
		defaultTextPaint.setTextSize(40f);

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(3);
		
		accidentalPaint = new Paint();
		accidentalPaint.setStyle(Paint.Style.FILL);
		accidentalPaint.setColor(Color.BLACK);
		accidentalPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_pitch_flat_sharp_size));
		altAccidentalPaint = new Paint();
		altAccidentalPaint.setStyle(Paint.Style.FILL);
		altAccidentalPaint.setColor(Color.BLACK);
		altAccidentalPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_pitch_flat_sharp_size));

		stemPaint = new Paint();
		stemPaint.setStyle(Paint.Style.FILL);
		stemPaint.setColor(Color.BLACK);
		stemPaint.setStrokeWidth(4);
		
		dotPaint = new Paint();
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(Color.BLACK);
		dotPaint.setStrokeWidth(4);

		arcPaint = new Paint();
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.BLACK);
		arcPaint.setStrokeWidth(3);
		arcPaint.setAntiAlias(true);

		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setColor(Color.RED);
		highlightPaint.setStrokeWidth(3);
		highlightPaint.setAntiAlias(true);
		
		// Initialize parameters
		subtitleX = 700;
		titleY = 200;
		timeSigX = 200;
		timeSigY = 350;
		lyricistX = 1400;
		lyricistY = 300;
		composerX = 1400;
		composerY = 350;
		iconX = 375;
		iconY = 280;
		tempoX = 420;
		tempoY = 350;
		lineIndex = 0;
		// A row is 300 px tall and holds four measures. The first row's top is at y 450, below the
		// header texts.
		rowHeight = 300;		
		originXAlt = 150;
		originXTriple = 420;
		originXDefault = 150;		
		originY = 450;
		
		// Placement of augmentation dots relative to the mark's unit position and the row top.
		dotOffsetX = 15;
		dotOffsetY = 40;
		dotRadius = 4;
		
		// Negative, so entry texts are drawn above the row top.
		lyricOffsetY = -10;
		
		lineContinues = false;
		secondLineContinues = false;
		lastLineEndX = 0;
		
		noteBitmap = BitmapFactory.decodeResource(getResources(), 
                R.drawable.ic_note4);
		// creditText is built by decoding this byte array as UTF-8. If decoding throws, the stack
		// trace is printed and creditText keeps its previous value.
		byte[] byteEn = {(byte) 0x28, (byte) 0x47, (byte) 0x65, (byte) 0x6E, (byte) 0x65, (byte) 0x72,(byte) 0x61,(byte) 0x74,(byte) 0x65,(byte) 0x64,
				(byte) 0x20,(byte) 0x62,(byte) 0x79,(byte) 0x20,(byte) 0x4D,(byte) 0x65,(byte) 0x65,(byte) 0x43,(byte) 0x6F,(byte) 0x6D,(byte) 0x70,
				(byte) 0x6F,(byte) 0x73,(byte) 0x65,(byte) 0x72,(byte) 0x29};
		
		try {
			creditText = new String(byteEn, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must receive a non-null score, since its beat count is read at once. The indices are stored
	 * for the next draw; nothing is redrawn here.
	 */
	public void setScore(Score score, int startIndex, int selectedIndex, int lastIndex)
	{
		this.score = score;
		// With two or three beats per measure the half-measure split is turned off, so values are
		// split only at beats and bar lines.
		if(this.score.getBeatsPerMeasure() == 2 || this.score.getBeatsPerMeasure() == 3)
			halfSplitEnabled = false;
		else
			halfSplitEnabled = true;
		this.startIndex = startIndex;
		this.selectedIndex = selectedIndex;
		this.lastIndex = lastIndex;
	}
	
	/**
	 * Returns the field's own list object, so changes made by the caller are seen here too.
	 */
	public ArrayList getMeasurePosX()
	{
		return measurePositions;
	}
	
	/**
	 * Estimates the pixel width of the measure in section without drawing. It counts columns
	 * (fillsize) the way drawSection would lay out marks, rests, dashes and bar lines, assuming
	 * 4-sixteenth beats, and converts them at unitWidth each. The result is never less than
	 * defaultWidth.
	 */
	public int getPWidth()
	{
		// Left margin of baseWidth. Leading rests add their columns to it below.
		float fillOffset = baseWidth;
		if(section != null) 
		{				
			int fillsize = 0, i = 0;
			// For a note of length n (the index), the number of extra columns drawn after its first
			// mark: the extension dashes and tied marks drawNoteShape places a beat or more later.
			int widths[] = {0,0,0,0,0,1,0,0,1,2,2,2,2,3,3,3,3};
			// Counting starts from firstMeasure, so a short first measure ends earlier. When there
			// are leading rests, remain is instead recomputed from fullMeasure.
			int remain = firstMeasure;
			int offset = preNotes;
			boolean drawingInBeats = true;
			// One column per whole-beat rest, plus one for a 1 or 2 tail or two for a 3 tail (1 +
			// 2), matching the rests drawSection draws.
			if(offset > 0)
			{
				for(i = 1; i <= offset / 4; i++)
					fillOffset += unitWidth;
				
				switch(offset % 4)
				{
				case 1:
					fillOffset += unitWidth;					
					break;
				case 2:
					fillOffset += unitWidth;	
					break;
				case 3:
					fillOffset += unitWidth;
					fillOffset += unitWidth;
					break;
				}
				remain = fullMeasure - offset;		
			}
			
			for(i = 0; i < section.size(); i ++)
			{
				NoteState note = section.get(i);
				
				// A length of 0 or less switches this and every later note to plain marks
				if(drawingInBeats && note.getLength() <= 0)
					drawingInBeats = false;
					
				if(!drawingInBeats)
				{
					fillsize++;
				}
				
				else if(note.getTuplet() > 0)
				{
					// Each grouped note is one column. Only the note with zero 1 advances remain,
					// by the group's share of the measure.
					fillsize++;
					
					// A zero value of 1 opens a group of notes. The group is the next two notes,
					// or three when the third has zero 3. Their summed length, divided by the
					// tuplet, is the time the group takes in the measure.
					if(note.getZero() == 1)
						{	
							int groupLength = 0;
							// The three-note form is chosen only when two notes follow and the
							// third has zero 3. Otherwise the next note is read unconditionally,
							// so a group opener needs a successor in the measure.
							if(i < section.size() - 2 && section.get(i + 2).getZero() == 3)
								groupLength = section.get(i).getLength() + section.get(i + 1).getLength() + section.get(i + 2).getLength();
							else 
								groupLength = section.get(i).getLength() + section.get(i + 1).getLength();
							
							groupLength /= note.getTuplet();
							if(note.getLength() == 8)fillsize++;
							
							// Note exceeds the boundary and splits into two parts						
							if(groupLength > remain)
							{
								fillsize++;
								remain = fullMeasure - (groupLength - remain);
							}							
							else if(groupLength == remain)
							{	
								fillsize++;
								remain = fullMeasure;
							}
							else remain -= groupLength;
						}
				}
				
				else if((note.getLength() - note.getZero()) >= remain)
				{
					// The fill up to the bar line needs widths[remain] extra columns, then one for
					// the mark and one for the bar line.
					fillsize += widths[remain];
					fillsize ++; fillsize ++;
					
					int overflow = (note.getLength() - note.getZero()) - remain;
					
					// Count each full measure the note still spans, plus one for its bar line
					while(overflow >= fullMeasure)
					{
						// Each full measure of overflow counts one column per beat plus its bar
						// line.
						fillsize += fullMeasure / 4;
						fillsize ++;
						overflow -= fullMeasure;
					}
					
					remain = fullMeasure - overflow;
					// Leftover sounding length in the next measure: its mark plus widths[overflow]
					// extra columns.
					if(overflow > 0)fillsize += widths[overflow] + 1;
				}
				else 
				{
					// A note ending inside the measure: its mark plus its extra columns.
					fillsize += widths[note.getLength() - note.getZero()];
					
					remain -= note.getLength() - note.getZero();
					fillsize++;
				}

				// Trailing rests are counted for untupled notes only, mirroring drawSection, which
				// draws rests only when the tuplet is 0.
				if(drawingInBeats && note.getTuplet() == 0)
				{
					if(note.getZero() >= remain)
					{
						// Column counts for the rests that finish the measure, mirroring the
						// partial-beat and whole-beat rests drawn before the bar line.
						switch(remain % 4)
						{
						case 1:
							fillsize++;
							break;
						case 2:
							fillsize++;
							break;
						case 3:
							fillsize++;
							fillsize++;
							break;
						}
						// One unit per whole-beat rest
						for(int k = 1; k <= remain / 4; k++)
						{
							fillsize++;
						}
						
						int overflow = note.getZero() - remain;
						fillsize ++;
						while(overflow >= fullMeasure)
						{
							fillsize += fullMeasure / 4;
							fillsize ++;
							overflow -= fullMeasure;
						}
						
						remain = fullMeasure - overflow;
						if(overflow > 0)
						{
							for(int k = 1; k <= overflow / 4; k++)
							{
								fillsize++;
							}
							
							switch(overflow % 4)
							{
							case 1:
								fillsize++;
								break;
							case 2:
								fillsize++;
								break;
							case 3:
								fillsize++;
								fillsize++;
								break;
							}
						}
					}
					else 
					{
						switch(note.getZero() % 4)
						{
						case 1:
							fillsize++;
							break;
						case 2:
							fillsize++;
							break;
						case 3:
							fillsize++;
							fillsize++;
							break;
						}
						for(int k = 1; k <= note.getZero() / 4; k++)
						{
							fillsize++;
						}
						
						remain -= note.getZero();
					}
				}		
				
			}
			
			// Padding for an unfinished measure, counted only when drawRemain is set: a bar line
			// column plus the rests that would fill remain.
			if(drawRemain && drawingInBeats && remain < fullMeasure)
			{
				fillsize++;
				switch(remain % 4)
				{
				case 1:
					fillsize++;
					break;
				case 2:
					fillsize++;
					break;
				case 3:
					fillsize++;
					fillsize++;
					break;
				}
				// One unit per whole-beat rest
				for(int k = 1; k <= remain / 4; k++)
				{
					fillsize++;
				}
			}
			
			// Example: one quarter note with no rests gives fillsize 1, so 16 + 30 + 16 = 62 px,
			// which is then raised to defaultWidth if smaller.
			pixelWidth = (int) (fillOffset + unitWidth * fillsize + baseWidth);
			if(pixelWidth < defaultWidth)pixelWidth = defaultWidth;
		}
		else 
		{
			// Without a measure the width falls back to the resource unit width, not to
			// defaultWidth.
			pixelWidth = getResources().getDimensionPixelSize(R.dimen.edit_display_unit_width);
		}
		return pixelWidth;
	}
	
	/**
	 * Returns how many sixteenths of the current measure are still open, counting from the end of
	 * the last full measure. An exact fill reports a whole measure rather than 0. It sums
	 * preNotes, each untupled note's full length (rest included) and each tuplet group's summed
	 * length divided by its tuplet.
	 */
	public int getRemainBeats()
	{
		// Remain beats
		int i = 0, sum = 0, total = preNotes, length = 0;
		
		for(i = 0; i < section.size(); i++)
		{
			// For a group the first note's tuplet is the divisor, and i then skips the group's
			// members. The three-note form is chosen when the third member has zero 3.
			if(section.get(i).getTuplet() == 0)
				total += section.get(i).getLength();
			else
			{
				int offset = 0;
				length = section.get(i).getLength();
				
				// Grouped notes count as their summed length divided by the tuplet. The loop then
				// skips past the group members.
				if(i < section.size() - 2 && section.get(i + 2).getZero() == 3)
				{	
					offset = 2;						
					total += (length + section.get(i + 1).getLength() + section.get(i + 2).getLength()) / section.get(i).getTuplet();
				}
				else
				{
					offset = 1;						
					total += (length + section.get(i + 1).getLength()) / section.get(i).getTuplet();
				}
				
				i += offset;
			}
		}

		// Shifts by the shortfall of a short first measure, then wraps. Example: fullMeasure 16,
		// firstMeasure 16, total 10 gives sum 10 and returns 6. A total of 16 gives sum 0 and
		// returns 16.
		sum = (total + fullMeasure - firstMeasure) % fullMeasure; 
		return fullMeasure - sum;
	}

	public int getRemainMeasure()
	{
		// With drawRemain set, a section always reports a whole measure.
		return drawRemain ? fullMeasure : getRemainBeats();
	}

	public Measure getSection()
	{
		return section;
	}
	
	/**
	 * Every draw starts from the top: header first, then all measures from startIndex. No layout
	 * is cached between calls.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The helpers draw through this field, so they work only while a draw is running.
		this.canvas = canvas;
		
		// Reset on each draw so drawAccidental copies the default color.
		textPaint = defaultTextPaint;
		
		if(score != null)
		{
			int lyricistRight = pageWidth - 200;
			int composerRight = pageWidth - 200;
		
			// creditText is right-aligned 100 px from the page's right edge, at y 100.
			canvas.drawText(creditText, pageWidth - 100, 100, creditPaint);
			canvas.drawText(score.getTitle(), pageWidth / 2, titleY, titlePaint);
			// The time signature is drawn as beats per measure over beat unit, e.g. "3/4".
			canvas.drawText(score.getBeatsPerMeasure() + "/" + score.getBeatUnit(), timeSigX, timeSigY, timeSigPaint);
			canvas.drawBitmap(noteBitmap, iconX, iconY, null);
			canvas.drawText(" = " + score.getTempo(), tempoX, tempoY, timeSigPaint);
			// Lyricist and composer names are right-aligned 200 px from the right edge, each
			// followed by a fixed suffix character. String.valueOf turns a null name into "null".
			canvas.drawText(String.valueOf(score.getLyricist()) + " \u8a5e", lyricistRight, lyricistY, authorPaint);
			canvas.drawText(String.valueOf(score.getComposer()) + " \u66f2", composerRight, composerY, authorPaint);		
			
			// Runs after the header so the notes are drawn over nothing else from this pass.
			drawSection();
		}
	}
	
	public void setDrawRemain(boolean flag)
	{
		drawRemain = flag;
	}
	
	public void setFirstMeasure(int firstMeasure)
	{
		// Affects only getPWidth and getRemainBeats, and must be called after setFullMeasure,
		// which overwrites it.
		this.firstMeasure = firstMeasure;
	}
	
	/**
	 * Also resets firstMeasure to the full length. drawSection later recomputes fullMeasure from
	 * the score on each draw, overriding this value.
	 */
	public void setFullMeasure(int fullMeasure)
	{
		this.fullMeasure = fullMeasure;
		firstMeasure = this.fullMeasure;
	}
	
	public void setPreNotes(int preNotes)
	{
		this.preNotes = preNotes;
	}

	/**
	 * Copies the measure's leading rests and drawRemain flag into the fields getPWidth and
	 * getRemainMeasure read. A null measure leaves the old values, and getPWidth then uses the
	 * resource width.
	 */
	public void setSection(Measure section)
	{
		this.section = section;

		if(this.section != null)
		{
			preNotes = this.section.getPreNotes();
			drawRemain = this.section.isDrawRemain();
			beatOffsets = new float[this.section.size() + 1];
		}
	}
}
