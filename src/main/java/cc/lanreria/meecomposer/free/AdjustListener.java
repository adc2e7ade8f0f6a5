/*
 * Callback the host activity implements to receive each adjustment as an integer code.
 */
package cc.lanreria.meecomposer.free;

public interface AdjustListener {
	public void applyAdjustment( int type );
}
