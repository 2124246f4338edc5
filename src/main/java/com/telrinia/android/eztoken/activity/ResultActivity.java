/*
 * Shows the outcome of a transaction passed in through intent extras: an allow or deny image and a
 * formatted message, followed by a pop-in of the image. onCreate reads the extras and calls
 * processStatus, which sets the image and text and registers a one-shot pre-draw listener on the
 * container. That listener starts popChildrenIn just before the first frame. The animation is
 * chained through listeners: a 300 ms stage towards zero scale, a 200 ms stage to 1.25 that also
 * starts any animatable drawable, and a 200 ms return to 1.0, as which starts the message is made
 * visible.
 */
package com.telrinia.android.eztoken.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.icicibank.icicidigitaltoken.R;

/**
 * Activity to show the result of the 
 * transaction
 */
public class ResultActivity extends SuperActivity {

	private AppCompatImageView resultImage;
	private TextView resultMsg;
	/**
	 * A value of 1 means allowed; every other value, including the 0 that a missing extra yields,
	 * is shown as denied.
	 */
	private int authStatus, returnCode;
	private String statusMsg =null;
	
	/**
	 * Extra keys a caller uses when starting this activity: an int status, an int return code and
	 * a string message.
	 */
	public final static String TX_STATUS = "authStatus";
	public final static String TX_RETCODE = "returnCode";
	public final static String TX_STATUS_MSG = "status_msg";
	
	private ViewGroup mContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flags and title are already in place while the
		// superclass's onCreate runs.
		hasActionBar = true;
		EditActionEnabled=false;
		menuButtonEnabled=false;
		currentWindowTitle = getString(R.string.app_name);
		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_result);
		
		resultImage = (AppCompatImageView) findViewById(R.id.result_img);
		// Kept hidden so nothing shows if no extras arrive; processStatus makes it visible after
		// choosing its drawable.
		resultImage.setVisibility(View.INVISIBLE); // make the view invisible
		
		resultMsg = (TextView) findViewById(R.id.result_msg);
		resultMsg.setTypeface(mCodaTypeface);
		
		Button b = (Button) findViewById(R.id.okBtn);
		b.setTypeface(mCodaTypeface);
		b.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// send to home screen
				Intent i = new Intent(ResultActivity.this, HomeActivity.class);
				i.putExtra("showSplash", false);
				startActivity(i);
				// Finished so back does not return here; the transition override follows finish so
				// it applies to this screen closing.
				ResultActivity.this.finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		
		Intent intent = getIntent();
		// get the data
		if(intent!=null){
			Bundle b1 = intent.getExtras();
			if(b1!=null){
				// Bundle.getInt returns 0 for a missing key, so an absent status falls through to
				// the deny branch in processStatus.
				authStatus = b1.getInt(TX_STATUS);
				returnCode = b1.getInt(TX_RETCODE);
				statusMsg = b1.getString(TX_STATUS_MSG);
				processStatus();
			}
		}
	}
	
	private void processStatus(){
		// Example: authStatus 1 picks the allow string and the right drawable, while 0 or 2 picks
		// the deny string and drawable.
		String status = getString(authStatus==1?R.string.tx_status_allow:R.string.tx_status_deny);
		// load appropiate image
		if(authStatus!=1) resultImage.setImageResource(R.drawable.deny);
		else resultImage.setImageResource(R.drawable.right);
		// The chosen status string fills the format placeholder of tx_status_msg.
		resultMsg.setText(String.format(getString(R.string.tx_status_msg),status));

		resultImage.setVisibility(View.VISIBLE);
		
		mContainer = (ViewGroup) findViewById(R.id.maincontainer);
        // The pop-in waits for the pre-draw pass so it begins on the first frame the container
        // draws.
        mContainer.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
	}
	
	/**
     * PreDrawListener used to start the pop-in animation of the result image
     * once, before the first draw.
     */
    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removed first so the pop-in is started only once, not on every later draw.
            mContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            popChildrenIn(resultImage);

            // Returning false keeps this frame from being drawn, and canceling
            // the currently queued draw and instead beginning a new one.
            return false;
        }
    };
    
    
    
	/**
     * Pop in the given view with an overshooting scale animation.
     * 
     * @param view
     */
    private void popChildrenIn(final View view) {
       // One interpolator is shared by all three stages.
       final TimeInterpolator overshooter = new OvershootInterpolator();
        
        // Scale starts at zero; each animator below gets only an end value, so it runs from
        // whatever scale the view has when it starts.
        view.setScaleX(0.0f);
        view.setScaleY(0.0f);

        final ObjectAnimator popInAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view, 
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f));
        
        // Stage one lasts 300 ms; with stages two and three at 200 ms each, the whole sequence
        // takes about 700 ms.
        popInAnimator.setDuration(300);
        popInAnimator.setInterpolator(overshooter);
        popInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // Disney-esque over-animation on
                final PropertyValuesHolder overScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.25f);
                final PropertyValuesHolder overScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.25f);
                // Stage two starts only when stage one ends, growing the image to 1.25 times its
                // size.
                final ObjectAnimator popInOverAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        view, overScaleX, overScaleY);
                
                popInOverAnimator.setDuration(200);
                popInOverAnimator.setInterpolator(overshooter);
                popInOverAnimator.addListener(new Animator.AnimatorListener() {
                    
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // start the blink part
                    	try{
                    		// Any failure here, such as a view that is not an AppCompatImageView,
                    		// is swallowed so the scaling chain still continues.
                    		AppCompatImageView image = (AppCompatImageView) view;
                    		Drawable d = image.getDrawable();
                    		if(d!=null){
                    			// Only Animatable drawables, such as animated vectors, are
                    			// started; a plain bitmap is left as is.
                    			if(d instanceof Animatable){
                    				((Animatable) d).start();
                    			}
                    		}
                    	}catch(Exception e){
                    	}
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Pop back down
                        final PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
                        final PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);
                        // Stage three shrinks from 1.25 back to the normal scale of 1.0.
                        final ObjectAnimator popInAnimator = ObjectAnimator.ofPropertyValuesHolder(
                                view, pvhX, pvhY);
                        
                        popInAnimator.setDuration(200);
                        popInAnimator.setInterpolator(overshooter);

                        // Play the full animation
                        final AnimatorSet popInSet = new AnimatorSet();
                        // A set with one child simply plays that animator; it is the last link in
                        // the chain.
                        popInSet.playSequentially(popInAnimator);
                        popInSet.start();
                        
                        // The message is shown as the final stage starts, not when it ends.
                        resultMsg.setVisibility(View.VISIBLE);
                    }
                });

                // Play the full animation
                final AnimatorSet popInSet = new AnimatorSet();
                popInSet.playSequentially(popInOverAnimator);
                popInSet.start();
            }
        });

        // Play the full animation
        final AnimatorSet popInSet = new AnimatorSet();
        // Starting stage one sets off the whole chain through the listeners above.
        popInSet.playSequentially(popInAnimator);
        popInSet.start();
    }

	

    
}
