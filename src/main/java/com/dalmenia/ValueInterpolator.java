package com.dalmenia;

public class ValueInterpolator {

	
	private float mRangeMapFromMin;
	private float mRangeMapToMin;
	private float mScaleFactor;
 
	/** Contructs an object to interpolate float values between two real world domains.
	 * 
	 * @param rangeFrom source range as {min, max}
	 * @param rangeTo target range as {min, max}
	 */
	public ValueInterpolator(float[] rangeFrom, float[] rangeTo) {
		 
		this(rangeFrom[0],rangeFrom[1],rangeTo[0],rangeTo[1]);
	}
	
	/** Contructs an object to interpolate float values between two real world domains.
	 * 
	 * @param rangeFromMin
	 * @param rangeFromMax
	 * @param rangeToMin
	 * @param rangeToMax
	 */
	public ValueInterpolator(float rangeFromMin,float rangeFromMax,float rangeToMin,float rangeToMax) {
		
		mRangeMapFromMin = rangeFromMin;
		mRangeMapToMin = rangeToMin;
		
		// Equal source min and max divide by zero, giving infinite or NaN results rather than an
		// exception.
		mScaleFactor = (rangeToMax-rangeToMin) / (rangeFromMax-rangeFromMin);
	}
 
	/** Computes the new real word value based on the provided parameter based on this interpolators mapping of two numeric domains.
	 * 
	 * @param n value in the source domain
	 * @return the mapped value in the target domain
	 */
	public float map(float n) {
		// Not clamped: inputs outside the source range extrapolate. E.g. {0,1} to {10,20} maps 0.5
		// to 15 and 2 to 30.
		return mRangeMapToMin+(float) ((n - mRangeMapFromMin)*mScaleFactor);
	}
	
}
