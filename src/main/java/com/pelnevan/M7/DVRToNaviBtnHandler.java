/*
 * Makes a button bring the navigation screen to the front through the stored host object, and lets
 * callers show or hide it. The constructor attaches itself as the click listener, and show(false)
 * uses GONE, so the hidden button also takes no room in the layout.
 */
package com.pelnevan.M7;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.pelnevan.M7.M8General.Papago;

public class DVRToNaviBtnHandler implements View.OnClickListener {
    public Button   mButton;

    Papago          mPapago;
    Context         mContext;
    
    public DVRToNaviBtnHandler(Button btn, Papago papago, Context ctx) {
    	mButton = btn;
    	mPapago = papago;
    	mContext = ctx;
    	
    	mButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View view) {
		
        Log.d("DebugTest","to navi clicked!");
        
        mPapago.bringPaPaGOOnTop();
	}

	public void show(boolean bShow) {
		if (bShow) {
			mButton.setVisibility(View.VISIBLE);
		} else {
			mButton.setVisibility(View.GONE);
		}
	}
	
}
