/*
 * Shows one remote object as a draggable, pinch-resizable card inside an AbsoluteLayout and turns
 * drag gestures into sends. The constructor registers the view as the object's listener, and init
 * must follow it to build the child views and the gesture detectors. onTouchEvent moves the card
 * through its layout params. On release a throw is projected forward: a card heading above the top
 * edge flies off and calls send, and the others are kept inside the parent by checkPosition. xAnim
 * and yAnim hold all position animations, so each new one cancels the one before it. The y
 * animations that have this view as a listener run checkPosition or remove the view when they end.
 */
package com.pelvora.Flick.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.API.FlickRemoteObjectListener;
import com.pelvora.Flick.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FlickObjectView extends RelativeLayout implements GestureDetector.OnGestureListener, Animator.AnimatorListener, FlickRemoteObjectListener, ScaleGestureDetector.OnScaleGestureListener {
    //The Flick Remote Object we are representing
    FlickRemoteObject flickObject = null;

    //The gesture detector instances attached to us
    GestureDetector gestures = null;
    /**
     * Both detectors are created in init, so onTouchEvent must not receive events before init has
     * run.
     */
    ScaleGestureDetector scaleGestures = null;

    //Whether we should delete ourselves after the current animation ends
    boolean shouldDelete = false;

    //The activity we're part of
    MainActivity activity = null;

    //The progress bar used to indicate that we're receiving or sending
    ProgressBar progressBar = null;

    //The animators we use to return to bounds
    ObjectAnimator xAnim = null;
    /**
     * Each new animation on an axis first cancels the one stored here, so one axis never has two
     * animations fighting over it.
     */
    ObjectAnimator yAnim = null;

    //The size considerations to use
    float density = 1;

    //The autodestruct timer label, shown once an autodestruct time is set
    TextView autodestructTimer = null;

    //Motion tracking variables
    float startX = 0, startY = 0;
    /**
     * startX/startY hold the last raw touch position, and velX/velY hold the delta of the most
     * recent move only, in raw pixels, not a time-based velocity.
     */
    float velX = 0, velY = 0;

    //Used to indicate if we're currently animating
    boolean animating = false;

    //Used to indicate that we're currently in the process of sending ourselves to a peer
    boolean sending = false;

    //Stubs for setup
    public FlickObjectView(Context context) {
        super(context);
    }

    /**
     * Registers as a listener at construction, but the child views only exist after init.
     */
    public FlickObjectView(MainActivity ctx, FlickRemoteObject obj) {
        super(ctx);
        this.activity = ctx;
        this.flickObject = obj;
        this.flickObject.addListener(this);
    }

    //Part 2 of init; let the child classes allocate some stuff
    public void init() {
        //Load density
        density = getResources().getDisplayMetrics().density;

        //Do setup
        doSetup(activity);

        //Create and initialize the progress bar
        this.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setPadding((int)(50 * density), (int)(40 * density), (int)(50 * density), (int)(40 * density));
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(progressBar, lps);
        // Runs only after progressBar exists, because flickObjectStateChanged writes to it; this
        // makes the bar match the object's current state right away.
        flickObjectStateChanged(flickObject);

        //Create the autodestruct timer
        autodestructTimer = new TextView(activity);
        autodestructTimer.setBackgroundResource(R.drawable.autodestruct_background);
        autodestructTimer.setTextColor(Color.WHITE);
        // A placeholder until flickObjectAutodestructChanged writes the real count and makes the
        // label visible.
        autodestructTimer.setText("1");
        autodestructTimer.setPadding((int)(30 * density), (int)(10 * density), (int)(30 * density), (int)(10 * density));
        autodestructTimer.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lps2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(autodestructTimer, lps2);

        //Attach gesture detector
        gestures = new GestureDetector(activity, this);
        scaleGestures = new ScaleGestureDetector(activity, this);
    }

    public void flickObjectStateChanged(FlickRemoteObject ref) {
        // The bar is hidden only in the READY state and shows the transfer progress in all other
        // states, with the object's size as its maximum.
        progressBar.setVisibility(this.flickObject.getState() == FlickRemoteObject.OBJSTATE_READY ? INVISIBLE : VISIBLE);
        progressBar.setProgress(this.flickObject.getProgress());
        progressBar.setMax(ref.getSize());

        // updateContents is empty here, so subclasses get one call each time the object reports
        // READY.
        if(this.flickObject.getState() == FlickRemoteObject.OBJSTATE_READY) updateContents();
    }

    //Set up the view; adds all relevant views and did the icons
    void doSetup(Context ctx) {
        //Load some considerations
        flickObject.setRatio(1.0f);
        // Sets a square card 256 units wide; present and updateFrame multiply this width by the
        // display density to get pixels.
        flickObject.setWidth(128 * 2);

        //Create the icon view
        final ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(icon, lps);

        //Create the name view
        TextView nameView = new TextView(ctx);
        nameView.setText(flickObject.getName());
        nameView.setPadding((int) (20 * density), (int) (20 * density), (int) (20 * density), (int) (20 * density));
        nameView.setGravity(Gravity.CENTER);
        LayoutParams lps2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lps2.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(nameView, lps2);

        //Choose an icon based on the name
        String fn = flickObject.getName().toLowerCase(Locale.ENGLISH);
        if(fn.endsWith(".jpg")) icon.setImageResource(R.drawable.image_document);
        else if(fn.endsWith(".jpeg")) icon.setImageResource(R.drawable.image_document);
        else if(fn.endsWith(".tiff")) icon.setImageResource(R.drawable.image_document);
        else if(fn.endsWith(".gif")) icon.setImageResource(R.drawable.image_document);
        else if(fn.endsWith(".png")) icon.setImageResource(R.drawable.image_document);
        else if(fn.endsWith(".bmp")) icon.setImageResource(R.drawable.image_document);

        else if(fn.endsWith(".zip")) icon.setImageResource(R.drawable.archive_document);
        else if(fn.endsWith(".7z")) icon.setImageResource(R.drawable.archive_document);
        else if(fn.endsWith(".tar")) icon.setImageResource(R.drawable.archive_document);
        else if(fn.endsWith(".rar")) icon.setImageResource(R.drawable.archive_document);
        else if(fn.endsWith(".bz2")) icon.setImageResource(R.drawable.archive_document);
        else if(fn.endsWith(".gz")) icon.setImageResource(R.drawable.archive_document);
        else if(fn.endsWith(".001")) icon.setImageResource(R.drawable.archive_document);

        else if(fn.endsWith(".mp3")) icon.setImageResource(R.drawable.audio_document);
        else if(fn.endsWith(".mpga")) icon.setImageResource(R.drawable.audio_document);
        else if(fn.endsWith(".m4a")) icon.setImageResource(R.drawable.audio_document);
        else if(fn.endsWith(".ogg")) icon.setImageResource(R.drawable.audio_document);
        else if(fn.endsWith(".wav")) icon.setImageResource(R.drawable.audio_document);
        else if(fn.endsWith(".wma")) icon.setImageResource(R.drawable.audio_document);

        else if(fn.endsWith(".keynote")) icon.setImageResource(R.drawable.keynote_document);
        else if(fn.endsWith(".key")) icon.setImageResource(R.drawable.keynote_document);
        else if(fn.endsWith(".ppt")) icon.setImageResource(R.drawable.keynote_document);
        else if(fn.endsWith(".ppx")) icon.setImageResource(R.drawable.keynote_document);
        else if(fn.endsWith(".pptx")) icon.setImageResource(R.drawable.keynote_document);

        else if(fn.endsWith(".mp4")) icon.setImageResource(R.drawable.movie_document);
        else if(fn.endsWith(".mpg")) icon.setImageResource(R.drawable.movie_document);
        else if(fn.endsWith(".mpeg")) icon.setImageResource(R.drawable.movie_document);
        else if(fn.endsWith(".wmv")) icon.setImageResource(R.drawable.movie_document);
        else if(fn.endsWith(".mkv")) icon.setImageResource(R.drawable.movie_document);
        else if(fn.endsWith(".avi")) icon.setImageResource(R.drawable.movie_document);
        else if(fn.endsWith(".ts")) icon.setImageResource(R.drawable.movie_document);

        else if(fn.endsWith(".numbers")) icon.setImageResource(R.drawable.numbers_document);
        else if(fn.endsWith(".xls")) icon.setImageResource(R.drawable.numbers_document);
        else if(fn.endsWith(".xlsx")) icon.setImageResource(R.drawable.numbers_document);

        else if(fn.endsWith(".pages")) icon.setImageResource(R.drawable.pages_document);
        else if(fn.endsWith(".doc")) icon.setImageResource(R.drawable.pages_document);
        else if(fn.endsWith(".docx")) icon.setImageResource(R.drawable.pages_document);
        else if(fn.endsWith(".pdf")) icon.setImageResource(R.drawable.pages_document);
        else if(fn.endsWith(".rtf")) icon.setImageResource(R.drawable.pages_document);
        else if(fn.endsWith(".txt")) icon.setImageResource(R.drawable.pages_document);

        else icon.setImageResource(R.drawable.generic_document);
    }

    //Animate ourselves onto the screen given the animation requested
    public void present() {
        // Casts both the layout params and the parent, so the view must already sit inside an
        // AbsoluteLayout with AbsoluteLayout params.
        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        AbsoluteLayout root = (AbsoluteLayout) this.getParent();

        //If we know where to go...
        if(flickObject.getX() > 0 && flickObject.getY() > 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            dsp.x = flickObject.getX();
            dsp.y = flickObject.getY();
            dsp.width = (int)(flickObject.getWidth() * metrics.density);
            // Height is width times ratio, both scaled to pixels; for example width 256, density 2
            // and ratio 1.0 give 512 by 512.
            dsp.height = (int)(flickObject.getWidth() * metrics.density * flickObject.getRatio());
            this.requestLayout();
        }

            //Just center us horizontally and slide in from above to the center
        else {
            // Calls the int setX below, which writes the layout params, not the float translation
            // setter inherited from View.
            this.setX((root.getWidth() / 2) - (dsp.width / 2));

            // Starts half a parent height above the top and ends vertically centred; a 1920 px
            // parent and a 512 px card give -960 to 704.
            final int sy = (-root.getHeight() / 2);
            final int ey = (root.getHeight() / 2) - (dsp.height / 2);
            if (yAnim != null) yAnim.cancel();
            // ofInt with the "y" property goes through the int setY below, so each animation frame
            // rewrites the layout params and requests a layout.
            yAnim = ObjectAnimator.ofInt(this, "y", sy, ey);
            yAnim.setDuration(1000);
            yAnim.setInterpolator(new DecelerateInterpolator());
            yAnim.start();
        }
    }

    //Track motion events for panning
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Scaling takes priority
        scaleGestures.onTouchEvent(event);

        //First down, we're interested
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raising the touched card lets it draw over the others while it is dragged.
            this.bringToFront();
            requestLayout();
            startX = event.getRawX();
            startY = event.getRawY();
            velX = velY = 0;
            gestures.onTouchEvent(event);

            // Returning true on the down event keeps the move and up events of this gesture coming
            // to this view.
            return true;
        }

        else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            //Update motion
            if(!flickObject.isLocked()) {
                AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
                // Raw screen coordinates are used because the view moves under the finger, so
                // view-relative coordinates would shift as it moves.
                dsp.x += (int) (event.getRawX() - startX);
                dsp.y += (int) (event.getRawY() - startY);
                velX = event.getRawX() - startX;
                velY = event.getRawY() - startY;
                startX = event.getRawX();
                startY = event.getRawY();
                requestLayout();
            }
        }

        else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            //Check for forced send on flinging upwards
            if(!flickObject.isLocked()) {
                AbsoluteLayout.LayoutParams lps = ((AbsoluteLayout.LayoutParams) this.getLayoutParams());
                // Projects the last move delta over 20 steps. With y = 100 and velY = -8, the
                // projected value is 100 - 160 = -60, below zero, so the card flies off and sends.
                if (lps.y + velY * 20 < 0) {
                    //Cancel animations
                    if (xAnim != null) xAnim.cancel();
                    xAnim = ObjectAnimator.ofInt(this, "x", lps.x, (int) (lps.x + velX * 20));
                    xAnim.setDuration(1000);
                    xAnim.setInterpolator(new DecelerateInterpolator());
                    xAnim.start();
                    if (yAnim != null) yAnim.cancel();
                    // Aims twice the card height above the top, so the card ends fully off screen.
                    yAnim = ObjectAnimator.ofInt(this, "y", lps.y, -lps.height * 2);
                    yAnim.setDuration(1000);
                    yAnim.setInterpolator(new DecelerateInterpolator());
                    // The view listens so the end of the fly-off runs onAnimationEnd, which calls
                    // checkPosition or removes the view.
                    yAnim.addListener(this);
                    yAnim.start();
                    send();
                }

                //Follow the speed if we're getting thrown to a particular absolute position
                else if (velX < -10 || velX > 10 || velY < -10 || velY > 10) {
                    //Cancel animations
                    if (xAnim != null) xAnim.cancel();
                    xAnim = ObjectAnimator.ofInt(this, "x", lps.x, (int) (lps.x + velX * 20));
                    xAnim.setDuration(1000);
                    xAnim.setInterpolator(new DecelerateInterpolator());
                    xAnim.start();
                    if (yAnim != null) yAnim.cancel();
                    yAnim = ObjectAnimator.ofInt(this, "y", lps.y, (int) (lps.y + velY * 20));
                    yAnim.setDuration(1000);
                    yAnim.setInterpolator(new DecelerateInterpolator());
                    // Only the y animation has this listener, so checkPosition runs once the
                    // vertical throw settles, while the x throw may still be moving.
                    yAnim.addListener(this);
                    yAnim.start();
                }
                //Otherwise, run the regular checks
                else {
                    if(!flickObject.isLocked()) checkPosition();
                }
            }
        }

        // Move and up events still reach the GestureDetector, which is how a short tap reaches
        // onSingleTapUp.
        return gestures.onTouchEvent(event);
    }

    //Check to ensure we're in bounds
    void checkPosition() {
        // Skips all checks while a send is pending, so the fly-off is not pulled back before the
        // send finishes.
        if (sending) return;

        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        AbsoluteLayout root = (AbsoluteLayout) this.getParent();

        //If we're above the line...
        if (dsp.y < 0 && !sending && flickObject.getState() == FlickRemoteObject.OBJSTATE_READY && !flickObject.isLocked()) {
            //...Send ourselves to the selected peer(s), unless an animation is still running
            if (!(xAnim != null && xAnim.isRunning()) && !(yAnim != null && yAnim.isRunning())) {
                if (yAnim != null) yAnim.cancel();
                yAnim = ObjectAnimator.ofInt(this, "y", dsp.y, (int) (dsp.y + velY * 20));
                yAnim.setDuration(1000);
                yAnim.setInterpolator(new DecelerateInterpolator());
                yAnim.addListener(this);
                yAnim.start();
                send();
            }
        } else {
            //...Otherwise, bounce back to a reasonable position
            int px = dsp.x, py = dsp.y;
            // Each edge is checked in turn, and the right and bottom checks come later, so they
            // win when a card overflows both sides. With a 1080 px parent, width 256 and x = 900,
            // px becomes 1080 - 256 - 10 = 814.
            if (dsp.x < 0) {
                if (xAnim != null) xAnim.cancel();
                xAnim = ObjectAnimator.ofInt(this, "x", dsp.x, px = 10);
                xAnim.setDuration(1000);
                xAnim.setInterpolator(new DecelerateInterpolator());
                xAnim.start();
            }
            if (dsp.y < 20) {
                if (yAnim != null) yAnim.cancel();
                yAnim = ObjectAnimator.ofInt(this, "y", dsp.y, py = 30);
                yAnim.setDuration(1000);
                yAnim.setInterpolator(new DecelerateInterpolator());
                yAnim.start();
            }
            if (dsp.x + dsp.width > root.getWidth()) {
                if (xAnim != null) xAnim.cancel();
                xAnim = ObjectAnimator.ofInt(this, "x", dsp.x, px = root.getWidth() - dsp.width - 10);
                xAnim.setDuration(1000);
                xAnim.setInterpolator(new DecelerateInterpolator());
                xAnim.start();
            }
            if (dsp.y + dsp.height > root.getHeight()) {
                if (yAnim != null) yAnim.cancel();
                yAnim = ObjectAnimator.ofInt(this, "y", dsp.y, py = root.getHeight() - dsp.height - 10);
                yAnim.setDuration(1000);
                yAnim.setInterpolator(new DecelerateInterpolator());
                yAnim.start();
            }

            //Inform Flick of where we come to rest
            if (flickObject != null) flickObject.setPosition(px, py);
        }
    }

    //Update our X position based on animation values
    public void setX(int x) {
        ((AbsoluteLayout.LayoutParams)this.getLayoutParams()).x = x;
        // This int setter is the target of the "x" animations and of the direct centring calls, so
        // each step moves the card through its layout params.
        requestLayout();
    }

    //Update our Y position based on animation values
    public void setY(int y) {
        ((AbsoluteLayout.LayoutParams)this.getLayoutParams()).y = y;
        requestLayout();
    }

    //Update our size
    public void updateFrame() {
        // Returns early when the view has no layout params yet; otherwise it resizes in pixels
        // from the object's width and ratio, like present.
        if(this.getLayoutParams() == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams)this.getLayoutParams();
        dsp.width = (int)(flickObject.getWidth() * metrics.density);
        dsp.height = (int)(flickObject.getWidth() * flickObject.getRatio() * metrics.density);
        requestLayout();
    }

    //Open a context menu for ourselves
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Any tap that completes opens the context menu; createMenu decides its entries from the
        // lock state.
        showContextMenu();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Reports scrolls as handled; the dragging itself happens in onTouchEvent, not here.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    //Animation callbacks
    @Override
    public void onAnimationStart(Animator animation) {
        // animating follows only the animations that have this view as a listener, which are the y
        // animations added with addListener(this).
        animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // An Animator also reports end after a cancel, so this code runs for cancelled listened
        // animations too, not only for finished ones.
        animating = false;

        //Delete or check position
        if (shouldDelete) {
            // Clears focus before the view is taken out of its parent.
            View focused = activity.getCurrentFocus();
            if (focused != null) focused.clearFocus();
            ViewGroup gp = (ViewGroup) this.getParent();
            if (gp != null) gp.removeView(this);
        } else {
            // After a throw or a drop-in comes to rest, this either sends or bounces the card back
            // inside the parent.
            checkPosition();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    //Indicate that we should delete this item, and do it
    public void delete() {
        // Locked cards ignore delete; otherwise the flag is set first, so the end of the drop
        // animation removes the view.
        if(flickObject.isLocked()) return;
        shouldDelete = true;

        //Start the animation that will drop us offscreen
        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        AbsoluteLayout root = (AbsoluteLayout) this.getParent();

        if (yAnim != null) yAnim.cancel();
        int inY = dsp.y;
        // Drops by one parent height from the current y, using an accelerating curve, so the card
        // falls out of view.
        int outY = dsp.y + root.getHeight();
        yAnim = ObjectAnimator.ofInt(this, "y", inY, outY);
        yAnim.addListener(this);
        yAnim.setDuration(1000);
        yAnim.setInterpolator(new AccelerateInterpolator());
        yAnim.start();
    }

    //Send the item
    public void send() {
        if(flickObject.isLocked()) return;
        if(sending) return;
        // The flag is set before the peer check, and sendFailed clears it, so with no peer
        // selected the card drops back in instead of staying stuck.
        sending = true;
        if(activity.currentPeer == null) { sendFailed(); return; }
        // The outcome comes back later through sendFailed or sendComplete; until then
        // checkPosition does nothing.
        activity.flick.send(flickObject, activity.currentPeer.flickPeer);
    }

    //Called when sending fails
    public void sendFailed() {
        sending = false;

        //Drop the object back in at the center
        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        AbsoluteLayout root = (AbsoluteLayout) this.getParent();

        // A fly-off still moving sideways would otherwise carry the object away from the centre.
        if (xAnim != null) xAnim.cancel();
        // Centres the card horizontally from the parent and card widths, like the slide-in in
        // present.
        this.setX((root.getWidth() / 2) - (dsp.width / 2));

        final int sy = (-root.getHeight() / 2);
        final int ey = (root.getHeight() / 2) - (dsp.height / 2);
        // The fly-off stops without its end running checkPosition, which would send again.
        if (yAnim != null) { yAnim.removeListener(this); yAnim.cancel(); }
        yAnim = ObjectAnimator.ofInt(this, "y", sy, ey);
        yAnim.setDuration(1000);
        yAnim.setInterpolator(new DecelerateInterpolator());
        // The drop-in is listened to, so when it lands checkPosition runs and keeps the card in
        // bounds.
        yAnim.addListener(this);
        yAnim.start();
    }

    //Called when the object has been successfully sent to a peer; will delete itself if necessary and clean up
    public void sendComplete() {
        // Reads an int preference that defaults to 0; any nonzero value keeps the card after a
        // successful send.
        boolean keep = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("keepAfterFlicking", 0) != 0;

        //If we should keep this, drop ourselves back in, otherwise delete ourselves
        if(keep) {
            // Only the keep path clears sending; the delete path leaves it set, so the card
            // ignores bounds checks until it is gone.
            sending = false;

            //Drop the object back in at the center
            AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
            AbsoluteLayout root = (AbsoluteLayout) this.getParent();

            if (xAnim != null) xAnim.cancel();
            this.setX((root.getWidth() / 2) - (dsp.width / 2));

            final int sy = (-root.getHeight() / 2);
            final int ey = (root.getHeight() / 2) - (dsp.height / 2);
            if (yAnim != null) { yAnim.removeListener(this); yAnim.cancel(); }
            yAnim = ObjectAnimator.ofInt(this, "y", sy, ey);
            yAnim.setDuration(1000);
            yAnim.setInterpolator(new DecelerateInterpolator());
            yAnim.addListener(this);
            yAnim.start();
        } else {
            // The 1000 ms delay matches the 1000 ms fly-off animation; Timer runs on a background
            // thread, so the view work is posted back to the UI thread. The timer is cancelled once
            // its one task runs, which ends its thread.
            final Timer deleteTimer = new Timer("DeleteTimer");
            deleteTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    deleteTimer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FlickObjectView.this.setVisibility(View.INVISIBLE);
                            // Hides the card and asks the flick layer to delete the object.
                            activity.flick.deleteObject(flickObject);
                        }
                    });
                }
            }, 1000);
        }
    }

    //Track scale factor
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if(flickObject.isLocked()) return true;
        // canResize lets subclasses refuse pinch resizing while still using the gesture.
        if(!canResize()) return true;

        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();

        float sf = scaleGestureDetector.getScaleFactor();
        int newWidth = (int)(dsp.width * sf);
        // Clamps to 64 to 2048 pixels and keeps the centre fixed. Width 256 with factor 1.1
        // becomes 281, and x changes by (256 - 281) / 2 = -12, because integer division rounds
        // toward zero.
        newWidth = Math.max(64, Math.min(newWidth, 2048));
        dsp.x += (dsp.width - newWidth) / 2;
        dsp.width = newWidth;
        // Height is recomputed from the object's ratio, not scaled on its own, so the card keeps
        // its shape.
        int newHeight = (int)(newWidth * flickObject.getRatio());
        dsp.y += (dsp.height - newHeight) / 2;
        dsp.height = newHeight;
        requestLayout();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // A locked object refuses the gesture here, so onScale and onScaleEnd do not run for it.
        return !flickObject.isLocked();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        //Apply the scaled values back to our flickObject
        AbsoluteLayout.LayoutParams dsp = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        // Converts the pixel width back to the density-independent unit the object stores; 281 px
        // at density 2 becomes 140.
        flickObject.setWidth((int)(dsp.width / metrics.density));
    }

    //Constraint list
    public boolean canOpen() { return true; }
    public boolean canResize() { return true; }
    public boolean canSave() { return true; }
    public boolean canShare() { return true; }

    //Create the context menu
    public void createMenu(ContextMenu menu) {
        // Locked objects offer only Open and Unlock, so the lock state controls which actions can
        // be chosen.
        if(flickObject.isLocked()) {
            if(canOpen()) menu.add("Open");
            menu.add("Unlock");
        } else {
            if(canOpen()) menu.add("Open");
            if(canSave()) menu.add("Save");
            if(canShare()) menu.add("Share");
            menu.add("Broadcast");
            // The Autodestruct submenu appears only while the value is negative, so once a
            // countdown is set it cannot be chosen again.
            if (flickObject.getAutodestruct() < 0) {
                SubMenu autodestruct = menu.addSubMenu("Autodestruct");
                autodestruct.add("5 Seconds");
                autodestruct.add("10 Seconds");
                autodestruct.add("15 Seconds");
                autodestruct.add("30 Seconds");
            }
            menu.add("Lock");
            menu.add("Delete");
            menu.add("Delete All");
        }
    }

    //Menu item selected
    public void menuItemSelected(String item) {
        // Entries are matched by their titles, ignoring case, so a title changed in createMenu
        // must be changed here too.
        if(item.equalsIgnoreCase("Open")) {
            Uri file = Uri.fromFile(flickObject.getDataFile());
            String name = file.getLastPathSegment();
            String lname = name.toLowerCase(Locale.ENGLISH);
            // Takes the text after the last dot, or the whole name if it has no dot. "Report.PDF"
            // gives "pdf"; an unknown extension leaves the MIME type as an empty string.
            String dotex = lname.substring(lname.lastIndexOf(".") + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(dotex);
            if(mime == null) mime = "";
            Intent opener = new Intent();
            opener.setAction(Intent.ACTION_VIEW);
            opener.setDataAndType(file, mime);
            activity.startActivity(Intent.createChooser(opener, "Open with"));
        } else if(item.equalsIgnoreCase("Save")) {
            flickObject.save();
        } else if(item.equalsIgnoreCase("Share")) {
            Uri file = Uri.fromFile(flickObject.getDataFile());
            String name = file.getLastPathSegment();
            String lname = name.toLowerCase(Locale.ENGLISH);
            String ext = lname.substring(lname.lastIndexOf(".") + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if(mime == null) mime = "";
            Intent opener = new Intent();
            opener.setAction(Intent.ACTION_SEND);
            opener.setDataAndType(file, mime);
            // Passes the file both as the intent data and as EXTRA_STREAM.
            opener.putExtra(Intent.EXTRA_STREAM, file);
            activity.startActivity(Intent.createChooser(opener, "Share via"));
        } else if(item.equalsIgnoreCase("Broadcast")) {
            flickObject.broadcast();
        } else if(item.equalsIgnoreCase("Delete")) {
            flickObject.delete();
        } else if(item.equalsIgnoreCase("Delete All")) {
            // Deletes every unlocked object known to the activity, including this one; locked
            // objects stay.
            for(FlickObjectView ov : activity.objects) {
                if(!ov.flickObject.isLocked()) ov.flickObject.delete();
            }
        } else if(item.equalsIgnoreCase("5 Seconds")) {
            flickObject.setAutodestruct(5);
        } else if(item.equalsIgnoreCase("10 Seconds")) {
            flickObject.setAutodestruct(10);
        } else if(item.equalsIgnoreCase("15 Seconds")) {
            flickObject.setAutodestruct(15);
        } else if(item.equalsIgnoreCase("30 Seconds")) {
            flickObject.setAutodestruct(30);
        } else if(item.equalsIgnoreCase("Lock")) {
            flickObject.setLocked(true);
        } else if(item.equalsIgnoreCase("Unlock")) {
            flickObject.setLocked(false);
        }
    }

    //Autodestruct timer triggered
    public void flickObjectAutodestructChanged(FlickRemoteObject object) {
        // Shows the object's current autodestruct value as text and makes the label visible; the
        // label is never hidden again in this code.
        autodestructTimer.setText("" + object.getAutodestruct());
        autodestructTimer.setVisibility(View.VISIBLE);
    }

    //Called when the object becomes ready, to update contents
    void updateContents() {}
}
