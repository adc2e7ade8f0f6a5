package cc.lanreria.meecomposer.free;

/**
 * Implement this interface in activity to watch the actions that happened to
 * the row.
 * 
 */
public interface RowActionListener {
	/**
	 * Action codes passed to onRowAction with the row position.
	 */
	public static final int ACTION_EDIT = 1;
	public static final int ACTION_PLAY = 2;
	public static final int ACTION_PLAY_STOP = 3;
	public static final int ACTION_CLICK = 4;
	public static final int ACTION_SWIPE = 5;
	public static final int ACTION_SWIPE_CANCEL = 6;
	public static final int ACTION_COPY = 7;
	public static final int ACTION_DEL = 8;
	
	public void onRowAction(int action, int position);
}
