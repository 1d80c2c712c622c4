package com.evrerio.activity.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrerio.R;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 在SurfaceView上绘制WaveForm
 */
public class DrawRunnable implements Runnable{
	private final String TAG = this.getClass().getName();
	//surface holder.
	private SurfaceHolder mSurfaceHolder = null;
	//surface view.
	private SurfaceView mSurfaceView = null;
	//sample queue.
	private LinkedBlockingQueue<Integer> mQueue = null;
	//waveform canvas padding.
	private int WAVEFORM_PADDING = 50;
	//properties for drawing.
	private int STROKE_WIDTH = 2;
	private Paint mPaint = new Paint();
	//使用Global Wave Params.
	private WaveFormParams mWaveParams = null;
	//Context.
	private Context mContext = null;
	
	public DrawRunnable(Context context, LinkedBlockingQueue<Integer> queue, 
			SurfaceView surfaceView, SurfaceHolder holder, WaveFormParams waveParams){
		// set the properties.
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setStyle(Style.STROKE);
        
        mQueue = queue;
        mSurfaceHolder = holder;
        mSurfaceView = surfaceView;
        mWaveParams = waveParams;
        mContext = context;
	}
	
	@Override
	public void run() {
			//上次点及前次点的位置信息.
			Point lastPos = new Point(WAVEFORM_PADDING,0);
			Point thisPos = new Point(WAVEFORM_PADDING,0);
			Point prePos = new Point(WAVEFORM_PADDING,0);
			//每次读取queue中的数据个数.
			int tmpBufCnt = 0;
			//当前tmpBufCnt个点的缓冲区.
			int[] sampleBuf = new int[5];
			int i = 0;
			Path path = new Path();
			
			while(true){
				//从queue中取出数据buffer，buffer长度 = mWaveParams.getBufferCounter().
				tmpBufCnt = mWaveParams.getBufferCounter();
				// sampleBuf holds five samples, so the buffer counter must stay between 0 and 5.
				for(i = 0; i < tmpBufCnt; i++){
					try {
						// take() blocks until a sample arrives. An interrupt ends the thread.
						sampleBuf[i] = mQueue.take();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
	        	    //sub value range.
	        	    if(sampleBuf[i] > 0 && sampleBuf[i] < mWaveParams.getValueMin()){
	        	    	// The minimum only follows positive samples and the maximum only samples
	        	    	// below 100. Because of the else, one sample moves at most one bound.
	        	    	mWaveParams.setValueMin(sampleBuf[i]);
	        	    }else if(sampleBuf[i] < 100 && sampleBuf[i] > mWaveParams.getValueMax()){
	        	    	mWaveParams.setValueMax(sampleBuf[i]);
	        	    }
				}
				
				//synchronized on this runnable.
				synchronized(this){
					//lock the canvas,part of surface view is locked.
					Rect rt = new Rect(lastPos.x, WAVEFORM_PADDING, 
							lastPos.x+tmpBufCnt*mWaveParams.getxStep(),
							mSurfaceView.getHeight() - WAVEFORM_PADDING);
					// A batch that wraps goes on at the left edge, so its strip starts there.
					if(rt.right > mSurfaceView.getWidth() - WAVEFORM_PADDING){
						rt.left = WAVEFORM_PADDING;
					}
					// Only the strip that this batch covers is locked and repainted, so the
					// earlier waveform stays visible.
					Canvas canvas = mSurfaceHolder.lockCanvas(rt);
	    			if(canvas != null){
	    				
	    				//clear background.
	    				canvas.drawColor(mContext.getResources().getColor(R.color.wave_background_color));
	    				
	    				// The path holds just this batch's segments. prePos and lastPos carry over
	    				// between batches so the curve stays joined.
	    				path.reset();
	    				
	    	     	    //draw the Waveform line.
	    	            for(i = 0; i < tmpBufCnt; i++){
	    	            	//calculate the x-position by one step.
	    	            	thisPos.x = lastPos.x + (int)(1.0f * mWaveParams.getxStep());
	    	            	//waveform is too long,then clear canvas and show rest data.
	    	            	if(thisPos.x > mSurfaceView.getWidth() - WAVEFORM_PADDING){
	    	            		// Past the right padding the sweep restarts at the left edge, and
	    	            		// base and range are recomputed for the new pass.
	    	            		thisPos.x = lastPos.x = WAVEFORM_PADDING;
	    	            		prePos.x = WAVEFORM_PADDING; 
	    	            		//calculate the valueBase.
	    	    				mWaveParams.calcValueBase();
	    	    				mWaveParams.setValueRange();
	    	            	}
	    	            	//get the y-position.
	    	            	thisPos.y = mSurfaceView.getHeight()/2 - 
	    	            			(int)((sampleBuf[i] - mWaveParams.getValueBase()) * 2.5f);
	    	            	//clamp the y-position within the padding.
	    	            	if(thisPos.y < WAVEFORM_PADDING){
	    	            		// With height 600, base 50 and sample 70, y = 300 - 20*2.5 = 250.
	    	            		// It is then clamped to 50..550.
	    	            		thisPos.y = WAVEFORM_PADDING;
	    	            	}else if(thisPos.y > mSurfaceView.getHeight() - WAVEFORM_PADDING){
	    	            		thisPos.y = mSurfaceView.getHeight() - WAVEFORM_PADDING;
	    	            	}
	    	            	
	    	            	//这样可以使第一个点的y值不为0
	    	            	if(prePos.y == 0 && lastPos.y == 0){
	    	            		// A y of 0 only occurs before the first point, because clamped
	    	            		// values are at least the padding. Seeding both points avoids a
	    	            		// stroke from the top edge.
	    	            		lastPos.y = prePos.y = thisPos.y;
	    	            	}
	    	            	
	    	            	//modify wave forms,do Bezier calculation.
	    	     	  	  	path.moveTo(prePos.x, prePos.y);
	    	     	  	  	// For x values 50, 55 and 60, both control points fall at x 57.
	    	     	  	  	path.cubicTo(lastPos.x + (lastPos.x - prePos.x)/2, 
	    	     	  	  			lastPos.y + (lastPos.y - prePos.y)/2, 
	    	     	  	  			lastPos.x + (thisPos.x - lastPos.x)/2,
	    	     	  	  			lastPos.y + (thisPos.y - lastPos.y)/2,
	    	     	  	  			thisPos.x,
	    	     	  	  			thisPos.y);
	    	     	  	  	
	    	     	  	    // The shift must follow cubicTo, because the curve needs the old
	    	     	  	    // points.
	    	     	  	    prePos.x = lastPos.x;
							prePos.y = lastPos.y;
	    	     	  	    lastPos.x = thisPos.x;
	    	     	  	    lastPos.y = thisPos.y;
	    	     	  	    
	    	            }
	    	            
	    	            //paint color change.
	    	            mPaint.setColor(Color.WHITE);
	    	            //draw the waveform path.
	    	            canvas.drawPath(path, mPaint);
	    	            
	    	            //calcFlag = 0x08则画出标记线.
		        	    int calcFlag = mWaveParams.getCalcFlag();
		        	    Log.i(TAG,String.format("calcFlag = 0x%02x, x = %d, y = %d",
		        	    		calcFlag,thisPos.x,mSurfaceView.getHeight()/2));
		        	    // The marker is a 200-pixel vertical line through the newest point's x.
		        	    if(calcFlag == 0x08){
		        	    	//paint color change.
		    	            mPaint.setColor(Color.GREEN);
		        	    	canvas.drawLine(thisPos.x, mSurfaceView.getHeight()/2 - 100,
		        	    			thisPos.x, mSurfaceView.getHeight() / 2 + 100,
		        	    			mPaint);
		        	    }
		        	    //reset calcFlag.
		        	    mWaveParams.setCalcFlag(0x00);
		    			canvas.save();
		    			//unlockCanvasAndPost screen.
						mSurfaceHolder.unlockCanvasAndPost(canvas);
	    			}
				}
			}
	}
}
