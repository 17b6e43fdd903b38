/*
 * Runs the added Action steps in insertion order, feeding each step's stored output into the next;
 * the first step receives the value given to setInput.
 */
package org.garnevio.android.library.chain;

import java.util.ArrayList;

public class ActionChain implements Actions {

	private ArrayList<Action> actions = new ArrayList<Action>();
	private Object inputObject = null;
	private int state = 0; // 0:执行中; 1:失败; 2:成功

	public void setInput(Object input) {
		this.inputObject = input;
	}

	public ActionChain addNode(Action node) {
		if (node != null) {
			// Null and duplicate steps, by equals, are ignored, so a step runs at most once per
			// execute.
			if (!actions.contains(node)) {
				actions.add(node);
			}
		}
		return this;
	}

	public boolean execute() {
		if (actions == null || actions.size() <= 0) {
			// An empty chain counts as a failure.
			return false;
		}
		state = 0;
		Object input = this.inputObject;
		for (Action action : actions) {
			if (state == 1) {
				return false;
			} else if (state == 2) {
				return true;
			}
			action.setActions(this);
			if (action.accept(input)) {
				action.execute();
			} else {
				return false;
			}
			action.clearActions();
			// A step that never called setOutput passes its last stored output onward, or null if
			// it has none.
			input = action.getOutput();
		}
		return true;
	}

}
