package com.selrovik.common.base.network;

import com.selrovik.common.utils.Log;

/**
 * This class is used to do two alternative process and will return the success of either one.
 * If neither process completes successfully, it will return FAIL_ALL.
 * 
 */
public abstract class AbstractTryDoubleProcess {
	
	/**
	 * Result codes of detect. FAIL_ALL is also returned when neither process is requested, or when
	 * the calling thread is interrupted while waiting.
	 */
	public static final int FAIL_ALL = 0;
	
	public static final int OK_ONE = 1;
	
	public static final int OK_TWO = 2;
	
	// constants
	protected static final boolean DEBUG = true;
	protected static final String tag = "AbstractTryDoubleProcess";

	private boolean successOne = false;
	private boolean successTwo = false;
	private boolean finishOne = false;
	private boolean finishTwo = false;
	private int generation = 0;
	
	/**
	 * Hold the exception from the last failed run. detect does not clear them, so a value may come
	 * from an earlier call.
	 */
	public Exception exceptionOne = null;
	public Exception exceptionTwo = null;

	/**
	 * This method will run process one and/or process two (if needTry is true) in their own
	 * threads and wait for the result.
	 * 
	 * @param needTryOne 
	 * 		If true, the process one will be processed.
	 * @param needTryTwo 
	 * 		If true, the process two will be processed.
	 * @return OK_ONE if process one succeeded, OK_TWO if process two succeeded, otherwise FAIL_ALL.
	 */
	public int detect(boolean needTryOne, boolean needTryTwo) {
		int result = FAIL_ALL;
		// Have anything to do?
		if (needTryOne || needTryTwo) {
			
			// Reset values of detecting operation
			final int currentGeneration;
			synchronized (AbstractTryDoubleProcess.this) {
				currentGeneration = ++generation;
				successOne = false;
				successTwo = false;
				finishOne = false;
				finishTwo = false;
			}
			boolean success = false;
			
			Thread processOneThread = null;
			Thread processTwonThread = null;
			
			if (needTryOne) {
				// create the thread to run process one.
				processOneThread = new Thread(new Runnable() {
					public void run() {
						boolean resultOne = false;
						try {
							// Do process one
							resultOne = doProcessOne();
							if (DEBUG) Log.d(tag, "Process One Finished = " + resultOne);
							
						} catch (Exception e) {
							exceptionOne = e;
							if (!Thread.currentThread().isInterrupted()){
								Log.e(tag, "doProcessOne was failed. ==> " + e.getMessage());
							}
							// if exception occurs, the result of process one stays false.
							
						} finally {
							// An interrupted worker, or one from an earlier call, neither marks itself
							// finished nor notifies, so detect keeps treating it as still running.
							synchronized (AbstractTryDoubleProcess.this) {
								if (! Thread.currentThread().isInterrupted() && currentGeneration == generation){
									successOne = resultOne;
									finishOne = true;
									AbstractTryDoubleProcess.this.notifyAll();								
								}
							}
						}
					}
				});
				processOneThread.start();
			} else {
				// A process that is not requested counts as finished, so the wait below depends
				// only on the requested one.
				finishOne = true;
			}
				
			if (needTryTwo) {
				// create the thread to run process two.
				processTwonThread = new Thread(new Runnable() {
					public void run() {
						boolean resultTwo = false;
						try {
							// Do process two
							resultTwo = doProcessTwo();
							if (DEBUG) Log.d(tag, "Process Two Finished = " + resultTwo);
							
						} catch (Exception e) {
							exceptionTwo = e;
							if (!Thread.currentThread().isInterrupted()){
								Log.e(tag, "doProcessTwo was failed. ==> " + e.getMessage());
							}
							// if exception occurs, the result of process two stays false.

						} finally {
							synchronized (AbstractTryDoubleProcess.this) {
								if (! Thread.currentThread().isInterrupted() && currentGeneration == generation){
									successTwo = resultTwo;
									finishTwo = true;
									AbstractTryDoubleProcess.this.notifyAll();
								}
							}
						}
					}
				});
				processTwonThread.start();
			} else {
				finishTwo = true;
			}
			
			synchronized (AbstractTryDoubleProcess.this) {
				// wait until a process has finished
				if (!(finishOne && finishTwo)) {
					try {
						AbstractTryDoubleProcess.this.wait();
					} catch (InterruptedException e1) {
						// An interrupted caller returns FAIL_ALL without calling the break hooks
						// or interrupting the workers.
						return result;
					}

					if (DEBUG) {
						Log.d(tag, "Process One : finish="+finishOne+"; successOne="+successOne);
						Log.d(tag, "Process Two : finish="+finishTwo+"; successTwo="+successTwo);
					}
					
					// The first notify ends the first wait. If neither process has succeeded yet,
					// one more notify is awaited, so at most two wakeups are used.
					if (successOne || successTwo) {
						success = true;
					} else {
						if (!(finishOne && finishTwo)) {
							try {
								AbstractTryDoubleProcess.this.wait();
							} catch (InterruptedException e1) {
								return result;
							}
							if (successOne || successTwo)
								success = true;
						}
					}
				
					// The break hooks run while this object's monitor is held, and only for a
					// requested process that has not finished.
					if (!successOne && !finishOne) {
						breakProcessOne();
					}
					if (!successTwo && !finishTwo) {
						breakProcessTwo();
					}
					
					// ensure that both threads are dead to prevent zombie thread.
					if(null != processOneThread && processOneThread.isAlive())
						processOneThread.interrupt();
					
					if(null != processTwonThread && processTwonThread.isAlive())
						processTwonThread.interrupt();
				} else {
					success = true;
				}
				
				if (success) {
					// Process one wins when both succeeded.
					if (successOne) {
						result = OK_ONE;
					} else if( successTwo) {
						result = OK_TWO;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * This method is called while process one has not finished in time. The customer
	 * may want to interrupt the operation (according to the platform) to release the resources(CPU
	 * and Memory).
	 */
	public void breakProcessOne() {
		// Nothing to do
	};
	
	/**
	 * This method is called while process two has not finished in time. The customer
	 * may want to interrupt the operation (according to the platform) to release the resources(CPU
	 * and Memory).
	 */
	public void breakProcessTwo() {
		// Nothing to do
	};
	
	/**
	 * doProcessOne abstract method
	 */
	public abstract boolean doProcessOne();

	/**
	 * doProcessTwo abstract method
	 */
	public abstract boolean doProcessTwo();
}
