/*
 * Dismisses the delete confirmation when its backdrop, cancel button or close button is clicked:
 * it clears the row's highlight, unchecks the row's play toggle if it is on, and then hides the
 * dialog.
 */
package cc.lanreria.meecomposer.free;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Handles click on the delete dialog buttons
 */
final class DeleteConfirmClickListener implements View.OnClickListener 
{
    final ActivityMain activity;

    private int rowIndex;
    
    public DeleteConfirmClickListener(ActivityMain activity, int rowIndex)
    {
        super();
        this.activity = activity;
        this.rowIndex = rowIndex;
    }
    
    public void onClick(View v) {
        // Any other view id matches no case and does nothing, so clicks elsewhere leave the dialog
        // open.
        switch (v.getId())
        {
        case R.id.dialog_main_delete_confirm:
        case R.id.btn_main_delete_confirm_cancel:
        case R.id.btn_main_delete_confirm_close:
            activity.setRowHighlighted(rowIndex, false);
            if (((ToggleButton) activity.scoreList.getChildAt(rowIndex).findViewById(R.id.tgl_row_score_play)).isChecked())
                ((ToggleButton) activity.scoreList.getChildAt(rowIndex).findViewById(R.id.tgl_row_score_play)).setChecked(false);
            activity.deleteConfirmDialog.setVisibility(View.GONE);
        }
    }

}
