/*
 * Wraps a Runnable in a RunnableAction and pairs it with a controller; subclasses decide through
 * isReady whether it may run, and execute forwards straight to the wrapped runnable without
 * checking isReady itself.
 */
package com.gallavio.client.controller;

public abstract class DeferredAction
{
	public static class RunnableAction {
		Runnable runnable;
    	
        public RunnableAction(Runnable runnable) {
			this.runnable = runnable;
		}
		
        protected void runAction() {
      		runnable.run();
      	}	
	}
    
	Controller controller;
	RunnableAction action;

	public DeferredAction(Controller controller, RunnableAction action) {
		this.controller = controller;
		this.action = action;
	}
	
    /**
     * Check if the action can be executed.
     */
    abstract public boolean isReady();
    
    /**
     * Executes the action.
     */
    public void execute() {
    	executeAction();
    }
    
    /**
     * Runs the wrapped action.
     */
    void executeAction() {
        action.runAction();
    }
	
}
