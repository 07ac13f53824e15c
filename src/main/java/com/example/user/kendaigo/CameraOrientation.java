/*
 * Holds a device orientation as three angles in radians.
 */
package com.example.user.kendaigo;

public class CameraOrientation {
	 public float Azimuth = 0;		//y:極座標の方位角方向
	    public float Pitch = 0;		//x:極座標の高度角方向
	    public float Roll = 0;	//z:傾き
	    
	    @Override
	    public String toString(){
	    	// Degrees floored to one decimal: 0.5 rad (28.647°) prints 28.6.
	    	return "Azimuth="+Math.floor(Math.toDegrees(Azimuth)*10)/10+",Pitch="+Math.floor(Math.toDegrees(Pitch)*10)/10+",Roll="+Math.floor(Math.toDegrees(Roll)*10)/10;
	    } 
}
