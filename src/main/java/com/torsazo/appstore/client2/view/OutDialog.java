/*
 * A dialog with OK and cancel image buttons. onCreate inflates the layout and wires each button to
 * a click listener. The OK listener calls the listener's back method and the cancel listener calls
 * its cancel method, and each then dismisses the dialog. A button that gains focus grows and is
 * brought to the front, and a button that loses focus shrinks back.
 */
package com.torsazo.appstore.client2.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.torsazo.appstore.client2.R;

public class OutDialog extends Dialog {

	private OnDetailDialogListener detailDialogListener;
	private Animation toLarge;
	private Animation toSmall;


	/**
	 * Both click handlers call detailDialogListener without a null check, so it must be set before
	 * any button is clicked.
	 */
	public OutDialog(Context context, int theme,
			OnDetailDialogListener detailDialogListener)
	{
		super(context, theme);
		this.detailDialogListener=detailDialogListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_out);
		ImageButton okClickBtn=(ImageButton)findViewById(R.id.out_dialog_button_ok);
		okClickBtn.setOnClickListener(oklickListener);
		ImageButton cancelClickBtn=(ImageButton)findViewById(R.id.out_dialog_button_cancel);
		cancelClickBtn.setOnClickListener(cancellickListener);
		okClickBtn.setOnFocusChangeListener(new MyFoucsListener());
		cancelClickBtn.setOnFocusChangeListener(new MyFoucsListener());
	}
	/**
	 * One instance is made for each button, but both write the shared toLarge and toSmall fields,
	 * so those fields hold only the most recently loaded animation.
	 */
	class MyFoucsListener implements View.OnFocusChangeListener{

		public MyFoucsListener()
		{
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
			{
				try {
				toLarge = AnimationUtils.loadAnimation(getContext(),
						R.anim.to_large);
				// Fill-after keeps the enlarged scale once the animation ends, so the button stays
				// large until focus moves away.
				toLarge.setFillAfter(true);
				
				v.startAnimation(toLarge);
				v.bringToFront();
				toLarge.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
	
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
				
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					
					}		
				});

				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				toSmall = AnimationUtils.loadAnimation(getContext(),
						R.anim.to_small);
				// This likewise holds the reduced scale after the shrink animation finishes.
				toSmall.setFillAfter(true);
				v.startAnimation(toSmall);
			}		
		}
		
	}
	private android.view.View.OnClickListener oklickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			detailDialogListener.back();
			dismiss();
		}
	};
	private android.view.View.OnClickListener cancellickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			detailDialogListener.cancel();
			dismiss();
		}
	};
	/**
	 * Each callback is followed by dismiss, so implementations do not need to close the dialog
	 * themselves.
	 */
	public interface OnDetailDialogListener{

		public void back();
		
		public void cancel();
		
	}
	
}
