package com.evrerio.activity.waveform;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues waveform samples and draws them on a SurfaceView with one DrawRunnable, started on its
 * own thread once the surface is first created.
 */
public class WaveForm implements SurfaceHolder.Callback {
	private Context mContext;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private WaveFormParams mWaveParams;
	private LinkedBlockingQueue<Integer> mQueue = new LinkedBlockingQueue<Integer>();
	private Thread mDrawThread = null;

	public WaveForm(Context context, SurfaceView surfaceView, WaveFormParams waveParams) {
		mContext = context;
		mSurfaceView = surfaceView;
		mWaveParams = waveParams;
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public void add(int value) {
		mQueue.offer(value);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Nothing interrupts the runnable, so it never ends: a recreated surface keeps the running one.
		if (mDrawThread == null) {
			mDrawThread = new Thread(new DrawRunnable(mContext, mQueue, mSurfaceView, mSurfaceHolder, mWaveParams));
			mDrawThread.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
