package com.evrerio.server.soap;

/**
 * Generic interface for all AsyncTask callbacks that will be invoked
 * by the respective AsyncTask objects once the result are received.
 * 
 */
public interface IOnAsyncTaskCompleteListener<T> {
	
	/**
	 * Called when the task has completed with a valid result based on the specified type.
	 * @param result the parsed result
	 */
	public void onTaskCompleteSuccess(T result);
	
	/**
	 * Called when the task is finished but failed.
	 * Ideally, the error message should encapsulated by the exception object.
	 * @param e exception
	 */
	public void onTaskFailed(Exception e);
}
