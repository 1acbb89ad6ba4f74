/*
 * Shows one peer as a row with its name, a status line, a device icon and a thin divider, and
 * makes the row the activity's current peer when touched. The constructor registers the view as a
 * listener on the peer, so flickPeerStateChanged rewrites the status text as the peer switches
 * between ready and sending. setCurrent draws the current row at full opacity and any other at
 * 40%.
 */
package com.pelvora.Flick.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Flick.API.FlickRemotePeer;
import com.pelvora.Flick.API.FlickRemotePeerListener;
import com.pelvora.Flick.R;

public class FlickPeerView extends RelativeLayout implements FlickRemotePeerListener
{
	//Variables
	FlickRemotePeer flickPeer = null;
	/**
	 * Set only by the MainActivity constructor; the Context-only constructor leaves this,
	 * flickPeer and stateLbl null.
	 */
	MainActivity activity = null;
	boolean current = false;
	TextView stateLbl = null;
	
	//Blank constructor
	public FlickPeerView(Context context)
	{
		super(context);
	}
	
	//Constructors
	public FlickPeerView(MainActivity activity,FlickRemotePeer peer)
	{
		super(activity);
		
		this.activity = activity;
		
		//Bookmark device and self as listener
		flickPeer = peer;
		// Registering here is what routes the peer's state changes to flickPeerStateChanged on
		// this view.
		flickPeer.addListener(this);
		
		//Add name label
		TextView nameLbl = new TextView(activity);
		nameLbl.setText(peer.getName());
		nameLbl.setTextSize(17);
		nameLbl.setTextColor(Color.argb(0xFF, 0x73, 0xEC, 0xFB));
		nameLbl.setPadding(10, 6, 10, 10);
		addView(nameLbl,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		//Add state label
		stateLbl = new TextView(activity);
		// Starts as Connected until the first state change arrives.
		stateLbl.setText("Connected");
		stateLbl.setTextSize(13);
		stateLbl.setTextColor(Color.argb(0xFF, 0x73, 0xEC, 0xFB));
		stateLbl.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp.addRule(ALIGN_PARENT_BOTTOM);
		addView(stateLbl,llp);
		
		//Add device icon
		ImageView devIcon = new ImageView(activity);
		devIcon.setPadding(2, 2, 2, 2);
		devIcon.setImageResource(R.drawable.device_laptop_active);
		RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp2.addRule(ALIGN_PARENT_RIGHT);
		llp2.addRule(CENTER_VERTICAL);
		addView(devIcon,llp2);
		
		//Add divider
		View divider = new View(activity);
		divider.setBackgroundColor(Color.argb(119, 255, 255, 255));
		RelativeLayout.LayoutParams llp3 = new RelativeLayout.LayoutParams(1,50);
		llp3.addRule(ALIGN_PARENT_RIGHT);
		llp3.addRule(CENTER_VERTICAL);
		addView(divider,llp3);
	}
	
	
	//Handle state change
	@Override
	public void flickPeerStateChanged(FlickRemotePeer peer)
	{
		// Only READY and SENDING change the text; any other state leaves the last text shown, e.g.
		// Sending 40% stays until READY arrives.
		if (peer.getState() == FlickRemotePeer.PEERSTATE_READY)
			stateLbl.setText("Connected");
		else if (peer.getState() == FlickRemotePeer.PEERSTATE_SENDING)
			stateLbl.setText("Sending "+peer.getPercent()+"%");
	}
	
	//Handle touch
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch event, including moves and the release, marks this row as current before
		// default handling.
		activity.setCurrentPeer(this);
		return super.onTouchEvent(event);
	}
	
	
	//Set current
	public void setCurrent(boolean newCurrent)
	{
		//Set current
		current = newCurrent;
		
		//Update UI
		if (current)
			setAlpha(1.0f);
		else
			setAlpha(0.4f);
	}
	
	//Get current
	public boolean getCurrent()
	{
		return current;
	}
}
