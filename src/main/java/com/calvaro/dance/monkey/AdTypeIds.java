package com.calvaro.dance.monkey;

/**
 * The ad type ids
 */
public final class AdTypeIds {
	/**
	 * The only type id defined here; its value is zero.
	 */
	public static final int DEFAULT = 0;
}
