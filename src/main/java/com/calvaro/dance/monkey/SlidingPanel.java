package com.calvaro.dance.monkey;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A sliding panel.
 */
public class SlidingPanel extends LinearLayout
{
	
	/** The duration. */
	private int duration = 300;
	
	/** The expanded. */
	private boolean expanded = false;
	
	/** The fade animation. */
	private Animation fadeAnimation = null;

    /**
     * Instantiates a new sliding panel.
     *
     * @param c the c
     * @param attrs the attrs
     */
    public SlidingPanel(Context c, AttributeSet attrs)
    {
        super(c, attrs);

		// Reads the styleable attributes once; only the duration is used.
		final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300 ms when the layout sets no duration, the same as the field default.
        this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

		// The TypedArray must be recycled after the last read; nothing may be read from it after
		// this line.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(c, R.anim.fade);
    }
    
    /**
     * Hides the panel once the animation ends.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
        public final void onAnimationEnd(Animation animation) {
		     // The panel is hidden only when the animation ends, so it stays visible while the
		     // fade plays.
		     setVisibility(View.GONE);
        }

     	public final void onAnimationRepeat(Animation animation) {}
		public final void onAnimationStart(Animation animation) {}
     };

     /**
      * The Class SavedState.
      */
     static class SavedState extends BaseSavedState 
     {
        
        /**
         * The panel visibility; it is written after the superclass state and must be read back in
         * the same order.
         */
        int visibility;
        
        /** The Constant CREATOR. */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
            
        	/* (non-Javadoc)
        	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
        	 */
        	public final SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public final SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };

        /**
         * Instantiates a new saved state.
         *
         * @param in the in
         */
        private SavedState(Parcel in)
        {
            super(in);
            // Must follow super(in) so the int is read after the base state, matching the write
            // order.
            this.visibility = in.readInt();
        }

        /**
    	 * {@inheritDoc}
    	 */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
             super.writeToParcel(out, flags);
             // The write order must match the read order in the Parcel constructor.
             out.writeInt(this.visibility);
        }
     }
}
