/*
 * Holds one step of an ActionChain: the chain stores the step's input via accept, runs execute
 * only when validate returns true, and takes whatever setOutput stored as the next step's input.
 */
package org.garnevio.android.library.chain;

public abstract class Action {
	
	private Object inputObject = null;
	private Object outputObject = null;
	private Actions actions = null;
	
	public void clearActions(){
		actions = null;
	}
	
	final void setActions(Actions actions){
		this.actions = actions;
	}
	
	final boolean accept(Object callObj){
		this.inputObject = callObj;
		return validate(callObj);
	}
	
	public abstract boolean validate(Object callObj);
	
	public abstract void execute();
	
	protected Object getInput(){
		return inputObject;
	}
	
	protected void setOutput(Object output){
		this.outputObject = output;
	}
	
	Object getOutput(){
		return outputObject;
	}

}
