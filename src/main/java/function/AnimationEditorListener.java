/*
 * Callback for animation apply and change events, each receiving a time.
 */
package function;

public interface AnimationEditorListener {
	public void animationApplyed(float time);
	public void animationChanged(float time);
}
