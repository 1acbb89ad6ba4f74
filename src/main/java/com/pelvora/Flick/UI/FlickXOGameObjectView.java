package com.pelvora.Flick.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.pelvora.Flick.API.FlickRemoteObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;

//Tic Tac Toe view
public class FlickXOGameObjectView extends FlickObjectView
{
	//Variables
	public int[] states = {0,0,0,0,0,0,0,0,0}; //State of each cell: 0 = empty, 1 = o, 2 = x
	/**
	 * Each side may place one mark per load of the data file. Once set, other taps are ignored
	 * until this cell is tapped again to undo it, or updateContents resets it.
	 */
	int lastSetItem = -1; //ID of last item set, if any
	
	//Variables - drawing
	static Paint linePaint = null;
	/**
	 * The paints are static and built once in doSetup, then shared by every game view.
	 */
	static Paint thickLinePaint = null;
	static Paint winLinePaint = null;
	
	//Constructors
	public FlickXOGameObjectView(Context context)
	{
		super(context);
	}
	public FlickXOGameObjectView(MainActivity activity,FlickRemoteObject object)
	{
		super(activity,object);
	}
	
	@Override
	void doSetup(Context context)
	{
		//Ratio default
		flickObject.setRatio(1.0f);
		flickObject.setWidth(256);
		
		//Background color
		setBackgroundColor(Color.DKGRAY);
		
		//Setup paints if we have none
		if (linePaint == null)
		{
			linePaint = new Paint();
			linePaint.setColor(0xFF33B5E5);
			linePaint.setStrokeWidth(1.0f);
		}
		if (thickLinePaint == null)
		{
			thickLinePaint = new Paint();
			thickLinePaint.setColor(0xFF33B5E5);
			thickLinePaint.setStrokeWidth(4.0f);
			thickLinePaint.setAntiAlias(true);
			thickLinePaint.setStyle(Paint.Style.STROKE);
		}
		if (winLinePaint == null)
		{
			winLinePaint = new Paint();
			winLinePaint.setColor(0xFFFF4444);
			winLinePaint.setStrokeWidth(8.0f);
			winLinePaint.setAntiAlias(true);
			winLinePaint.setStyle(Paint.Style.STROKE);
		}
		
		//Update contents
		updateContents();
	}
	
	//Updates contents
	@Override
	void updateContents()
	{
		//Reset
		states = new int[] {0,0,0,0,0,0,0,0,0};
		lastSetItem = -1;
		
		//If object isn't ready, return
		if (flickObject.getState() != FlickRemoteObject.OBJSTATE_READY) return;
		
		try
		{
			//Read states
			FileInputStream fis = new FileInputStream(flickObject.getDataFile());
			// The file holds 9 bytes, one per cell, in row-major order. read() gives -1 past the
			// end, so a short file leaves -1 in the remaining cells.
			for (int i=0;i<states.length;i++) states[i] = fis.read();
			fis.close();
			
			invalidate();
		}
		catch (Exception e)
		{
			// The board is redrawn with the cells read so far, and the error is reported.
			e.printStackTrace();
			invalidate();
		}
	}
	
	//Draws contents
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		//Return if we don't have any paint
		if (linePaint == null) return;
		
		//Validate state values
		for (int i=0;i<states.length;i++)
		{
			// Out-of-range values, including that -1, become empty here, so they are neither drawn
			// nor counted toward a winning line.
			if (states[i] < 0 || states[i] > 2) states[i] = 0;
		}
		
		//Get dimension
		int dim = canvas.getWidth()/3;
		
		//Get width and height
		int width = canvas.getWidth();
		// Rows use the same dim as columns, which relies on the 1.0 ratio set in doSetup. Width
		// 256 gives dim 85, with dividers at 85 and 170.
		int height = canvas.getHeight();
		
		
		//Draw grid dividers
		canvas.drawLine(dim*1,10,dim*1,height-10,linePaint);
		canvas.drawLine(dim*2,10,dim*2,height-10,linePaint);
		canvas.drawLine(10,dim*1,width-10,dim*1,linePaint);
		canvas.drawLine(10,dim*2,width-10,dim*2,linePaint);
		
		
		//Draw cells
		for (int y=0;y<3;y++)
		{
			for (int x=0;x<3;x++)
			{
				//We only draw o or x!
				if (states[x+y*3] == 0) continue;
				
				//Depends on value
				if (states[x+y*3] == 1) //O
				{
					// The circle is inset 20px from its cell. With dim 85 the radius is 85/2-20 =
					// 22.
					canvas.drawCircle(x*dim+dim/2, y*dim+dim/2, dim/2-20, thickLinePaint);
				}
				else if (states[x+y*3] == 2) //X
				{
					canvas.drawLine(x*dim+20, y*dim+20, x*dim+dim-20, y*dim+dim-20, thickLinePaint);
					canvas.drawLine(x*dim+dim-20, y*dim+20, x*dim+20, y*dim+dim-20, thickLinePaint);
				}
			}
		}
		
		
		//Find winner
		if (states[0] == states[1] && states[0] == states[2] && states[1] == states[2] && states[0] != 0) //[0,1,2]
			canvas.drawLine(dim/2, dim/2, dim*2+dim/2, dim/2, winLinePaint);
		else if (states[3] == states[4] && states[3] == states[5] && states[4] == states[5] && states[3] != 0) //[3,4,5]
			canvas.drawLine(dim/2, dim*1+dim/2, dim*2+dim/2, dim*1+dim/2, winLinePaint);
		else if (states[6] == states[7] && states[6] == states[8] && states[7] == states[8] && states[6] != 0) //[6,7,8]
			canvas.drawLine(dim/2, dim*2+dim/2, dim*2+dim/2, dim*2+dim/2, winLinePaint);
		else if (states[0] == states[3] && states[0] == states[6] && states[3] == states[6] && states[0] != 0) //[0,3,6]
			canvas.drawLine(dim*0+dim/2, dim*0+dim/2, dim*0+dim/2, dim*2+dim/2, winLinePaint);
		else if (states[1] == states[4] && states[1] == states[7] && states[4] == states[7] && states[1] != 0) //[1,4,7]
			canvas.drawLine(dim*1+dim/2, dim*0+dim/2, dim*1+dim/2, dim*2+dim/2, winLinePaint);
		else if (states[2] == states[5] && states[2] == states[8] && states[5] == states[8] && states[2] != 0) //[2,5,8]
			canvas.drawLine(dim*2+dim/2, dim*0+dim/2, dim*2+dim/2, dim*2+dim/2, winLinePaint);
		else if (states[0] == states[4] && states[0] == states[8] && states[4] == states[8] && states[0] != 0) //[0,4,8]
			canvas.drawLine(dim*0+dim/2, dim*0+dim/2, dim*2+dim/2, dim*2+dim/2, winLinePaint);
		else if (states[2] == states[4] && states[2] == states[6] && states[4] == states[6] && states[2] != 0) //[2,4,6]
			canvas.drawLine(dim*2+dim/2, dim*0+dim/2, dim*0+dim/2, dim*2+dim/2, winLinePaint);
	}
	
	//Handle a tap
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		//Get dimension
		int dim = getWidth()/3;
		
		//Get x and y, kept inside the grid when the width isn't a multiple of 3
		int x = Math.min((int)(e.getX()/dim), 2);
		// Without clamping, a tap at x 255 on a 256-wide view would give 255/85 = 3, outside the
		// grid.
		int y = Math.min((int)(e.getY()/dim), 2);
		int id = x+y*3;
		
		//If this is the last item set, reset it to empty, unless it isn't empty
		if (id == lastSetItem && states[id] != 0)
		{
			// Only the cell this device set last can be cleared, and only while it is not empty.
			states[id] = 0;
			lastSetItem = -1;
		}
		//If we haven't set an item, then set this one
		else if (lastSetItem == -1)
		{
			//Beware of overwrites
			if (states[id] == 0)
			{
				// The device that created the object plays O (1), and the other plays X (2).
				states[id] = flickObject.isCreatedByUs() ? 1 : 2;
				lastSetItem = id;
			}
		}
		
		//Save state in file
		try
		{
			// Rewritten on every tap, even when nothing changed, in the same 9-byte format that
			// updateContents reads.
			FileOutputStream fos = new FileOutputStream(flickObject.getDataFile());
			for (int i=0;i<states.length;i++) fos.write(states[i]);
			fos.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		//Update view
		invalidate();
		
		return false;
	}
	
	//Handle long press
	@Override
	public void onLongPress(MotionEvent e)
	{
		// A long press opens the context menu instead of placing a mark.
		showContextMenu();
	}
}
