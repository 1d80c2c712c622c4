package com.evrerio.activity.waveform;

/**
 * Drawing parameters of a waveform, shared by its DrawRunnable and the UI thread (calcFlag).
 */
public class WaveFormParams {
	// x distance between two samples, in pixels.
	private int xStep;
	// samples drawn per batch.
	private int bufferCounter;
	// {lowest, highest} value a sample may take.
	private int[] valueRange;
	// lowest and highest sample of the current sweep.
	private int valueMin;
	private int valueMax;
	// the value drawn at mid height.
	private int valueBase;
	private volatile int calcFlag;

	public WaveFormParams(int xStep, int bufferCounter, int[] valueRange) {
		this.xStep = xStep;
		this.bufferCounter = bufferCounter;
		this.valueRange = valueRange;
		setValueRange();
		calcValueBase();
	}

	/**
	 * The base is the middle of the current min and max.
	 */
	public void calcValueBase() {
		valueBase = (valueMin + valueMax) / 2;
	}

	/**
	 * Puts the min at the top of the range and the max at its bottom, so the next sweep's samples
	 * move them.
	 */
	public void setValueRange() {
		valueMin = valueRange[1];
		valueMax = valueRange[0];
	}

	public int getxStep() {
		return xStep;
	}

	public int getBufferCounter() {
		return bufferCounter;
	}

	public int getValueMin() {
		return valueMin;
	}

	public void setValueMin(int valueMin) {
		this.valueMin = valueMin;
	}

	public int getValueMax() {
		return valueMax;
	}

	public void setValueMax(int valueMax) {
		this.valueMax = valueMax;
	}

	public int getValueBase() {
		return valueBase;
	}

	public int getCalcFlag() {
		return calcFlag;
	}

	public void setCalcFlag(int calcFlag) {
		this.calcFlag = calcFlag;
	}
}
