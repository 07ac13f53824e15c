/*
 * Shows one selected character's message next to a GLES 2.0 surface drawn by GLRendererCage, and
 * turns touch input into view state. That state is kept in public static fields that any class can
 * read. One-finger drags build up a rotation matrix, flings add to a rotation velocity, and taps
 * toggle rotation. Multi-finger input drives a pinch scale and a pan offset. onPause cancels any
 * toast and resets the scale and pan, but it leaves the rotation as it is.
 */
package com.example.user.kendaigo;

import android.app.Activity;
import android.content.Intent;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import java.io.File;

public class GL20ModelEx1 extends Activity {
	
	public static float mAccumulatedRotation[] = new float[16];
	public static float pinchScale = 1.0f;
	public static float flingAccumX = 0.0f;
	public static float flingAccumY = 0.0f;
	public static float rotationV_X;
	public static float rotationV_Y;
	public static int item_pos;
	public static String profShown;
	public static File filedir;

	static public ToastHelper tst = null;
	
	public static MultiContextGLSurfaceView glView;
	private TextView textView;
	private ScaleGestureDetector scaleGesture = null;
	private GestureDetector gesture = null;
	private GestureDetector gestureDF = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gl20_model_ex1);

		Intent intent = getIntent();
		item_pos = intent.getIntExtra("itemPos",0);
		// Positions past profsDestroyed index into hiddenCharDestroyed; for example, with 3
		// destroyed profs, position 4 maps to hiddenCharDestroyed.get(1).
		if(MapsActivity.profsDestroyed.size()>item_pos) {
			profShown = MapsActivity.profsDestroyed.get(item_pos);
		}else{
			profShown = CageActivity.hiddenCharDestroyed.get(item_pos-MapsActivity.profsDestroyed.size());
		}

		filedir = this.getFilesDir();

		// Create our GLSurfaceView
		glView = (MultiContextGLSurfaceView) findViewById(R.id.mcglview);
		// The client version must be set before setRenderer, because GLSurfaceView does not allow
		// it to change once a renderer is attached.
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(new GLRendererCage(this));
		textView = (TextView) findViewById(R.id.textViewModel);

		textView.setText(MapsActivity.profsList.get(profShown).getMessage());

		scaleGesture = new ScaleGestureDetector(this,scaleGestureListener);
		gesture = new GestureDetector(this, gestureListener);
		gestureDF = new GestureDetector(this, gestureListenerDF);
		
		// The rotation starts from identity on each create, because the static matrix would
		// otherwise keep the last activity's orientation.
		Matrix.setIdentityM(mAccumulatedRotation, 0);
	}
	
	@Override 
	public void onResume() {
		// Ideally a game should implement onResume() and onPause()
		// to take appropriate action when the activity looses focus
		super.onResume();
		glView.onResume();
	}

	@Override 
	public void onPause() {
		// Ideally a game should implement onResume() and onPause()
		// to take appropriate action when the activity looses focus
		super.onPause();
		glView.onPause();

		if(tst != null){
			tst.cancel();
		}

		tst = null;

		pinchScale = 1.0f;
		flingAccumX = 0.0f;
		flingAccumY = 0.0f;
	}

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener
			= new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Long press is turned off while pinching so that a held pinch is not also read as a
			// one-finger long press.
			gesture.setIsLongpressEnabled(false);
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			gesture.setIsLongpressEnabled(true);
			super.onScaleEnd(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// The scale multiplies up across pinches; two pinches of 1.5x and 2x give 3.0.
			pinchScale *= detector.getScaleFactor();
			return true;
		}
	};

	private GestureDetector.OnGestureListener gestureListenerDF
			= new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Two-finger drags pan by 1 unit per 400 px; a 200 px drag to the right gives
			// distanceX = -200, so flingAccumX rises by 0.5.
			flingAccumX -= distanceX / 400.0f;
			flingAccumY += distanceY / 400.0f;
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	};

	private GestureDetector.OnGestureListener gestureListener
			= new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Any new touch clears the fling velocity, so touching the model stops a spin.
			rotationV_X = 0.0f;
			rotationV_Y = 0.0f;
			return true;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			GLRendererCage.toggleRotation();
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			float rotationMatrix[] = new float[4*4];

			Matrix.setIdentityM(rotationMatrix, 0);

			// The rotation is one degree per 10 px; dragging 50 px right gives distanceX = -50,
			// which is +5 degrees about Y.
			Matrix.rotateM(rotationMatrix, 0, -distanceY / 10, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(rotationMatrix, 0, -distanceX / 10, 0.0f, 1.0f, 0.0f);

			float accumulateResult[] = new float[16];
			// The new drag rotation is pre-multiplied, so it is applied on top of the existing
			// orientation.
			Matrix.multiplyMM(accumulateResult, 0, rotationMatrix, 0, mAccumulatedRotation, 0);
			// The result goes through a temporary array because multiplyMM gives undefined results
			// when the output overlaps an input.
			System.arraycopy( accumulateResult, 0, mAccumulatedRotation, 0, 16 );

			return true;
		}
		@Override
		public void onLongPress(MotionEvent e) {

		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Fling speed in px/s becomes an angular velocity at 1/400 scale; a 2000 px/s fling to
			// the right lowers rotationV_X by 5.
			rotationV_X -= velocityX / 400.0f;
			rotationV_Y -= velocityY / 400.0f;

			return false;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// One pointer goes to the rotate, tap and fling detector. Two or more pointers go to the
		// pinch detector and the pan detector, so the two sets of gestures never mix.
		if ( event.getPointerCount() == 1 ) {
			gesture.onTouchEvent(event);
		} else {
			scaleGesture.onTouchEvent(event);
			gestureDF.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
