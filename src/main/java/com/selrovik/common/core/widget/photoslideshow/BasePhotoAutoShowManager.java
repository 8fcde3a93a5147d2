package com.selrovik.common.core.widget.photoslideshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * base photos auto show manager
 */

public abstract class BasePhotoAutoShowManager implements Runnable {
	
	private static final String tag = "PhotoAutoView" ;
	
	/*
	 * slide show max duration preset 
	 */
	public static final int MAX_SLIDESHOW_DURATION = 5000 ;
	
	/*
	 * animation total duration 
	 */
	private static final int ANIMATION_DURATION = 800 ;
	
	public View view;

    /**
     * Set by start(). Cleared by stop() and by the finally block of run() while that run's
     * thread is still the current one.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    /**
     * Pause flag. run() waits on this object's monitor while it is true.
     */
    private final AtomicBoolean hangup = new AtomicBoolean(false);
    
    protected Activity activity ;
	
	/*
	 * call photoAutoShowInterface to get the data
	 */
	public final PhotoAutoShowInterface photoAutoShowInterface;
	
	/*
	 * when change from auto started to auto stoped then start
	 * must show the first photo again
	 */
	private boolean firstComein = false ;
	
	/*
	 * when only one photo is shown
	 * the auto show must not slide
	 */
	private boolean onlyOnePhotoNoSlide = false;
	
	/*
	 * true when the next animation may be set up
	 */
	public AtomicBoolean isAnimationFinish = new AtomicBoolean(true) ;
	
	/**
	 * stop() sets this to null so that the next start() creates a new thread. A Thread object
	 * cannot be started twice.
	 */
	public Thread photoAutoShowThread = null;
	
	public abstract void initOnStart();
	
	public abstract void showNextBitmap(final Bitmap bitmap) ;
	
	public abstract void initAnimation();
	
    /*
	 * bitmap delivered by a finished download
	 */
	private Bitmap bitmapWaitingDownload;
	
	
	/*
	 * shows the photos sent by the auto show thread
	 */
	private Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the constructing thread. Messages are
		// therefore handled on that thread, normally the UI thread.
		@Override
		public void handleMessage(Message msg) {
			try {
				Bitmap bitmap = (Bitmap) msg.obj;
				showPhoto(bitmap);
				/*
				 * end the UI stop watch
				 */
    			if(stopWatchImageUI!=null) {
    				stopWatchImageUI.end();
    				stopWatchImageUI = null;
    			}
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}
	};

	/*
	 * a lock for wait and notify
	 */
	private final Object waitingDownloadLock = new Object();
	
	/*
	 *  callbacks providing the photos to show
	 */
	public static interface PhotoAutoShowInterface {
		int getCurrentIndex();
		void setCurrentIndex(int cnt) ;
		int incrementAndLoopCurrentIndex();
		int size();
		Bitmap getAndLoopPhoto(int index);
		Bitmap currentPhoto();
		void showMessage(final String str);
		void hideMessageView();
		void showProgressBar();
		void hideProgressBar();
		int getSlideshowDuration();
		boolean getSlideshowShuffleMode();
	}

	/*
	 * constructor 
	 */
	public BasePhotoAutoShowManager(Activity activity, View view, PhotoAutoShowInterface photoAutoShowInterface,int nextIndex) {
		this.activity = activity ;
		this.view = view;
		this.photoAutoShowInterface = photoAutoShowInterface;
		if(photoAutoShowInterface==null) {
			throw new NullPointerException();
		}
		photoAutoShowInterface.setCurrentIndex(nextIndex);
	}
	
	/*
	 * show photo
	 */
	private synchronized void showPhoto(Bitmap bitmap) {
		// A null bitmap re-initializes the view instead of showing anything.
		if (bitmap == null) {
			initOnStart() ;
		} else {
			try {
				showNextBitmap(bitmap);
				// firstComein is set by resetBitmap. The first photo shown hides the progress bar,
				// and a set of exactly one photo makes run() end after this round.
				if (firstComein==true) {
					firstComein = false ;
					
					photoAutoShowInterface.hideProgressBar();
					
					if(photoAutoShowInterface.size()==1) {
						onlyOnePhotoNoSlide = true ;
					}
				}
			} catch (Exception e) {
				Log.w(tag, "== showPhoto ==",e);
			}
		}
	}
	
	
	/*
	 * get the photo at the index, waiting for its download if needed
	 */
	private Bitmap getPhoto(int currentIndex) {
		
		photoAutoShowInterface.hideMessageView();
		
		// Null here means the photo is not ready yet, so the thread blocks until
		// notifyBitmapDownloaded supplies one.
		Bitmap object = photoAutoShowInterface.getAndLoopPhoto(currentIndex) ;
		if (object == null) {
			
			synchronized (waitingDownloadLock) {

                // The loop wakes every 5 s and keeps waiting while the bitmap is null or recycled.
                // A failure notification alone does not end it: notifyBitmapDownloadFailure calls
                // stop() first, and the resulting interrupt breaks out with object null.
                while (bitmapWaitingDownload == null || bitmapWaitingDownload.isRecycled()) {
                    try {
						waitingDownloadLock.wait(5000);
					} catch (InterruptedException e) {
						break ;
					}
                }

                object = bitmapWaitingDownload;
            }
		}

        // The bitmap that was used is dropped, so the next wait needs a new download.
        bitmapWaitingDownload = null;
		return object;
	}
	
	
    public void notifyBitmapDownloaded(Bitmap bitmap) {
        synchronized (waitingDownloadLock) {
            bitmapWaitingDownload = bitmap;
            waitingDownloadLock.notifyAll();
        }
    }

	/**
	 * stop() comes first so that the interrupt ends any wait in getPhoto. The null assignment then
	 * ensures no stale bitmap is picked up.
	 */
	public void notifyBitmapDownloadFailure(String msg) {
		stop() ;
		photoAutoShowInterface.showMessage(msg);

		synchronized (waitingDownloadLock) {
			bitmapWaitingDownload = null;
			waitingDownloadLock.notifyAll();
		}
	}
	
    /*
     * start auto show
     */
    public synchronized void start() {
        
    	// Runs on every call, even when the show is already running.
    	initOnStart() ;

    	// compareAndSet makes repeated start() calls no-ops while running.
    	if (running.compareAndSet(false, true)) {
            if( photoAutoShowThread==null || photoAutoShowThread.getState()!=Thread.State.NEW) {
            	photoAutoShowThread = new Thread(this);
            	photoAutoShowThread.setName("photoAutoShowThread");
            }
            photoAutoShowThread.start() ;
            hangup.set(false) ;
        }
    }
    
    /*
     * pause auto show
     */
    public synchronized void pause() {
    	// Only sets the flag. run() checks it at the top of each round, so the current wait and
    	// photo still complete.
    	if (running.get()==true && hangup.get()==false) {
    		hangup.set(true) ;
    	}
    }
    
    /*
     * resume auto show
     */
    public synchronized void resume() {
		// Notifies on the same monitor that run() waits on while paused.
		synchronized(hangup) {
			if (running.get()==true && hangup.get()==true) {
	    		hangup.set(false) ;
	    		hangup.notifyAll();
	    	}
    	}
    }
    
    
    /*
     *  stop auto show
     */
	public synchronized void stop() {
		// The interrupt ends any wait in run() or getPhoto. notifyAll on running wakes the
		// duration wait early. Finally the displayed image is cleared.
		if (photoAutoShowThread != null) {
			
			photoAutoShowThread.interrupt();
			
			photoAutoShowThread = null ;
			
			synchronized (running) {
				running.compareAndSet(true, false);
				running.notifyAll();
				hangup.set(false) ;
			}
			
			showNextBitmap(null);
		}
	}


	/*
	 * reset bitmap
	 * clear the shown bitmap and show the current photo again
	 */
    public void resetBitmap()  {

    	try {
			
			if ("true".equals(StopWatch.appStopWatch)) {
    			stopWatchImageUI = new StopWatch("SingleImageUI_Auto") ;
    			stopWatchImageUI.begin() ;
    		}
			
    		firstComein = true;
    		clearBitmap();
    		
			Bitmap bitmap = photoAutoShowInterface.currentPhoto();
			showPhoto(bitmap);
			
    		if(stopWatchImageUI!=null) {
				stopWatchImageUI.end();
				stopWatchImageUI = null;
			}
			
		} catch (Throwable e) {
			Log.e(tag, e.getMessage(),e);
		}
    }
    
    /*
     * clear bitmap
     */
    public void clearBitmap() {
		showNextBitmap(null);
	}
    
    /*
     * photo show circle
     * be very careful for running status, it is changed
     * by start() and stop()
     * any UI operation should be put to the UI thread 
     */
    StopWatch stopWatchImageUI = null ;
	@Override
    public void run() {

        try {
        	
        	// Slideshow seconds plus animation time, e.g. 4 s gives 4 * 1000 + 800 = 4800 ms. The
        	// 1000L keeps the product in long arithmetic.
        	final long ms = this.photoAutoShowInterface.getSlideshowDuration() * 1000L + ANIMATION_DURATION;
        	
        	/*
        	 * set will save the indexes of images that could not be opened
        	 */
        	HashSet<Integer> notOpenImageSet = new HashSet<Integer>();
        	 
        	while (true) {
        		
        		/*
        		 * thread interrupted detect
        		 */
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                
                if (!running.get()) { break; }
                
                /*
                 * auto show manually pause and resume
                 */
                if (hangup.get()==true) {
					synchronized (hangup) {
						// There is no timeout; only resume() or an interrupt ends this wait. An
						// interrupt here is caught by the outer catch and ends the loop.
						hangup.wait();
					}
				}

                try {
					/*
					 * wait the slide show duration unless woken up by stop()
					 */
                	synchronized (running) {
						// Returns after ms, or early when stop() notifies. The running check below
						// then exits.
						running.wait(ms);
					}
                	
				} catch (InterruptedException e) {
					break ;
				}
				
				/*
				 * if wakeup, means triggered
				 */
				if (!running.get()) { break; }
				
				/*
				 * thread interrupted detect
				 */
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                
                /*
                 * start show UI
                 */
                if (stopWatchImageUI == null) {
                	if ("true".equals(StopWatch.appStopWatch)) {
            			stopWatchImageUI = new StopWatch("SingleImageUI_Auto") ;
            			stopWatchImageUI.begin() ;
            		}
                }
                
                /*
				 * thread interrupted detect
				 */
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                
                /*
                 * check animation is finish or not
                 */
                if (isAnimationFinish.compareAndSet(true, false)) {

					if (Thread.currentThread().isInterrupted()) {
	                    break;
	                }
					// init animation
					try {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									initAnimation();
								} catch (Exception e) {
									Log.w(tag, "run::initAnimation >> " + e.getMessage());
								}
							}
						});
					} catch (Exception e) {
						Log.w(tag, "run >> " + e.getMessage());
					}

					if (Thread.currentThread().isInterrupted()) {
	                    break;
	                }

					/*
                     * no photo could be opened
                     */
                	if (notOpenImageSet.size() >= photoAutoShowInterface.size()) {
                        stop() ;
						break ;
                	}

					if (Thread.currentThread().isInterrupted()) {
	                    break;
	                }
					
					/*
					 * choose the next index
					 */
					int nextIndexLimited = photoAutoShowInterface.size() ;
					// Shuffle applies only with more than two photos. With one or two, the index
					// advances in order.
					if (photoAutoShowInterface.getSlideshowShuffleMode()==true && nextIndexLimited>2) {
						int currentIndex = photoAutoShowInterface.getCurrentIndex() ;
						Log.d(tag, ">> current random index =" + currentIndex) ;
						/*
						 * from 0 to nextIndexLimited-1
						 */
						int nextIndex = (int)(Math.random()*nextIndexLimited);
						if (nextIndex==currentIndex) {
							nextIndex++ ;
							if (nextIndex>nextIndexLimited) {
								nextIndex = nextIndex/2 ;
							}
							if (nextIndex<0) {
								nextIndex = 0;
							}
						}
						photoAutoShowInterface.setCurrentIndex(nextIndex);
						
						Log.d(tag, ">> next random index =" + nextIndex) ;
						
					} else {
						photoAutoShowInterface.incrementAndLoopCurrentIndex();
					}
                	
					/*
                     * get next photo
                     */
                    Bitmap bitmap = getPhoto(photoAutoShowInterface.getCurrentIndex());
                    // The failed index is recorded and the round ends without sending a message.
                    // The continue also skips the single-photo check below.
                    if(bitmap==null) {
                    	if(!notOpenImageSet.contains(photoAutoShowInterface.getCurrentIndex())) {
                			notOpenImageSet.add(photoAutoShowInterface.getCurrentIndex());
                		}
                    	Log.i(tag, "nextPhoto() return null, nextPhoto again") ;
                    	continue; 
                    }
                    
					if (Thread.currentThread().isInterrupted()) {
	                    break;
	                }
					
					// showPhoto runs on the handler's thread, not on this worker thread.
					Message msg = new Message();
					msg.obj = bitmap;
					handler.sendMessage(msg);
                }
                
                
				// With only one photo there is nothing to slide to, so the loop ends after one
				// round.
				if (onlyOnePhotoNoSlide) {
					onlyOnePhotoNoSlide = false;
					break;
				}
            }
        } catch (Exception e) {
            
        	Log.e(tag, "PhotoAutoView.run", e);
        	
        } finally {
        	
            // running is cleared so a later start() can set it again, unless a later start()
            // has already replaced this thread.
            synchronized (this) {
                if (this.running != null && photoAutoShowThread == Thread.currentThread()) {
                    this.running.set(false);
                }
            }
        }
    }
	
	/**
	 * 0 starts the show; any other value stops it.
	 */
	public void setAutoShowStartStop(int start){
		if (start == 0){
			start();
		} else {
			stop();
		}
	}
}
