/*
 * Constants for the file explorer: integer gesture modes for multi-touch handling, and float
 * limits for scale and distance.
 */
package com.zenvetia.fileexplorer;

// file explorer define
public class FEDefine {
    /** Define for multi-touch */
	public static final class MULTI_TOUCH {
		/**
		 * The four modes are distinct ints from 0 to 3, compared by value.
		 */
		public static final int NONE = 0;
		public static final int DRAG = 1;
		public static final int ZOOM = 2;
		public static final int BUTTON = 3;
	}
	
	final public static float IMAGE_SCALERATE = 2.0f;
	final public static float MIN_SCALE       = 1.0f;
	
	final public static float SENSOR_DISTANCE = 10f;
	final public static float MIN_DISTANCE    = 10f;
	
	final public static float MAX_SCALE       = 4.0f;
	final public static float STANDARD_SCALE  = 1.0f;
	
	final public static float MAX_HALF_SCALE  = 2.0f;
}
