/*
 * Draws a section of numbered-notation notes as a row of fixed-width columns starting at originX.
 * Lengths are counted in ticks, and remain tracks the ticks left before the next barline. The
 * setters supply the measure shape, the preceding ticks and the Measure. onDraw then splits each
 * note at beat, half-measure and barline points into drawNoteStep pieces, and splits blank ticks
 * into drawBeatMark 0 marks. Each draw rebuilds notePosX, beatList and measurePosX, which the
 * cursor, snap and hit-test methods read afterwards. setFullMeasure resets firstMeasure, so it
 * must be called before setFirstMeasure.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws one section as numbered notation. Each note takes one or more fixed-width columns, and
 * barlines take a column of their own. onDraw, getCursorX and getPWidth all count columns with the
 * same rules, so a change to the layout in one of them must be made in all three.
 */
public class SectionDisplay extends View{

    /**
     * Lower bound on the width that getPWidth returns, read from the unit-width dimension.
     */
    private float defaultWidth; // Default width of section display
    /**
     * Width from the last getPWidth call: the column count in pixels, or the unit width when there
     * is no section.
     */
    private float width;
    /**
     * Instance initializers run after the View constructor returns, so getResources can be used in
     * them.
     */
    private final String sharpSign = getResources().getString(R.string.sign_sharp);
    private final String flatSign = getResources().getString(R.string.sign_flat);

    // Section data
    private Measure section;
    /**
     * When set, notes, preceding ticks and blank marks are split at the half-measure point, and
     * that point's x is added to measurePosX.
     */
    private boolean compound;   // Compound measure
    /**
     * Also the modulus that findBeatIndex and snapToBeat snap tick totals to.
     */
    private int beatUnit;      // Beat unit; 16 / beatUnit ticks make one beat
    /**
     * Set through setFullMeasure, which also recomputes halfMeasure and resets firstMeasure to the
     * same value.
     */
    private int fullMeasure;   // Ticks in a full measure
    /**
     * Always fullMeasure / 2 by integer division, because only initialize and setFullMeasure
     * assign it; a 12-tick measure gives 6.
     */
    private int halfMeasure;       // Half measure if compound
    /**
     * Ticks before the first barline at the start of the section. When it equals fullMeasure, the
     * section opens on a barline and onDraw records originX as a measure start.
     */
    private int firstMeasure;
    /**
     * setSection overwrites this from the measure. onDraw draws these ticks as leading 0 marks
     * before the first note.
     */
    private int preNotes;       // Preceding beats before section start
    /**
     * Read by onDraw, getPWidth, getTotalBeats and getRemainMeasure. setSection overwrites it from
     * the measure.
     */
    private boolean drawRemain; // last row of section should draw remain tick to full measure
    /**
     * Column 0 starts here. getBeatX, findBeatIndex and snapToBeat convert between x and column
     * numbers from this origin.
     */
    private float originX;     // x position of first note

    // Canvas and paint
    private Canvas canvas;
    /**
     * All of these paints except currentPaint are built once in initialize. currentPaint only
     * points at pitchPaint or zeroBeatPaint, chosen note by note in onDraw.
     */
    private Paint notePaint,
            arcPaint, // Long arc beats
            pitchPaint, // Pitch text
            tupletPaint, // Tuplet number
            currentPaint,
            zeroBeatPaint, // Note text from the first zero-length note on
            signPaint, // Flat/Sharp sign
            cursorInsertPaint, // Insert cursor
            cursorReplacePaint; // Replace cursor

    // Current
    private float currentX;
    /**
     * Assigned only at the end of onDraw, and only when the section has notes.
     */
    private boolean drawingInBeats; // true if the whole section was drawn in beat layout
    /**
     * Rebuilt by each onDraw as the columns are drawn, preceding-tick marks included. An entry
     * holds the ticks its column stands for, or 0 for a barline column, so entry k belongs to the
     * column at originX + k * noteWidth.
     */
    private ArrayList beatList;
    /**
     * Rebuilt by each onDraw. It holds the x positions where measures start after barlines and, in
     * compound time, the half-measure points.
     */
    private ArrayList measurePosX; // x positions of measure starts

    // Cursor
    private boolean cursorVisible;
    /**
     * onDraw reads notePosX[cursorIndex], so the value must lie between 0 and the number of notes
     * last drawn.
     */
    private int cursorIndex;
    /**
     * Together with replaceCursorIndex, picks the note whose heads get the replace box.
     * clearReplaceCursor resets it.
     */
    private boolean replaceCursorActive;
    private int replaceCursorIndex;
    /**
     * Reused for every replace box, instead of a new RectF for each one.
     */
    private RectF cursorRect;
    /**
     * Reused for every tie and tuplet arc; it is set just before each drawArc.
     */
    private RectF arcRect;
    /**
     * Offsets from a column's left x and the vertical extent of the cursors, all read from
     * dimension resources in initialize.
     */
    private float cursorInsertXShift;
    private float cursorReplaceXShiftStart;
    private float cursorReplaceXShiftEnd;
    private float cursorYTop;
    private float cursorYBottom;

    // Parameters for drawing from dimensions
    private int noteWidth;
    /**
     * After a draw the array holds at least the end entry, which is originX for an empty section,
     * so index 0 is always valid.
     */
    private float[] notePosX; // x positions of indexed notes (each position of note text start), plus the end position
    /**
     * Baseline y of both pitch digits and 0 marks.
     */
    private float noteTextY;
    private float notePointRadius;
    private float dottedXShift;
    private float dottedXShift2;
    private float dottedY;
    private float octavePointXShift1;
    private float octavePointXShift21;
    private float octavePointXShift22;
    private float signXShift;
    private float signY;
    /**
     * Height of octave dots drawn above the digit.
     */
    private float highLineY;
    /**
     * lowLineY1 and lowLineY2 are the heights of the upper and lower beams. drawNoteStep places
     * low octave dots at lowLineY1 for a quarter, lowLineY2 under one beam and lowLineY3 under two
     * beams.
     */
    private float lowLineY1;
    private float lowLineY2;
    private float lowLineY3;
    private float lowLineXShiftStart;
    private float lowLineXShiftEnd;
    /**
     * Barlines are drawn at the column's left x plus this shift, from measureLineYTop to
     * measureLineYBottom.
     */
    private float measureLineXShift;
    private float measureLineYTop;
    private float measureLineYBottom;
    /**
     * Beam state left by the last piece: upperLineDrawn when it had the upper beam, lowLineDrawn
     * when it also had the lower one. A beamed piece reads these flags to extend the beam from the
     * previous column instead of drawing its own short segment.
     */
    private boolean lowLineDrawn;
    private boolean upperLineDrawn;
    /**
     * A tie arc runs from its start column's x plus arcXShiftStart to its end column's x plus
     * arcXShiftEnd, between arcYTop and arcYBottom.
     */
    private float arcXShiftStart;
    private float arcXShiftEnd;
    private float arcYTop;
    private float arcYBottom;


    /**
     * Every constructor ends in initialize, so defaults, dimensions and paints exist before the
     * first measure or draw.
     */
    public SectionDisplay(Context context) {
        super(context);
        initialize();
    }

    public SectionDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SectionDisplay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize(){
        originX = 20; // paddingLeft
        // A fresh Measure means section is not null before setSection is called.
        section = new Measure();
        // The defaults describe a 16-tick measure with beatUnit 4, which gives four 4-tick beats.
        // firstMeasure equal to fullMeasure means the section starts on a barline.
        fullMeasure = 16;
        halfMeasure = fullMeasure / 2;
        firstMeasure = fullMeasure;
        beatUnit = 4;
        preNotes = 0;
        currentX = originX;
        drawRemain = false;
        drawingInBeats = false;

        // Truncated to whole pixels, so every column x is currentX plus an integer multiple of
        // this width.
        noteWidth = (int)getResources().getDimension(R.dimen.edit_display_note_width);
        noteTextY = getResources().getDimension(R.dimen.edit_display_note_pos_y);
        notePointRadius = getResources().getDimension(R.dimen.edit_display_note_point_radius);
        dottedXShift = getResources().getDimension(R.dimen.edit_display_note_dotted_x_shift);
        dottedXShift2 = getResources().getDimension(R.dimen.edit_display_note_dotted_x_shift2);
        dottedY = getResources().getDimension(R.dimen.edit_display_note_dotted_y);
        octavePointXShift1 = getResources().getDimension(R.dimen.edit_display_note_octave_point_x_shift1);
        octavePointXShift21 = getResources().getDimension(R.dimen.edit_display_note_octave_point_x_shift21);
        octavePointXShift22 = getResources().getDimension(R.dimen.edit_display_note_octave_point_x_shift22);
        signXShift = getResources().getDimension(R.dimen.edit_display_note_flat_sharp_x_shift);
        signY = getResources().getDimension(R.dimen.edit_display_note_flat_sharp_y);
        highLineY = getResources().getDimension(R.dimen.edit_display_high_line_y);
        lowLineY1 = getResources().getDimension(R.dimen.edit_display_low_line_y1);
        lowLineY2 = getResources().getDimension(R.dimen.edit_display_low_line_y2);
        lowLineY3 = getResources().getDimension(R.dimen.edit_display_low_line_y3);
        lowLineXShiftStart = getResources().getDimension(R.dimen.edit_display_low_line_x_shift_start);
        lowLineXShiftEnd = getResources().getDimension(R.dimen.edit_display_low_line_x_shift_end);
        measureLineXShift = getResources().getDimension(R.dimen.edit_display_measure_line_x_shift);
        measureLineYTop = getResources().getDimension(R.dimen.edit_display_measure_line_y_top);
        measureLineYBottom = getResources().getDimension(R.dimen.edit_display_measure_line_y_bottom);
        arcXShiftStart = getResources().getDimension(R.dimen.edit_display_arc_x_shift_start);
        arcXShiftEnd = getResources().getDimension(R.dimen.edit_display_arc_x_shift_end);
        arcYTop = getResources().getDimension(R.dimen.edit_display_arc_y_top);
        arcYBottom = getResources().getDimension(R.dimen.edit_display_arc_y_bottom);

        cursorInsertXShift = getResources().getDimension(R.dimen.edit_cursor_insert_x_shift);
        cursorReplaceXShiftStart = getResources().getDimension(R.dimen.edit_cursor_replace_x_shift_start);
        cursorReplaceXShiftEnd = getResources().getDimension(R.dimen.edit_cursor_replace_x_shift_end);
        cursorYTop = getResources().getDimension(R.dimen.edit_cursor_y_top);
        cursorYBottom = getResources().getDimension(R.dimen.edit_cursor_y_bottom);

        // Starts empty, so getCursorX with fromSection false must not be called before the first
        // draw.
        notePosX = new float[]{};
        // Both lists are cleared and refilled by every onDraw.
        measurePosX = new ArrayList();
        beatList = new ArrayList();

        // Serves both as the starting width and as the floor that getPWidth clamps to.
        defaultWidth = getResources().getDimensionPixelSize(R.dimen.edit_display_unit_width);
        width = defaultWidth;

        // Prepare cursor for editing
        cursorVisible = false;
        cursorIndex = 0;
        cursorInsertPaint = new Paint();
        cursorInsertPaint.setStyle(Paint.Style.FILL);
        cursorInsertPaint.setColor( getResources().getColor(R.color.section_display_cursor_insert) );
        cursorInsertPaint.setStrokeWidth(getResources().getDimension(R.dimen.edit_cursor_insert_stroke));

        replaceCursorActive = false;
        replaceCursorIndex = 0;
        cursorReplacePaint = new Paint();
        cursorReplacePaint.setStyle(Paint.Style.FILL);
        cursorReplacePaint.setColor( getResources().getColor(R.color.section_display_cursor_replace) );

        // Rect object for drawing cursor
        cursorRect = new RectF();

        // Rect for arc curvature
        arcRect = new RectF();

        // Prepare other paints
        pitchPaint = new Paint();
        pitchPaint.setStyle(Paint.Style.FILL);
        pitchPaint.setColor(getResources().getColor(R.color.edit_pitch_btns));
        pitchPaint.setTextSize(getResources().getDimension(R.dimen.edit_display_note_text_size));

        // Colours digits from the first note of length 0 or less onward. signPaint starts in this
        // colour but drawAccidental recolours it for each note.
        zeroBeatPaint = new Paint();
        zeroBeatPaint.setStyle(Paint.Style.FILL);
        zeroBeatPaint.setColor(getResources().getColor(R.color.section_display_note_zero_beat));
        zeroBeatPaint.setTextSize(getResources().getDimension(R.dimen.edit_display_note_text_size));

        signPaint = new Paint();
        signPaint.setStyle(Paint.Style.FILL);
        signPaint.setColor(getResources().getColor(R.color.section_display_note_zero_beat));
        signPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_display_note_flat_sharp_size));
        signPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.edit_display_note_flat_sharp_stroke));

        tupletPaint = new Paint();
        tupletPaint.setStyle(Paint.Style.FILL);
        tupletPaint.setColor(Color.BLUE);
        tupletPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_pitch_flat_sharp_size));

        // Used for barlines, beams, dashes and dot circles; its stroke width comes from the
        // barline-stroke dimension.
        notePaint = new Paint();
        notePaint.setStyle(Paint.Style.FILL);
        notePaint.setColor(getResources().getColor(R.color.section_display_note));
        notePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.edit_display_measure_line_stroke));

        // STROKE style with useCenter false in the drawArc calls, so ties and tuplet brackets show
        // only the curve.
        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(getResources().getColor(R.color.section_display_note));
        arcPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.edit_display_glissando_stroke));
        arcPaint.setAntiAlias(true);

        // Nothing has been drawn yet, so the first beamed piece cannot extend an earlier beam.
        upperLineDrawn = false;
        lowLineDrawn = false;
    }

    public float getBeatX(int index){
        // Converts a tick offset into the x of the column holding it. It walks beatList from the
        // last draw and subtracts each column's ticks. With beatList 4,4,0,4 and index 6, index is
        // -2 after two columns, so the tick lies inside column 1 and x is originX + noteWidth.
        int beatPos = 0;
        while(index > 0 && beatPos < beatList.size()) {
            index -= (int)beatList.get(beatPos);
            beatPos++;
        }
        // Running past the last column gives -1, as does any index on an empty list or a negative
        // index. An offset landing exactly on a barline moves to the column after it: index 8 with
        // 4,4,0,4 stops at column 2, the barline, and returns column 3.
        if (beatPos >= beatList.size()) beatPos = -1;
        else if (index < 0) beatPos--;
        else if ((int)beatList.get(beatPos) == 0) beatPos++; // add new beat after a measure line

        if (beatPos < 0) return -1;
        else return originX + beatPos * noteWidth;
    }

    /**
     * With fromSection set, the x is computed without the draw state by repeating onDraw's column
     * counting up to and including note index. Otherwise it is read from the notePosX values saved
     * by the last draw. Index section.size() gives the end position.
     */
    public float getCursorX(int index, boolean fromSection){
        if (fromSection) {
            if (section == null) return originX;
            else {
                // result counts columns after xPos. xPos takes up the leading preceding-tick
                // marks, so the note loop counts from the section's first note column.
                int result = 0, ticks, blankTicks;
                float xPos = originX;
                boolean canReplace = true;
                // groups[t] is how many columns beyond the first a t-tick piece takes in
                // drawNoteStep: 0 for 1 to 4 ticks, 1 for 5 to 8, 2 for 9 to 12 and 3 for 13 to
                // 16. It only covers 0 to 16.
                int[] groups = {0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3};
                int beatTicks = 16 / beatUnit;
                // remain holds the ticks left before the next barline as the walk proceeds.
                int remain = firstMeasure;
                int preBeats = preNotes;

                // Check preceding beats
                if (preBeats > 0) {
                    // Preceding ticks first fill up to the next beat boundary. A 1- or 2-tick gap
                    // takes one mark column and a 3-tick gap takes two. Example with beatTicks 4,
                    // firstMeasure 14 and 6 preceding ticks: the 2-tick gap takes one column, the
                    // remaining 4 ticks take one beat column, so xPos grows by two columns and
                    // remain ends at 8.
                    int align = remain % beatTicks;
                    if (align > 0 && preBeats >= align) {
                        switch (align) {
                            case 1:
                            case 2:
                                xPos += noteWidth;
                                break;
                            case 3:
                                xPos += noteWidth * 2;
                                break;
                            default:
                                break;
                        }
                        remain -= align;
                        preBeats -= align;
                    }
                    // Whole beats of the remaining preceding ticks take one column each, and a
                    // leftover is counted with the same 1, 2 and 3 rules.
                    xPos += preBeats / beatTicks * noteWidth;
                    switch (preBeats % beatTicks) {
                        case 1:
                        case 2:
                            xPos += noteWidth;
                            break;
                        case 3:
                            xPos += noteWidth * 2;
                            break;
                        default:
                            break;
                    }
                    remain -= preBeats;
                }

                // The loop includes note index itself, so result ends at the right edge of that
                // note's columns, blank marks included. One quarter note at the start of a 16-tick
                // measure gives result 1 for index 0, so x is originX + noteWidth.
                for (int i = 0; i < section.size() && i <= index; i++) {
                    ticks = section.get(i).getLength();
                    blankTicks = section.get(i).getZero();
                    // Once a note of length 0 or less appears, it and every later note count one
                    // column each, matching the plain heads onDraw draws for them.
                    if (canReplace && ticks <= 0) canReplace = false;
                    if (canReplace) {
                        if (section.get(i).getTuplet() > 0) { // Beat Groups
                            // Each tuplet member takes one column. Only the first member works out
                            // the group's span and the barline column.
                            result++;
                            // Zero 1 marks the first note of a tuplet group, and the tuplet is the
                            // tuplet count. A group is three notes when the note two ahead has
                            // zero 3, otherwise two. The group's tick span is the sum of its
                            // members divided by the tuplet. Example: three 4-tick notes with
                            // tuplet 3 span 4 ticks.
                            if (section.get(i).getZero() == 1) { // first note of a group
                                if (i < section.size() - 2 && section.get(i + 2).getZero() == 3) { // three-note group
                                    ticks = (section.get(i).getLength() + section.get(i + 1).getLength()
                                            + section.get(i + 2).getLength()) / section.get(i).getTuplet();
                                } else ticks = (section.get(i).getLength() + section.get(i + 1).getLength())
                                        / section.get(i).getTuplet();
                                // An 8-tick first member takes a second column, because
                                // drawNoteStep draws a head and a dash for it.
                                if (section.get(i).getLength() == 8) result++;
                                // A span that reaches or passes the barline adds one barline
                                // column, counted at the group's first note. When it passes, the
                                // overflow starts the next measure: a span of 6 with 4 ticks left
                                // gives remain 16 - 2 = 14.
                                if (ticks > remain) { // beats cross measure
                                    result++; // extra space for measure line
                                    remain = fullMeasure - (ticks - remain);
                                } else if (ticks == remain) { // beats till measure line
                                    result++; // extra space for measure line
                                    remain = fullMeasure;
                                } else remain -= ticks;
                            }
                        } else if (ticks - blankTicks >= remain) { // note cross same or next measure
                            // A remain that is off the beat grid is first filled with a short
                            // piece. The split is skipped when remain is itself that short piece,
                            // since the step below then draws it up to the barline.
                            int align = remain % beatTicks;
                            if (align > 0 && remain > align) {
                                result = result + groups[align] + 1;
                                ticks = ticks - align;
                                remain -= align;
                            }
                            // In compound time, when the barline is more than half a measure away,
                            // the piece up to the barline splits at the half-measure point. Its
                            // count is groups for each half plus one column for the first half's
                            // head.
                            if (compound && remain > halfMeasure && remain < fullMeasure) {
                                result = result + groups[remain - halfMeasure] + 1 + groups[halfMeasure];
                            } else result = result + groups[remain];
                            result += 2; // note and barline

                            int rest;
                            // Each whole measure costs the groups[fullMeasure] + 1 columns of a
                            // full-measure note plus one barline, as in onDraw and getPWidth.
                            for (rest = ticks - blankTicks - remain; rest >= fullMeasure; rest -= fullMeasure) {
                                result = result + (groups[fullMeasure] + 1) + 1;
                            }
                            // rest is now under fullMeasure, so remain becomes the ticks left in
                            // the measure where the note ends. A rest of 0 gives a full measure.
                            remain = fullMeasure - rest;

                            if (rest > 0) result = result + groups[rest] + 1;
                        } else {    // note not cross measure
                            // The align piece is only split off when the sounding part is longer
                            // than it. A note that exactly fills the gap to the beat is counted
                            // whole.
                            int align = remain % beatTicks;
                            if (align > 0 && ticks - blankTicks > align){
                                result = result + groups[align] + 1;
                                ticks = ticks - align;
                                remain -= align;
                            }

                            // Example with compound set, a 16-tick measure, halfMeasure 8 and
                            // remain 12: an 8-tick note adds groups[4] + 1 + groups[4] = 1, then
                            // one more below, so two columns. That is 4 ticks up to the half point
                            // and 4 after it, and remain ends at 4.
                            if (compound && remain > halfMeasure && remain < fullMeasure &&
                                    ticks - blankTicks > remain - halfMeasure)  // note crosses the half measure
                                result = result + groups[remain - halfMeasure] + 1
                                        + groups[ticks - blankTicks - remain + halfMeasure] ;
                            else result = result + groups[ticks - blankTicks];

                            // Only the sounding ticks are taken here, since ticks and remain were
                            // both reduced by any align piece. The blank ticks are taken by the
                            // block below.
                            remain = remain - ticks + blankTicks;
                            result++;
                        }

                        // Zero on a note with tuplet 0 counts blank ticks after it. They are
                        // drawn as "0" marks, one column per beat, with partial beats of 1 or 2
                        // ticks taking one column and 3 ticks taking two.
                        if (blankTicks > 0 && section.get(i).getTuplet() == 0) { // blank beats
                            // Blank ticks reaching the barline fill marks up to the barline, then
                            // one barline column. Each whole measure then adds fullMeasure /
                            // beatTicks marks plus a barline, and the leftover adds its own marks.
                            // With beatTicks 4, remain 6 and 10 blank ticks: one 2-tick column,
                            // one beat, the barline and one beat for the last 4 ticks, leaving
                            // remain 12.
                            if (blankTicks >= remain) {
                                switch (remain % beatTicks) {
                                    case 1:
                                        result++;
                                        break;
                                    case 2:
                                        result ++;
                                        break;
                                    case 3:
                                        result += 2;
                                        break;
                                    default:
                                        break;
                                }
                                result = result + (remain / beatTicks); result++;

                                int rest;
                                for (rest = blankTicks - remain; rest >= fullMeasure; rest -= fullMeasure) {
                                    result = result + fullMeasure / beatTicks + 1;
                                }
                                remain = fullMeasure - rest;

                                if (rest > 0) {
                                    result = result + rest / beatTicks;
                                    switch (rest % beatTicks) {
                                        case 1:
                                            result++;
                                            break;
                                        case 2:
                                            result ++;
                                            break;
                                        case 3:
                                            result += 2;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // Blank ticks ending inside the measure align to the beat first,
                                // then take one column per whole beat and the usual columns for a
                                // leftover.
                                int align = remain % beatTicks;
                                if (align > 0 && blankTicks >= align){
                                    switch (align) {
                                        case 1:
                                            result++;
                                            break;
                                        case 2:
                                            result ++;
                                            break;
                                        case 3:
                                            result += 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    blankTicks -= align;
                                    remain -= align;
                                }

                                result = result + (blankTicks / beatTicks);
                                switch (blankTicks % beatTicks) {
                                    case 1:
                                        result++;
                                        break;
                                    case 2:
                                        result ++;
                                        break;
                                    case 3:
                                        result += 2;
                                        break;
                                    default:
                                        break;
                                }

                                remain -= blankTicks;
                            }
                        }
                    } else {
                        result++;
                    }
                }

                // Index section.size() adds one column past the last note's columns.
                if (index == section.size()) result++;
                return xPos + result * noteWidth;
            }
        } else { // find scrolled x position
            // Reads the positions saved by the last draw. An index past the end clamps to the
            // final entry, which is the end position.
            if (index < notePosX.length) return notePosX[index];
            else return notePosX[notePosX.length - 1];
        }
    }

    public int findNoteIndex(float x) {
        // Returns the index of the last notePosX entry that is not greater than x. With positions
        // 20, 60, 100: x 70 gives 1, x 10 gives -1, and x 150 passes every entry and gives 3, the
        // array length.
        int index = 0;
        while (index < notePosX.length) {
            if (x < notePosX[index]) {
                index--;
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * With snap set, it converts x to a column and steps left past barline columns and
     * columns that are not on a beatUnit boundary. Otherwise it returns the raw column.
     */
    public int findBeatIndex(float x, boolean snap) {
        // Stays -1 when snapping is asked for on an empty beatList.
        int result = -1;
        if (snap) {
            if (beatList.size() > 0) {
                // Truncation maps x to the column whose left edge is at or before it. A column
                // past the end clamps to the last one.
                result = (int) ((x - originX) / noteWidth);
                if (result > beatList.size() - 1) result = beatList.size() - 1;
                // Steps left until the column is not a barline and the ticks before it are a
                // multiple of beatUnit. With beatList 4,2,2,0,4 and beatUnit 4, column 2 has 6
                // ticks before it and moves to column 1, which has 4.
                while (getBeatValue(result) == 0 || getBeatsBefore(result) % beatUnit > 0)
                    result--;
            }
        } else result = (int) ((x - originX) / noteWidth);

        return result;
    }

    public void clearReplaceCursor(){
        // Takes effect at the next onDraw, which then draws no replace box.
        replaceCursorActive = false;
    }

    public void setInsertCursor(boolean visible, int i) {
        cursorVisible = visible;
        // i indexes notePosX in onDraw, so it must lie between 0 and the number of notes drawn.
        cursorIndex = i;
    }

    public float snapToBeat(float x) {
        int i = 0, j, r;
        if (beatList.size() > 0) {
            // r is how far the section's start sits off the beatUnit grid, and beats are counted
            // from that offset. firstMeasure 14 with beatUnit 4 gives r 2.
            r = firstMeasure % beatUnit;
            // i advances while the ticks before column i are fewer than r, bounded by
            // section.size(). Columns left of i are rejected below.
            if (r > 0) while (i < section.size() && getBeatsBefore(i) < r) i++;
            // Maps x to a column and clamps it the same way findBeatIndex does.
            j = (int) ((x - originX) / noteWidth);
            if (j > beatList.size() - 1) j = beatList.size() - 1;
            while (getBeatValue(j) == 0 || (getBeatsBefore(j) - r) % beatUnit > 0) j--;
            // -2 only marks the rejection; the caller gets -1, the same as for an empty beatList.
            if (j < i) j = -2;
            if (j >= 0) return originX + j * noteWidth;
            else return -1;
        }
        else return -1;
    }

    public int getBeatValue(int i) {
        // Indices past the end read the last column's value, or 0 for an empty list, so the snap
        // loops get a value for any index from 0 up.
        if (i >= beatList.size()) {
            if (beatList.size() > 0) return (int)beatList.get(beatList.size() - 1);
            return 0;
        }
        return (int)beatList.get(i);
    }

    public int getBeatsBefore(int i) {
        // Sums the ticks of columns 0 to i - 1, where barline columns add 0. i 0 gives 0, and i
        // must not exceed beatList.size().
        int r = 0;
        for (int j = 0; j < i; j++) {
            r += (int)beatList.get(j);
        }
        return r;
    }

    public int getRemainingAt(int i){
        // Ticks before note i start from preNotes. Each plain note adds getLength, which includes
        // its blank ticks. A tuplet group adds its span, the members' sum divided by the tuplet,
        // once.
        int result = preNotes, ticks;
        if (section.size() > 0) {
            for (int j = 0; j < i; j++) {
                if (section.get(j).getTuplet() == 0) result += section.get(j).getLength();
                else {
                    ticks = section.get(j).getLength();
                    if (j < section.size() - 2 && section.get(j + 2).getZero() == 3) { // three-note group
                        ticks += section.get(j + 1).getLength() + section.get(j + 2).getLength();
                        result += ticks / section.get(j).getTuplet();
                        // Skips the other two members so their lengths are not counted again.
                        j += 2;
                    } else {
                        ticks += section.get(j + 1).getLength();
                        result += ticks / section.get(j).getTuplet();
                        j++;
                    }
                }
            }
        }
        // Turns the tick position into the ticks left before the next barline, from 1 to
        // fullMeasure. With fullMeasure 16: firstMeasure 16 and 8 ticks give 8, firstMeasure 8 and
        // 4 ticks give 16 - 12 = 4, and a position exactly on a barline gives 16, not 0.
        return fullMeasure - (fullMeasure + result - firstMeasure) % fullMeasure;
    }

    public int getFirstMeasure() {
        return firstMeasure;
    }

    public ArrayList getMeasurePosX() {
        // Returns the field itself, so the next onDraw clears and refills what the caller holds.
        return measurePosX;
    }

    public float getPWidth(){
        if (section != null) {
            // Runs the same column count as getCursorX over every note, then turns the count into
            // pixels.
            int result = 0, ticks, blankTicks, remain;
            float xPos = originX;
            boolean canReplace = true;
            int[] groups = {0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3};
            int beatTicks = 16 / beatUnit;
            int preBeats = preNotes;

            // remain starts at the ticks before the first barline and is reduced by preceding
            // ticks and notes, as in onDraw.
            remain = firstMeasure;

            // Check preceding beats
            if (preBeats > 0) {
                int align = remain % beatTicks;
                if (align > 0 && preBeats >= align) {
                    switch (align) {
                        case 1:
                        case 2:
                            xPos += noteWidth;
                            break;
                        case 3:
                            xPos += noteWidth * 2;
                            break;
                        default:
                            break;
                    }
                    remain -= align;
                    preBeats -= align;
                }
                xPos += noteWidth * (preBeats / beatTicks);
                switch (preBeats % beatTicks) {
                    case 1:
                    case 2:
                        xPos += noteWidth;
                        break;
                    case 3:
                        xPos += noteWidth * 2;
                        break;
                    default:
                        break;
                }
                remain -= preBeats;
            }

            // Each note adds its columns in the same order onDraw draws them: align piece, body,
            // barlines, then blank marks.
            for (int i = 0; i < section.size(); i++) {
                ticks = section.get(i).getLength();
                blankTicks = section.get(i).getZero();
                if (canReplace && ticks <= 0) canReplace = false;
                if (canReplace) {
                    if (section.get(i).getTuplet() > 0) { // Beat Groups
                        result++;
                        // Only a group's first member adds the 8-tick extra column and the barline
                        // column; every other member counts one column.
                        if (section.get(i).getZero() == 1) { // first note of a group
                            if (i < section.size() - 2 && section.get(i + 2).getZero() == 3) { // three-note group
                                ticks = (section.get(i).getLength() + section.get(i + 1).getLength()
                                        + section.get(i + 2).getLength()) / section.get(i).getTuplet();
                            } else ticks = (section.get(i).getLength() + section.get(i + 1).getLength())
                                    / section.get(i).getTuplet();
                            if (section.get(i).getLength() == 8) result++;
                            if (ticks > remain) { // beats cross measure
                                result++; // extra space for measure line
                                remain = fullMeasure - (ticks - remain);
                            } else if (ticks == remain) { // beats till measure line
                                result++; // extra space for measure line
                                remain = fullMeasure;
                            } else remain -= ticks;
                        }
                    } else if (ticks - blankTicks >= remain) { // note cross same or next measure
                        int align = remain % beatTicks;
                        if (align > 0 && remain > align) {
                            result = result + groups[align] + 1;
                            ticks = ticks - align;
                            remain -= align;
                        }
                        if (compound && remain > halfMeasure && remain < fullMeasure) {
                            result = result + groups[remain - halfMeasure] + 1 + groups[halfMeasure];
                        } else result = result + groups[remain];
                        result += 2; // note and barline

                        int rest;
                        for (rest = ticks - blankTicks - remain; rest >= fullMeasure; rest -= fullMeasure) {
                            result = result + (groups[fullMeasure] + 1) + 1;
                        }
                        remain = fullMeasure - rest;

                        if (rest > 0) result = result + groups[rest] + 1;
                    } else {    // note not cross measure
                        int align = remain % beatTicks;
                        if (align > 0 && ticks - blankTicks > align){
                            result = result + groups[align] + 1;
                            ticks = ticks - align;
                            remain -= align;
                        }

                        if (compound && remain > halfMeasure && remain < fullMeasure &&
                                ticks - blankTicks > remain - halfMeasure)  // note crosses the half measure
                            result = result + groups[remain - halfMeasure] + 1
                                    + groups[ticks - blankTicks - remain + halfMeasure] ;
                        else result = result + groups[ticks - blankTicks];

                        remain = remain - ticks + blankTicks;
                        result++;
                    }

                    if (blankTicks > 0 && section.get(i).getTuplet() == 0) { // blank beats
                        // Blank marks are counted in units of beatTicks capped at 4. With a
                        // beatUnit of 4 or more this equals beatTicks.
                        int ticksPerMark = beatTicks > 4 ? 4 : beatTicks;
                        if (blankTicks >= remain) {
                            switch (remain % ticksPerMark) {
                                case 1:
                                case 2:
                                    result++;
                                    break;
                                case 3:
                                    result += 2;
                                    break;
                                default:
                                    break;
                            }
                            result = result + (remain / ticksPerMark) + 1;

                            int rest;
                            for (rest = blankTicks - remain; rest >= fullMeasure; rest -= fullMeasure) {
                                result = result + fullMeasure / ticksPerMark + 1;
                            }
                            remain = fullMeasure - rest;

                            if (rest > 0) {
                                result = result + rest / ticksPerMark;
                                switch (rest % ticksPerMark) {
                                    case 1:
                                    case 2:
                                        result++;
                                        break;
                                    case 3:
                                        result += 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            if (remain % ticksPerMark > 0 && blankTicks >= remain % ticksPerMark){
                                switch (remain % ticksPerMark) {
                                    case 1:
                                        result++;
                                        break;
                                    case 2:
                                        result ++;
                                        break;
                                    case 3:
                                        result += 2;
                                        break;
                                    default:
                                        break;
                                }
                                blankTicks -= remain % ticksPerMark;
                                remain -= remain % ticksPerMark;
                            }

                            result = result + (blankTicks / ticksPerMark);
                            switch (blankTicks % ticksPerMark) {
                                case 1:
                                    result++;
                                    break;
                                case 2:
                                    result ++;
                                    break;
                                case 3:
                                    result += 2;
                                default:
                                    break;
                            }

                            remain -= blankTicks;
                        }
                    }
                } else {
                    result++;
                }
            }

            // With drawRemain set, the unfilled end of the last measure is drawn as quarter
            // marks plus a closing barline, and it is counted here too.
            if (drawRemain && canReplace && remain < fullMeasure){
                // Example: remain 6 gives one column for the 2-tick part, one quarter mark and one
                // barline, 3 columns in all.
                switch (remain % 4) {
                    case 1:
                        result++;
                        break;
                    case 2:
                        result ++;
                        break;
                    case 3:
                        result += 2;
                        break;
                    default:
                        break;
                }
                result = result + (remain / 4) + 1;
            }
            // xPos already starts at originX and includes the preceding-tick marks, so adding
            // originX again leaves a right margin as wide as the left padding.
            width = result * noteWidth + xPos + originX;

            // Short sections still get at least the unit width.
            if (width < defaultWidth) width = defaultWidth;
        } else {
            width = getResources().getDimensionPixelSize(R.dimen.edit_display_unit_width);
        }

        return width;
    }

    public int getRemainBeats() {
        // Walks every note with the same tick rules as getRemainingAt, giving the ticks left in
        // the measure where the section ends. A section ending on a barline gives fullMeasure.
        int result = preNotes, ticks;
        for (int i = 0; i < section.size(); i++) {
            if (section.get(i).getTuplet() == 0) result += section.get(i).getLength();
            else {
                ticks = section.get(i).getLength();
                if (i < section.size() - 2 && section.get(i + 2).getZero() == 3) { // three-note group
                    ticks += section.get(i + 1).getLength() + section.get(i + 2).getLength();
                    result += ticks / section.get(i).getTuplet();
                    // Skips the two other members of a three-note group so they are not counted
                    // again.
                    i += 2;
                } else {
                    ticks += section.get(i + 1).getLength();
                    result += ticks / section.get(i).getTuplet();
                    i++;
                }
            }
        }
        return fullMeasure - (fullMeasure + result - firstMeasure) % fullMeasure;
    }

    /**
     * With drawRemain set, a section is padded to its barline when drawn, so the next measure
     * starts full.
     */
    public int getRemainMeasure() {
        if (drawRemain) return fullMeasure;
        else return getRemainBeats();
    }

    public Measure getSection() {
        return section;
    }

    public int getTotalBeats(){
        int result = 0, remain;

        // Adds preNotes and each note's raw getLength. Tuplet members count at their own lengths,
        // not at the group span.
        result += preNotes;
        if (section != null && section.size() > 0) {
            for (int i = 0; i < section.size(); i++) {
                result += section.get(i).getLength();
            }
            if (drawRemain) {
                // With drawRemain the total is padded to the next barline. With fullMeasure and
                // firstMeasure 16: 20 ticks give remain 16 - 4 = 12 and a total of 32. 32 ticks
                // give remain 16, which adds nothing. 10 ticks give remain 6 and a total of 16.
                if (result > firstMeasure) remain = fullMeasure - (result - firstMeasure) % fullMeasure;
                else remain = firstMeasure - result;
                if (remain != fullMeasure) result += remain;
            }
            return result;
        } else return result;
    }

    /** Draw the view - asks all of its pieces to be drawn. */
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // Kept in a field so the draw helpers can reach the canvas; it only points at a live
        // canvas during this call.
        this.canvas = canvas;
        // currentX only advances for preceding-tick marks. Notes are placed by column, counting
        // from wherever currentX ends.
        currentX = originX;
        // An empty or null section leaves only the end position at originX, which the insert
        // cursor can still use.
        notePosX = new float[1]; notePosX[0] = currentX;
        // Cleared before drawing, so the query methods afterwards see only this draw's columns and
        // measure starts.
        beatList.clear();
        measurePosX.clear();

        if (section != null && section.size() > 0){ // draw measure section
            notePosX = new float[section.size() + 1];
            // The same table as in getCursorX and getPWidth.
            final int[] groups = {0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3};
            // horizontalGroups[t] is the column inside a t-tick piece where a tie to the next
            // piece starts. For 5, 9 to 11 and 13 to 15 ticks that is the last, tied head. For the
            // other lengths it is the first column, since any later columns hold dashes or dotted
            // extensions.
            final int[] horizontalGroups = {0,0,0,0,0,1,0,0,0,2,2,2,0,3,3,3,0};
            int remain = firstMeasure;
            // A section starting on a barline records originX as the first measure start without
            // drawing a line there.
            if (remain == fullMeasure) { // Draw beginning measure line
                measurePosX.add(currentX);
            }
            int beatTicks = 16 / beatUnit;
            int preBeats = preNotes;

            // Beam state from an earlier draw must not extend into the first mark.
            upperLineDrawn = false;
            lowLineDrawn = false;
            // Check preceding beats
            if (preBeats > 0) {
                int align = remain % beatTicks;
                if (align > 0 && preBeats >= align) { // draw notes to push pos in measure to align
                    // These marks are drawn at column 0 with currentX advanced instead, so later
                    // columns count from after them. A 3-tick gap draws 1 then 2, and the 2 joins
                    // the 1's beam.
                    switch (align) {
                        case 1:
                            drawBeatMark(1, 0, false);
                            currentX = currentX + noteWidth;
                            preBeats--; remain--;
                            break;
                        case 2:
                            drawBeatMark(2, 0, false);
                            currentX = currentX + noteWidth;
                            preBeats -= 2; remain -= 2;
                            break;
                        case 3:
                            drawBeatMark(1, 0, false);
                            currentX = currentX + noteWidth;
                            drawBeatMark(2, 0, true);
                            currentX = currentX + noteWidth;
                            preBeats -= 3; remain -= 3;
                            break;
                        default:
                            break;
                    }
                }

                if (compound && remain >= halfMeasure && preBeats > remain - halfMeasure) { // over lapped half measure line
                    // The beforeHalf ticks lie before the half-measure point: their beats are
                    // drawn, the point's x is recorded, and the loop below draws the rest.
                    int beforeHalf = remain - halfMeasure;
                    for (int i = 1; i <= beforeHalf / beatTicks; i++) { // draw beats
                        drawBeatMark(beatTicks, 0, false);
                        currentX = currentX + noteWidth;
                    }
                    measurePosX.add(currentX);
                    preBeats -= beforeHalf;
                    remain -= beforeHalf;
                }
                for (int i = 1; i <= preBeats / beatTicks; i++) { // draw beats
                    drawBeatMark(beatTicks, 0, false);
                    currentX = currentX + noteWidth;
                }
                // A 3-tick leftover draws a 2-tick mark and then a 1-tick mark joined to its beam.
                switch (preBeats % beatTicks) {
                    case 1:
                        drawBeatMark(1, 0, false);
                        currentX = currentX + noteWidth;
                        break;
                    case 2:
                        drawBeatMark(2, 0, false);
                        currentX = currentX + noteWidth;
                        break;
                    case 3:
                        drawBeatMark(2, 0, false);
                        currentX = currentX + noteWidth;
                        drawBeatMark(1, 0, true);
                        currentX = currentX + noteWidth;
                        break;
                    default:
                        break;
                }
                remain -= preBeats;
            }

            boolean canReplace = true;
            // groupStart and groupEnd are columns of the current tuplet group and carry across its
            // members; column counts from currentX.
            int groupEnd = 0, groupStart = 0, groupSize = 0, column = 0;
            for (int i = 0; i < section.size(); i++) {
                NoteState note = section.get(i);
                int ticks = note.getLength();
                int blankTicks = note.getZero();
                // The paint switches to zeroBeatPaint at the first note of length 0 or less. It
                // stays there for the rest of the section because canReplace is never set back to
                // true.
                if (canReplace) {
                    if (ticks > 0) currentPaint = pitchPaint;
                    else {
                        currentPaint = zeroBeatPaint;
                        canReplace = false;
                    }
                }
                // Recorded before drawing, so notePosX[i] is the note's first column, counting any
                // align piece.
                notePosX[i] = currentX + noteWidth * column; // save start pos of each note
                // The replace box goes under every head drawn for that note, so a note split
                // across barlines shows it at each head.
                boolean cursorBack = replaceCursorActive && i == replaceCursorIndex;
                if (canReplace) { // pitch
                    if (note.getTuplet() > 0) { // Beat Groups
                        // Each tuplet member is drawn at its own length, one column per member.
                        drawNoteStep(note.getLength(), note, column, cursorBack, false);
                        column++;
                        if (note.getZero() == 1) { // first note of a group
                            groupStart = column - 1;
                            if (i < section.size() - 2 && section.get(i + 2).getZero() == 3) { // three-note group
                                ticks = (note.getLength() + section.get(i + 1).getLength()
                                        + section.get(i + 2).getLength()) / note.getTuplet();
                                // groupEnd is one past the group's last column. It grows below for
                                // an 8-tick column and for a barline, so the bracket spans the
                                // whole group.
                                groupEnd = groupStart + 3;
                                groupSize = 3;
                            } else {
                                ticks = (note.getLength() + section.get(i + 1).getLength())
                                        / note.getTuplet();
                                groupEnd = groupStart + 2;
                                groupSize = 2;
                            }
                            // An 8-tick tuplet note gets an extra column, and getCursorX and
                            // getPWidth count the same column.
                            if (note.getLength() == 8) {
                                column++;
                                groupEnd++;
                            }
                            // When the span passes the barline, the barline is drawn right after
                            // the first member and remain carries the overflow, so a span of 6
                            // with 4 ticks left gives 14.
                            if (ticks > remain) { // beats cross measure
                                canvas.drawLine(currentX + measureLineXShift + noteWidth * column, measureLineYTop,
                                        currentX + measureLineXShift + noteWidth * column, measureLineYBottom, notePaint);
                                beatList.add(0); // Draw measure line with beat value 0
                                column++;
                                groupEnd++;
                                remain = fullMeasure - (ticks - remain);
                            } else remain -= ticks;
                        }
                        // The last member closes the group with two short arcs that leave a gap.
                        // The tuplet number sits in the gap, shifted by the group's width in
                        // columns.
                        if (note.getZero() == groupSize) { // last note of the group
                            arcRect.set(currentX + noteWidth * groupStart - 8, arcYTop,
                                    currentX + noteWidth * groupEnd - 4, arcYBottom);
                            canvas.drawArc(arcRect, 230, 30, false, arcPaint);
                            arcRect.set(currentX + noteWidth * groupStart - 8, arcYTop,
                                    currentX + noteWidth * groupEnd - 4, arcYBottom);
                            canvas.drawArc(arcRect, 280, 30, false, arcPaint);
                            int textShift = 40;
                            if (groupEnd - groupStart == 2) textShift = 22;
                            else if (groupEnd - groupStart == 4) textShift = 58;
                            canvas.drawText(String.valueOf(note.getTuplet()), textShift
                                    + (currentX + noteWidth * groupStart), 15, tupletPaint); // draw tuplet number
                            if (remain == 0) { // break beams over measure line
                                canvas.drawLine(currentX + measureLineXShift + noteWidth * column, measureLineYTop,
                                        currentX + measureLineXShift + noteWidth * column, measureLineYBottom, notePaint);
                                beatList.add(0); // Draw measure line with beat value 0
                                column++;
                                remain = fullMeasure;
                            }
                        }
                    } else if (ticks - blankTicks >= remain) { // note cross same or next measure
                        // A remain off the beat grid is first filled with a piece beamed to the
                        // previous one, then tied by an arc to the rest of the note.
                        int align = remain % beatTicks;
                        if (align > 0 && remain > align) {
                            drawNoteStep(align, note, column, cursorBack, true);
                            int arcStart = groups[align] + column;
                            column = arcStart + 1;
                            arcRect.set(arcStart * noteWidth + currentX + arcXShiftStart, arcYTop,
                                    currentX + noteWidth * column + arcXShiftEnd, arcYBottom);
                            canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                            remain -= align;
                            ticks -= align;
                        }
                        int lastColumn, arcStart;
                        // In compound time, the part before the half-measure point, the recorded
                        // point and a half-measure piece up to the barline are drawn in turn, tied
                        // by an arc.
                        if (compound && remain > halfMeasure && remain < fullMeasure) {
                            drawNoteStep(remain - halfMeasure, note, column, cursorBack, false);
                            int halfEnd = groups[remain - halfMeasure] + column;
                            int halfStart = halfEnd + 1;
                            arcRect.set(halfEnd * noteWidth + currentX + arcXShiftStart, arcYTop,
                                    currentX + noteWidth * halfStart + arcXShiftEnd, arcYBottom);
                            canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                            measurePosX.add(currentX + noteWidth * halfStart);
                            drawNoteStep(halfMeasure, note, halfStart, cursorBack, false);
                            lastColumn = halfStart + groups[halfMeasure];
                            arcStart = horizontalGroups[halfMeasure] + halfStart;
                        } else {
                            if (compound) {
                                // Records the half-measure point at the note's start when the note
                                // starts on it. For a note starting on a barline, the point is
                                // recorded two columns in.
                                if (remain == halfMeasure) measurePosX.add(currentX + noteWidth * column);
                                else if (remain == fullMeasure)
                                    measurePosX.add(currentX + (column + 2) * noteWidth); // mark two columns into the measure
                            }
                            // The piece is beamed when remain is off the beat grid, so it joins
                            // the previous beam.
                            drawNoteStep(remain, note, column, cursorBack, remain % beatTicks > 0);
                            lastColumn = column + groups[remain];
                            arcStart = horizontalGroups[remain] + column;
                        }
                        // The column after the piece holds the barline, which is recorded with
                        // beat value 0.
                        lastColumn++;
                        canvas.drawLine(currentX + measureLineXShift + noteWidth * lastColumn, measureLineYTop,
                                currentX + measureLineXShift + noteWidth * lastColumn, measureLineYBottom, notePaint);
                        beatList.add(0); // Draw measure line with beat value 0
                        column = lastColumn + 1;
                        // The column after the barline starts the next measure.
                        measurePosX.add(currentX + noteWidth * column);
                        // Sounding ticks still to draw after the barline.
                        int rest = ticks - blankTicks - remain;
                        // Each whole measure of the note gets an arc from the previous head, a
                        // full-measure piece and a barline.
                        while (rest >= fullMeasure) {
                            if (compound) measurePosX.add(currentX + (column + 2) * noteWidth);
                            arcRect.set(arcStart * noteWidth + currentX + arcXShiftStart, arcYTop,
                                    currentX + noteWidth * column + arcXShiftEnd, arcYBottom);
                            canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                            drawNoteStep(fullMeasure, note, column, cursorBack, false);
                            int barColumn = groups[fullMeasure] + 1 + column;
                            canvas.drawLine(currentX + measureLineXShift + noteWidth * barColumn, measureLineYTop,
                                    currentX + measureLineXShift + noteWidth * barColumn, measureLineYBottom, notePaint);
                            beatList.add(0); // Draw measure line with beat value 0
                            int nextColumn = barColumn + 1;
                            measurePosX.add(currentX + noteWidth * nextColumn);
                            rest -= fullMeasure;
                            // The next tie starts at this full-measure piece's head, since
                            // horizontalGroups[16] is 0.
                            arcStart = column;
                            column = nextColumn;
                        }

                        // rest is under fullMeasure here, so remain is what is left of the measure
                        // where the note ends.
                        remain = fullMeasure - rest;
                        if (rest > 0) {
                            if (compound && rest > halfMeasure)
                                measurePosX.add(currentX + (column + 2) * noteWidth);
                            arcRect.set(arcStart * noteWidth + currentX + arcXShiftStart, arcYTop,
                                    currentX + noteWidth * column + arcXShiftEnd, arcYBottom);
                            canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                            drawNoteStep(rest, note, column, cursorBack, false);
                            column = groups[rest] + column + 1;
                        }
                    } else {    // note not cross measure
                        int align = remain % beatTicks;
                        if (align > 0 && ticks - blankTicks > align){ // draw beams to align
                            drawNoteStep(align, note, column, cursorBack, true);
                            int arcStart = groups[align] + column;
                            column = arcStart + 1;
                            arcRect.set(arcStart * noteWidth + currentX + arcXShiftStart, arcYTop,
                                    currentX + noteWidth * column + arcXShiftEnd, arcYBottom);
                            canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                            ticks -= align;
                            remain -= align;
                        }
                        // In compound time the note splits at the half-measure point when its
                        // sounding part reaches past it.
                        if (compound && remain > halfMeasure && remain < fullMeasure
                                && ticks - blankTicks > remain - halfMeasure){
                            drawNoteStep(remain - halfMeasure, note, column, cursorBack, remain % beatTicks > 0);
                            int arcStart = groups[remain - halfMeasure] + column;
                            int halfStart = arcStart + 1;
                            arcRect.set(arcStart * noteWidth + currentX + arcXShiftStart, arcYTop,
                                    currentX + noteWidth * halfStart + arcXShiftEnd, arcYBottom);
                            canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                            measurePosX.add(currentX + noteWidth * halfStart);
                            // Sounding ticks left after the first half: ticks - blankTicks -
                            // (remain - halfMeasure).
                            drawNoteStep(halfMeasure + (ticks - blankTicks - remain), note, halfStart, cursorBack, false);
                            column = groups[ticks - blankTicks - remain + halfMeasure] + halfStart;
                        } else {
                            if (compound) {
                                if (remain == halfMeasure) measurePosX.add(currentX + noteWidth * column);
                                else if (remain == fullMeasure && ticks - blankTicks > halfMeasure)
                                    measurePosX.add(currentX + (column + 2) * noteWidth); // mark two columns into the measure
                            }
                            // A note inside the measure is drawn whole, beamed to the previous
                            // piece when it starts off the beat grid.
                            drawNoteStep(ticks - blankTicks, note, column, cursorBack, remain % beatTicks > 0);
                            column = groups[ticks - blankTicks] + column;
                        }
                        // column now points past the note's last column.
                        column++;
                        remain = remain - ticks + blankTicks;
                    }
                    // Blank ticks of a plain note are drawn as 0 marks after its sounding part,
                    // with barlines wherever they cross a measure end.
                    if (blankTicks > 0 && note.getTuplet() == 0){ // blank beats
                        if (blankTicks >= remain) {
                            switch (remain % beatTicks) {
                                case 1:
                                    drawBeatMark(1, column, true);
                                    column++;
                                    break;
                                case 2:
                                    drawBeatMark(2, column, true);
                                    column++;
                                    break;
                                case 3:
                                    drawBeatMark(1, column, true);
                                    column++;
                                    drawBeatMark(2, column, true);
                                    column++;
                                    break;
                                default:
                                    break;
                            }
                            // The half-measure point is placed (remain - halfMeasure) / 4 columns
                            // ahead, one column per 4 ticks.
                            if (compound && remain >= halfMeasure)
                                measurePosX.add(currentX + ((remain - halfMeasure) / 4 + column) * noteWidth);
                            for (int j = 1; j <= remain / beatTicks; j++) { // draw beats
                                drawBeatMark(beatTicks, column, true);
                                column++;
                            }
                            // The marks up to the barline are done, so the barline goes in the
                            // next column with value 0.
                            canvas.drawLine(currentX + measureLineXShift + noteWidth * column, measureLineYTop,
                                    currentX + measureLineXShift + noteWidth * column, measureLineYBottom, notePaint);
                            beatList.add(0); // Draw measure line with beat value 0
                            column++;
                            measurePosX.add(currentX + noteWidth * column);

                            int rest;
                            // Each whole measure of blank ticks gets fullMeasure / beatTicks marks
                            // and a barline.
                            for (rest = blankTicks - remain; rest >= fullMeasure; rest -= fullMeasure) {
                                if (compound) measurePosX.add(currentX + (column + 2) * noteWidth);
                                for (int j = 0; j < fullMeasure / beatTicks; j++) { // draw beats
                                    drawBeatMark(beatTicks, column, false);
                                    column++;
                                }
                                canvas.drawLine(currentX + measureLineXShift + noteWidth * column, measureLineYTop,
                                        currentX + measureLineXShift + noteWidth * column, measureLineYBottom, notePaint);
                                beatList.add(0); // Draw measure line with beat value 0
                                column++;
                                measurePosX.add(currentX + noteWidth * column);
                            }
                            remain = fullMeasure - rest;
                            if (rest > 0) {
                                if (compound && rest >= halfMeasure) measurePosX.add(currentX + (column + 2) * noteWidth);
                                for (int j = 1; j <= rest / beatTicks; j++) { // draw beats
                                    drawBeatMark(beatTicks, column, false);
                                    column++;
                                }
                                switch (rest % beatTicks) {
                                    case 1:
                                        drawBeatMark(1, column, false);
                                        column++;
                                        break;
                                    case 2:
                                        drawBeatMark(2, column, false);
                                        column++;
                                        break;
                                    case 3:
                                        drawBeatMark(2, column, false);
                                        column++;
                                        drawBeatMark(1, column, true);
                                        column++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else { // empty beats in same measure
                            int align = remain % beatTicks;
                            if (align > 0 && blankTicks >= align) { // blank beats to align
                                switch (align) {
                                    case 1:
                                        drawBeatMark(1, column, true);
                                        column++;
                                        break;
                                    case 2:
                                        drawBeatMark(2, column, true);
                                        column++;
                                        break;
                                    case 3:
                                        drawBeatMark(1, column, true);
                                        column++;
                                        drawBeatMark(2, column, true);
                                        column++;
                                        break;
                                    default:
                                        break;
                                }
                                remain -= align;
                                blankTicks -= align;
                            }
                            // On a beat boundary the beam state is cleared, so the next marks
                            // start their own beams.
                            if (remain % beatTicks == 0) {
                                upperLineDrawn = false;
                                lowLineDrawn = false;
                            }
                            if (compound && blankTicks >= halfMeasure)
                                measurePosX.add(currentX + ((remain - halfMeasure) / 4 + column) * noteWidth);
                            for (int j = 1; j <= blankTicks / beatTicks; j++) { // draw beats
                                drawBeatMark(beatTicks, column, false);
                                column++;
                            }
                            switch (blankTicks % beatTicks) {
                                case 1:
                                    drawBeatMark(1, column, true);
                                    column++;
                                    break;
                                case 2:
                                    drawBeatMark(2, column, true);
                                    column++;
                                    break;
                                case 3:
                                    drawBeatMark(2, column, true);
                                    column++;
                                    drawBeatMark(1, column, true);
                                    column++;
                                    break;
                                default:
                                    break;
                            }
                            remain -= blankTicks;
                        }
                    }
                } else {
                    // After the first note of length 0 or less, every note takes one column with
                    // value 4, whatever its length.
                    drawNoteHead(column, note, lowLineY1, cursorBack);
                    beatList.add(4);
                    column++;
                }
            }
            // The end position comes after every note and its blank marks, but before any
            // drawRemain marks.
            notePosX[section.size()] = currentX + noteWidth * column;

            // With drawRemain set, a section shows the unfilled part of its last measure as blank
            // marks for editing, with quarter marks of 4 ticks whatever the beat unit is.
            if (drawRemain && canReplace && remain < fullMeasure) { // draw not yet passed beats for editing
                // Partial quarters first: 1 and 2 ticks take one column, and 3 ticks take two.
                switch (remain % 4) {
                    case 1:
                        drawBeatMark(1, column, true);
                        column++;
                        break;
                    case 2:
                        drawBeatMark(2, column, true);
                        column++;
                        break;
                    case 3:
                        drawBeatMark(1, column, true);
                        column++;
                        drawBeatMark(2, column, true);
                        column++;
                        break;
                    default:
                        break;
                }
                if (compound && remain >= halfMeasure)
                    measurePosX.add(currentX + ((remain - halfMeasure) / 4 + column) * noteWidth);
                for (int i = 1; i <= remain / 4; i++) { // draw quarters
                    drawBeatMark(4, column, true);
                    column++;
                }
                canvas.drawLine(currentX + measureLineXShift + noteWidth * column, measureLineYTop,
                        currentX + measureLineXShift + noteWidth * column, measureLineYBottom, notePaint);
                beatList.add(0); // Draw measure line with beat value 0
                // The next measure start is recorded one column past the closing barline; column
                // itself is not advanced.
                measurePosX.add(currentX + (column + 1) * noteWidth);
            }
            // True only when no note of length 0 or less was met.
            drawingInBeats = canReplace;
        }

        // Draws cursor for editing
        if (cursorVisible) {
            // cursorIndex must fall inside notePosX, which this draw sized to the note count plus
            // one.
            canvas.drawLine(cursorInsertXShift + notePosX[cursorIndex], cursorYTop,
                    cursorInsertXShift + notePosX[cursorIndex], cursorYBottom, cursorInsertPaint);
        }
     }

    /**
     * Draws a note piece of step ticks (1 to 16) starting at column i. It uses groups[step] + 1
     * columns and adds one beatList entry per column. Other step values draw nothing. With beamed
     * set, a 1-, 2- or 3-tick piece extends the previous beam to the left instead of starting a new
     * one.
     */
    private void drawNoteStep(int step, NoteState note, int i, boolean cursorBack, boolean beamed) {
        float leftLineX, rightLineX, beamOrigin;

        // Longer pieces are built from a head in column i plus continuation columns, each adding
        // its own beatList entry. An arc ties the first head to a later tied head.
        switch (step) {
            case 1: // sixteenth note
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                // beamOrigin plus (i - 1) columns is the right end of the previous column's beam.
                // A beamed piece draws from there to join it.
                beamOrigin = currentX + lowLineXShiftEnd;
                // Two beams sit under a sixteenth, so its low octave dots go to lowLineY3 below
                // them.
                drawNoteHead(i, note, lowLineY3, cursorBack);
                beatList.add(1);
                if (beamed) {
                    if (upperLineDrawn) canvas.drawLine(beamOrigin + noteWidth * (i - 1), lowLineY1, rightLineX, lowLineY1, notePaint);
                    else canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                    if (lowLineDrawn) canvas.drawLine(beamOrigin + noteWidth * (i - 1), lowLineY2, rightLineX, lowLineY2, notePaint);
                    else canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint); // Lower beam
                } else {
                    canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                    canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint); // Lower beam
                }
                // Leaves both beams open for a following beamed piece.
                upperLineDrawn = true;
                lowLineDrawn = true;
                break;
            case 2: // eighth note
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                beamOrigin = currentX + lowLineXShiftEnd;
                drawNoteHead(i, note, lowLineY2, cursorBack);
                beatList.add(2);
                // Only the upper beam is joined; a preceding lower beam is not extended.
                if (beamed && upperLineDrawn)
                    canvas.drawLine(beamOrigin + noteWidth * (i - 1), lowLineY1, rightLineX, lowLineY1, notePaint);
                else canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            case 3: // dotted eighth note
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                beamOrigin = currentX + lowLineXShiftEnd;
                drawNoteHead(i, note, lowLineY2, cursorBack);
                beatList.add(3);
                if (beamed && upperLineDrawn)
                    canvas.drawLine(beamOrigin + noteWidth * (i - 1), lowLineY1, rightLineX, lowLineY1, notePaint);
                else canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                // The dot sits at dottedXShift from the column's left x.
                canvas.drawCircle(currentX + dottedXShift + i * noteWidth, dottedY, notePointRadius, notePaint); // dotted symbol
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            // A quarter has no beam, so any following beamed piece starts fresh.
            case 4: // quarter note
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4);
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            case 5: // quarter tied to sixteenth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                // A quarter head, then a tied sixteenth head with two beams in column i + 1.
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY3, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint);
                beatList.add(1);
                arcRect.set(currentX + noteWidth * (i - 1) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = true;
                break;
            // One head with a dot, but two beatList entries, 4 and 2, so the piece takes the two
            // columns that groups[6] + 1 gives.
            case 6: // dotted quarter
                drawNoteHead(i, note, lowLineY2, cursorBack);
                canvas.drawCircle(currentX + dottedXShift + i * noteWidth, dottedY, notePointRadius, notePaint); // dotted symbol
                beatList.add(4);
                beatList.add(2);
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            case 7: // double-dotted quarter
                drawNoteHead(i, note, lowLineY1, cursorBack);
                canvas.drawCircle(currentX + dottedXShift + i * noteWidth, dottedY, notePointRadius, notePaint); // dotted symbol
                canvas.drawCircle(currentX + dottedXShift2 + i * noteWidth, dottedY, notePointRadius, notePaint); // dotted symbol
                beatList.add(4);
                beatList.add(3);
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            case 8: // half note: head and one dash
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                // The dash is drawn in the column after the head, which is recorded as a plain
                // 4-tick column.
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        i * noteWidth + (currentX + lowLineXShiftEnd), noteWidth, notePaint);
                beatList.add(4);
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            case 9: // half note tied to sixteenth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY3, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint);
                beatList.add(1);
                // The arc ties the head two columns back to the sixteenth head.
                arcRect.set(currentX + noteWidth * (i - 2) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = true;
                break;
            case 10: // half note tied to eighth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY2, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                beatList.add(2);
                arcRect.set(currentX + noteWidth * (i - 2) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            case 11: // half note tied to dotted eighth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY1, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                canvas.drawCircle(currentX + dottedXShift + i * noteWidth, dottedY, notePointRadius, notePaint); // dotted symbol
                beatList.add(3);
                arcRect.set(currentX + noteWidth * (i - 2) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            case 12: // dotted half note: head and two dashes
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        i * noteWidth + (currentX + lowLineXShiftEnd), noteWidth, notePaint);
                beatList.add(4);
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            case 13: // dotted half note tied to sixteenth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY3, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint);
                beatList.add(1);
                // The arc ties the head three columns back to the tied head.
                arcRect.set(currentX + noteWidth * (i - 3) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = true;
                break;
            case 14: // dotted half note tied to eighth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY2, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                beatList.add(2);
                arcRect.set(currentX + noteWidth * (i - 3) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            case 15: // dotted half note tied to dotted eighth
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
                rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
                drawNoteHead(i, note, lowLineY1, cursorBack);
                canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint);
                canvas.drawCircle(currentX + dottedXShift + i * noteWidth, dottedY, notePointRadius, notePaint); // dotted symbol
                beatList.add(3);
                arcRect.set(currentX + noteWidth * (i - 3) + arcXShiftStart,
                        arcYTop, currentX + noteWidth * i + arcXShiftEnd, arcYBottom);
                canvas.drawArc(arcRect, 230, 80, false, arcPaint);
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            case 16: // whole note: head and three dashes
                // A head and three dash columns, four entries of 4 ticks, matching groups[16] + 1.
                drawNoteHead(i, note, lowLineY1, cursorBack);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        currentX + lowLineXShiftEnd + i * noteWidth, noteWidth, notePaint);
                beatList.add(4); i++;
                canvas.drawLine(currentX + lowLineXShiftStart + i * noteWidth, noteWidth,
                        i * noteWidth + (currentX + lowLineXShiftEnd), noteWidth, notePaint);
                beatList.add(4);
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            default:
                break;
        }
    }

    /**
     * accidental 1 draws a sharp and 2 a flat, in the colour of the current note. Other values draw
     * nothing.
     */
    private void drawAccidental(int i, int accidental){
        // signPaint is shared, so it takes the current head's colour each time and signs follow
        // pitchPaint or zeroBeatPaint with their note.
        signPaint.setColor(currentPaint.getColor());
        switch(accidental) {
            case 0:
            case 3:
                return;
            case 1: // Sharp sign
                canvas.drawText(sharpSign, currentX + signXShift + i * noteWidth, signY, signPaint);
                return;
            case 2: // Flat sign
                canvas.drawText(flatSign, currentX + signXShift + i * noteWidth, signY, signPaint);
            default:
        }
        return;
    }

    private void drawBeatMark(int step, int i, boolean beamed) {
        float leftLineX, rightLineX, leftLineXBeamed;

        // Beam x positions for column i. leftLineXBeamed is the previous column's right end, used
        // to join its beam.
        leftLineX = currentX + lowLineXShiftStart + i * noteWidth;
        rightLineX = currentX + lowLineXShiftEnd + i * noteWidth;
        leftLineXBeamed = currentX + lowLineXShiftEnd + noteWidth * (i - 1);
        // The 0 is drawn in pitchPaint even after zero-length notes have switched heads to
        // zeroBeatPaint.
        canvas.drawText("0", currentX + i * noteWidth, noteTextY, pitchPaint); // draw constant 0
        // step is recorded as the column's tick value, so a full beat mark adds beatTicks.
        beatList.add(step);
        switch (step) {
            case 1:
                if (beamed) {
                    if (upperLineDrawn) canvas.drawLine(leftLineXBeamed, lowLineY1, rightLineX, lowLineY1, notePaint);
                    else canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                    if (lowLineDrawn) canvas.drawLine(leftLineXBeamed, lowLineY2, rightLineX, lowLineY2, notePaint);
                    else canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint); // Lower beam
                } else {
                    canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                    canvas.drawLine(leftLineX, lowLineY2, rightLineX, lowLineY2, notePaint); // Lower beam
                }
                upperLineDrawn = true;
                lowLineDrawn = true;
                break;
            case 2:
                if (beamed && upperLineDrawn)
                    canvas.drawLine(leftLineXBeamed, lowLineY1, rightLineX, lowLineY1, notePaint);
                else canvas.drawLine(leftLineX, lowLineY1, rightLineX, lowLineY1, notePaint); // Upper beam
                upperLineDrawn = true;
                lowLineDrawn = false;
                break;
            case 4:
                upperLineDrawn = false;
                lowLineDrawn = false;
                break;
            // Other steps, such as 8 when beatUnit is 2, leave the beam state as it is.
            default:
        }
        return;
    }

    /**
     * Draws a pitch digit with octave dots chosen by the octave. Values 0 to 2 give two dots at y
     * and 3 gives one at y. Values 5 and 6 to 8 give one or two above. Other values give none.
     * With replace set, the replace cursor box is drawn under it first.
     */
    private void drawNoteHead(int i, NoteState note, float y, boolean replace) {
        // The box is drawn first, so the digit and dots are painted over it.
        if (replace) {
            cursorRect.set(currentX + i * noteWidth + cursorReplaceXShiftStart, cursorYTop, currentX + i * noteWidth + cursorReplaceXShiftEnd, cursorYBottom);
            canvas.drawRect(cursorRect, cursorReplacePaint);
        }
        // The digit baseline is noteTextY at the column's left x; y only places the low octave
        // dots.
        canvas.drawText(String.valueOf(note.getPitch()), currentX + i * noteWidth, noteTextY, currentPaint); // draw pitch text
        switch (note.getOctave()){
            case 0: case 1: case 2: // two octave points at the given height
                canvas.drawCircle(currentX + octavePointXShift21 + i * noteWidth, y, notePointRadius, currentPaint);
                canvas.drawCircle(currentX + octavePointXShift22 + i * noteWidth, y, notePointRadius, currentPaint);
                break;
            case 3: // one octave point at the given height
                canvas.drawCircle(currentX + octavePointXShift1 + i * noteWidth, y, notePointRadius, currentPaint);
                break;
            case 5: // one octave point above
                canvas.drawCircle(currentX + octavePointXShift1 + i * noteWidth, highLineY, notePointRadius, currentPaint);
                break;
            case 6: case 7: case 8: // two octave points above
                canvas.drawCircle(currentX + octavePointXShift21 + i * noteWidth, highLineY, notePointRadius, currentPaint);
                canvas.drawCircle(currentX + octavePointXShift22 + i * noteWidth, highLineY, notePointRadius, currentPaint);
                break;
            default:
        }
        // The accidental takes the same column and colour as the digit.
        drawAccidental(i, note.getAccidental());
        return;
    }

    public void setCompound(boolean c) {
        // Read at the next draw or count; this setter redraws nothing.
        compound = c;
    }

    public void setDrawRemain(boolean dr) {
        drawRemain = dr;
    }

    public void setFirstMeasure(int i) {
        // setFullMeasure resets this value, so it has to be called after setFullMeasure.
        firstMeasure = i;
    }

    public void setFullMeasure(int m) {
        fullMeasure = m;
        // halfMeasure and firstMeasure follow the new measure: 12 gives 6 and 12.
        halfMeasure = fullMeasure / 2;
        firstMeasure = fullMeasure;
    }

    public void setPreNotes(int n) {
        // setSection overwrites this with the measure's own value.
        preNotes = n;
    }

    public void setReplaceCursor(int i) {
        // The box appears under that note's heads from the next onDraw on.
        replaceCursorActive = true;
        replaceCursorIndex = i;
    }

    /**
     * Takes the pre-notes and the drawRemain flag from the measure, replacing earlier
     * setPreNotes and setDrawRemain values. The new positions stay zero until the next draw.
     */
    public void setSection(Measure s) {
        section = s;
        // getPreNotes and isDrawRemain are read from s before the null test below, so s must not
        // be null.
        preNotes = section.getPreNotes();
        drawRemain = section.isDrawRemain();
        // Sized for the note count plus the end position, so notePosX reads and an insert cursor
        // up to index s.size() stay in range before the next draw.
        if (section != null) notePosX = new float[section.size() + 1];
    }
}
