/*
 * Animates the strokes of an SVG drawing inside an ImageView, so that each path appears to be
 * drawn or erased along its length. setSVG loads the paths through SvgHelper, and initData, once
 * the view has a nonzero size, scales them to the padded content area and measures each one into a
 * PathLineAnimatorModel. start and reverse build one ValueAnimator per path, play them together in
 * an AnimatorSet, and feed each model's percent from its animator's value. onDraw turns percent,
 * length, direction and startPoint into DashPathEffect patterns so only the swept part of each
 * path is stroked. A start requested before loading finishes is deferred through needStart until
 * initData completes.
 */
package com.alleno.path_animation;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.widget.ImageView;

import com.alleno.path_animation.SvgHelper.SvgPath;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PathLineAnimationView extends ImageView implements OnAttachStateChangeListener {

    Context context;
    /**
     * Set by initData after every path is measured into dataArray, and cleared by setSVG;
     * runAnimation and onDraw do nothing useful until it is true.
     */
    boolean haveLoaded = false;
    boolean haveSVG = false;
    boolean haveSize = false;
    /**
     * Remembers a start or reverse requested before loading, so that initData can run it as soon
     * as the paths are ready.
     */
    boolean needStart = false;
    boolean isReverse = false;
    /**
     * Starts true so the first runAnimation has nothing to cancel; the dispatcher sets it false on
     * start and true on end.
     */
    boolean isFinished = true;

    /**
     * Applies to the whole AnimatorSet, on top of each path's own delay.
     */
    long startDelay = 0;

    PathListener listener;
    PathAnimatorListener animatorListener;
    PathAnimatorListener reverseAnimatorListener;
    private List<AnimatorListener> mAnimatorListeners;
    private List<AnimatorListener> mReverseAnimatorListeners;
    /**
     * Holds the loaded SVG between setSVG and the later initData call that scales it to the view
     * size.
     */
    private SvgHelper mSvg;

    public boolean needDebug = false;

    Paint paint;
    /**
     * Handed to SvgHelper when loading; drawing uses paint and simplePaint instead.
     */
    Paint pathPaint = new Paint();
    /**
     * Reused interval buffers, refilled before each renderDash call in onDraw.
     */
    float[] pattern2;
    float[] pattern4;

    //view
    int width;
    int height;

    //padding.
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    //data
    private List<SvgPath> mPaths;
    /**
     * One model per path in mPaths, with the same index, which is also the index passed to every
     * listener callback.
     */
    private List<PathLineAnimatorModel> dataArray;

    //animation
    private List<Animator> mAnimators;
    /**
     * Rebuilt on every run by resetAnimator, so it is null until the first animation starts; each
     * public control method checks for that.
     */
    private AnimatorSet set;

    /**
     * Strokes whole paths without a dash effect once a single animation has finished.
     */
    Paint simplePaint;

    boolean isSingleAnimation = true;
    /**
     * Set only when a run ends without being cancelled; together with isSingleAnimation it
     * switches onDraw to plain full-path drawing.
     */
    boolean isFinishedSingleAnimation = false;

    /**
     * Forwards the set's callbacks to the forward or reverse listener list, depending on isReverse
     * at the time of each callback.
     */
    Animator.AnimatorListener selfListener;

    public PathLineAnimationView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PathLineAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PathLineAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shared by all three constructors; attrs and defStyle are accepted but not read.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // addOnAttachStateChangeListener exists only from API 12, so on older versions detaching
        // never cancels the animation.
        if (android.os.Build.VERSION.SDK_INT >= 12) {
            addOnAttachStateChangeListener(this);
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        isReverse = false;

        //array
        mReverseAnimatorListeners = new ArrayList<AnimatorListener>();
        mAnimatorListeners = new ArrayList<AnimatorListener>();
        mPaths = new ArrayList<SvgHelper.SvgPath>();
        dataArray = new ArrayList<PathLineAnimatorModel>();
        mAnimators = new ArrayList<Animator>();

        //define
        pattern2 = new float[2];
        pattern4 = new float[4];

        //paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStyle(Style.STROKE);

        //paint
        simplePaint = new Paint();
        simplePaint.setAntiAlias(true);
        simplePaint.setStrokeCap(Cap.ROUND);
        simplePaint.setStyle(Style.STROKE);
    }

    public Paint getPaint(){
        return paint;
    }

    /**
     * set must already exist; runAnimation calls this right after resetAnimator. It removes the
     * dispatcher that resetAnimator attached from the previous run and attaches a fresh one, so
     * wasCancelled starts false for every run.
     */
    public void resetListener() {

        set.removeAllListeners();

        selfListener = new AnimatorListener() {
            // Belongs to this dispatcher instance only, so a cancel in one run cannot affect the
            // next.
            boolean wasCancelled = false;

            public void onAnimationStart(Animator animation) {
                if(needDebug)Log.d("log", "onAnimationStart");

                isFinished = false;

                if (isReverse) {
                    for (int i = 0; i < mReverseAnimatorListeners.size(); i++) {
                        AnimatorListener aListener = mReverseAnimatorListeners.get(i);
                        aListener.onAnimationStart(animation);
                    }
                } else {
                    for (int i = 0; i < mAnimatorListeners.size(); i++) {
                        AnimatorListener aListener = mAnimatorListeners.get(i);
                        aListener.onAnimationStart(animation);
                    }
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                if(needDebug)Log.d("log", "onAnimationEnd");

                // A cancel is also followed by onAnimationEnd; the wasCancelled check keeps a
                // cancelled run from switching onDraw to the finished full-path drawing.
                isFinished = true;
                if (!wasCancelled) {
                    isFinishedSingleAnimation = true;
                }

                if (isReverse) {
                    for (int i = 0; i < mReverseAnimatorListeners.size(); i++) {
                        AnimatorListener aListener = mReverseAnimatorListeners.get(i);
                        aListener.onAnimationEnd(animation);
                    }
                } else {
                    for (int i = 0; i < mAnimatorListeners.size(); i++) {
                        AnimatorListener aListener = mAnimatorListeners.get(i);
                        aListener.onAnimationEnd(animation);
                    }
                }
            }

            public void onAnimationCancel(Animator animation) {
                if(needDebug)Log.d("log", "onAnimationCancel");

                // Only records the cancel; the ending state is handled in onAnimationEnd.
                wasCancelled = true;

                if (isReverse) {
                    for (int i = 0; i < mReverseAnimatorListeners.size(); i++) {
                        AnimatorListener aListener = mReverseAnimatorListeners.get(i);
                        aListener.onAnimationCancel(animation);
                    }
                } else {
                    for (int i = 0; i < mAnimatorListeners.size(); i++) {
                        AnimatorListener aListener = mAnimatorListeners.get(i);
                        aListener.onAnimationCancel(animation);
                    }
                }
            }
        };

        set.addListener(selfListener);
    }

    public void addAnimatorListener(AnimatorListener listener) {
        mAnimatorListeners.add(listener);
    }

    public void removeAnimatorListener(AnimatorListener listener) {
        mAnimatorListeners.remove(listener);
    }

    public void addReverseAnimatorListener(AnimatorListener listener) {
        mReverseAnimatorListeners.add(listener);
    }

    public void removeReverseAnimatorListener(AnimatorListener listener) {
        mReverseAnimatorListeners.remove(listener);
    }

    public void setOnPathAnimatorListener(PathAnimatorListener listener) {
        this.animatorListener = listener;
    }

    public void setOnReversePathAnimatorListener(PathAnimatorListener listener) {
        this.reverseAnimatorListener = listener;
    }

    public void setOnPathListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * Any size already recorded is kept, so if the view has been measured before, the paths are
     * rebuilt right away; otherwise initData waits for onSizeChanged.
     */
    public void setSVG(int resID) {

        if(needDebug)Log.d("log", "setSVG");

        // Cleared first so that initData reloads, since it skips work while this flag is true.
        haveLoaded = false;

        mPaths.clear();
        haveSVG = true;

        mSvg = new SvgHelper(pathPaint);
        mSvg.load(context, resID);

        initData();
    }

    /**
     * Forward run: each path grows from percent 0 to 1.
     */
    public void start() {

        if(needDebug)Log.d("log", "start-" + haveLoaded);

        isReverse = false;
        startDelay = 0; //not delay.
        runAnimation();
    }

    public void start(long startDelay) {

        if(needDebug)Log.d("log", "start delay-" + haveLoaded);

        isReverse = false;
        this.startDelay = startDelay;
        runAnimation();
    }

    /**
     * Jumps to the end state, which fires onAnimationEnd and, unless cancelled earlier, marks the
     * single animation as finished; errors are ignored.
     */
    public void end(){
        if (set!=null) {
            try {
                set.end();
            }catch (Exception e){

            }
        }
    }

    /**
     * AnimatorSet.pause and resume exist from API 19; on earlier versions the call fails and the
     * exception is swallowed.
     */
    @TargetApi(19)
    public void pause(){
        if (set!=null) {

            if(needDebug)Log.d("log", "pause-" + set.isRunning());
            try {
                set.pause();
            }catch (Exception e){

            }

        }
    }

    @TargetApi(19)
    public void resume(){
        if (set!=null) {

            if(needDebug)Log.d("log", "resume-" + set.isPaused());
            try {
                set.resume();
            }catch (Exception e){

            }
        }
    }

    /**
     * Reverse run: each path shrinks from percent 1 to 0, configured by reverseAnimatorListener
     * instead of animatorListener.
     */
    public void reverse() {
        isReverse = true;
        this.startDelay = 0; //not delay.
        runAnimation();
    }

    public void reverse(long startDelay) {
        isReverse = true;
        this.startDelay = startDelay;
        runAnimation();
    }

    /**
     * Either defers the run until the paths are loaded, or restarts from scratch: cancel any
     * running set, reset percents, build new animators, refresh line styles, attach a fresh
     * dispatcher, then start.
     */
    private void runAnimation() {

        if (!haveLoaded) {
            needStart = true;
        } else {

            try {
                // Cancelling a running set also fires onAnimationEnd through the old dispatcher.
                // isFinishedSingleAnimation is cleared only after the
                // cancel. isReverse already holds the new direction here, so these callbacks go to
                // the new direction's listeners.
                if (!this.isFinished) {
                    this.set.cancel();
                }
            }catch (Exception e) {

            }

            // Cleared so the new run is drawn with dash effects instead of full paths.
            this.isFinishedSingleAnimation = false;

            //reset progress.
            resetProgress();
            // Order matters: resetAnimator creates the set that resetListener and the delay call
            // then configure.
            resetAnimator();
            invalidateLineListenerValue();

            resetListener();

            //apply delay if exist.
            this.set.setStartDelay(startDelay);

            this.set.start();
        }
    }

    /**
     * Invalidates even when no set exists, so the current percents are redrawn. After a cancel the
     * paths keep the partial state they had.
     */
    public void cancel() {

        if (set!=null) {
            if(needDebug)Log.d("log", "cancel = " + isFinished);

            try {
                this.set.cancel();
            } catch (Exception e) {

            }
        }

        this.invalidate();
    }

    /**
     * Puts every path at its starting point for the current direction, so the first frame before
     * any update shows nothing forward and the full drawing in reverse.
     */
    public void resetProgress() {


        for (int i = 0; i < dataArray.size(); i++) {
            PathLineAnimatorModel aModel = dataArray.get(i);

            if (!isReverse) {
                aModel.percent = 0;
            } else {
                aModel.percent = 1.0f;
            }
        }

        //invalidate.
        invalidate();
    }


    /**
     * Runs from setSVG and onSizeChanged and acts only when a size is known, an SVG is set and the
     * paths are not loaded yet. A failure is logged and leaves haveLoaded false.
     */
    public void initData() {

        // Width and height are read from the view only while width is still 0, so the first
        // nonzero measurement fixes the viewport used for scaling.
        if (width == 0) {
            width = getWidth();
            height = getHeight();
        }

        if (width == 0 || height == 0) {
        } else {
            if (!haveSVG) {
            } else {

                //need avoid preload again and again.
                if (!haveLoaded) {

                    try {

                        paddingLeft = getPaddingLeft();
                        paddingTop = getPaddingTop();
                        paddingRight = getPaddingRight();
                        paddingBottom = getPaddingBottom();

                        //clear and add.
                        mPaths.clear();
                        // Paths are scaled to the content area; onDraw translates by the left and
                        // top padding to place them.
                        mPaths.addAll(mSvg.getPathsForViewport(width - paddingLeft - paddingRight, height - paddingBottom - paddingTop));
                        dataArray.clear();

                        PathMeasure measure = new PathMeasure();

                        //preload size.
                        for (int i = 0; i < mPaths.size(); i++) {
                            PathLineAnimatorModel aModel = new PathLineAnimatorModel();
                            aModel.position = i;

                            SvgPath aPath = mPaths.get(i);
                            // forceClosed is false, so an open path is measured without a closing
                            // segment.
                            measure.setPath(aPath.path, false);

                            float length = measure.getLength();
                            aModel.path = aPath.path;
                            aModel.length = length;
                            aModel.isInitialized = true;

                            dataArray.add(aModel);
                        }

                        //done.
                        haveLoaded = true;

                        //check if need run again.
                        if (needStart) {
                            needStart = false;
                            runAnimation();
                        }

                    } catch (Exception e) {
                        Log.d("log","e = " + e.toString());
                    }
                }
            }
        }

    }

    /**
     * Builds a fresh AnimatorSet for the current direction, reading timing for each path index
     * from the matching PathAnimatorListener.
     */
    private void resetAnimator() {

        mAnimators.clear();

        //add start animation.
        ValueAnimator aAnimator = ValueAnimator.ofFloat(0, 1f);
        mAnimators.add(aAnimator);

        for (int i = 0; i < dataArray.size(); i++) {
            PathLineAnimatorModel aModel = dataArray.get(i);
            // The update listener below captures aModel, so each animator writes only its own
            // path's percent.
            aModel.animator = ValueAnimator.ofFloat(0, 1f);

            aModel.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator va) {

                    float currentFloat = ((Float) va.getAnimatedValue()).floatValue();

                    //if is reverse
                    if (isReverse) {
                        // In reverse the value 0.25 gives percent 0.75, so the drawn length
                        // shrinks as the animator runs.
                        aModel.percent = 1.0f - currentFloat;
                    } else {
                        aModel.percent = currentFloat;
                    }

                    //invalidate.
                    invalidate();
                }
            });

            if (isReverse) {
                if (reverseAnimatorListener != null) {
                    aModel.interpolator = reverseAnimatorListener.getInterpolator(i);
                    aModel.duration = reverseAnimatorListener.getDuration(i);
                    aModel.delay = reverseAnimatorListener.getDelay(i);
                    aModel.direction = reverseAnimatorListener.getDirection(i);
                    aModel.startPoint = reverseAnimatorListener.getStartPoint(i);

                    aModel.repeatMode = reverseAnimatorListener.getRepeatMode(i);
                    aModel.repeatCount = reverseAnimatorListener.getRepeatCount(i);
                } else {
                    // Without a listener only duration and delay are reset to 1000 ms and 0;
                    // interpolator, direction, startPoint and repeat settings keep their current
                    // values in the model, including any from an earlier run.
                    aModel.duration = 1000;
                    aModel.delay = 0;
                }
            } else {
                if (animatorListener != null) {
                    aModel.interpolator = animatorListener.getInterpolator(i);
                    aModel.duration = animatorListener.getDuration(i);
                    aModel.delay = animatorListener.getDelay(i);
                    aModel.direction = animatorListener.getDirection(i);
                    aModel.startPoint = animatorListener.getStartPoint(i);

                    aModel.repeatMode = animatorListener.getRepeatMode(i);
                    aModel.repeatCount = animatorListener.getRepeatCount(i);

                } else {
                    aModel.duration = 1000;
                    aModel.delay = 0;
                }
            }

            //set duration and delay.
            aModel.animator.setDuration(aModel.duration);
            aModel.animator.setStartDelay(aModel.delay);

            //check interpolator.
            if (aModel.interpolator != null) {
                aModel.animator.setInterpolator(aModel.interpolator);
            }

            //check repeat mode if have repeat mode.
            if (aModel.repeatMode != 0) {
                aModel.animator.setRepeatMode(aModel.repeatMode);
                aModel.animator.setRepeatCount(aModel.repeatCount);
            }

            //add.
            mAnimators.add(aModel.animator);
        }

        //reset.
        set = new AnimatorSet();
        set.playTogether(mAnimators);
        set.addListener(selfListener);
    }

    /**
     * Without a PathListener the models keep their current width, color and cap.
     */
    public void invalidateLineListenerValue() {
        for (int i = 0; i < dataArray.size(); i++) {
            PathLineAnimatorModel aModel = dataArray.get(i);

            if (listener != null) {
                aModel.lineWidth = listener.getLineWidth(i);
                aModel.lineColor = listener.getLineColor(i);
                aModel.lineCap = listener.getLineCapStyle(i);
            }
        }
    }

    /**
     * When true, a run that ends without a cancel is redrawn as full paths in forward mode and not
     * at all in reverse mode.
     */
    public void setSingleAnimation(boolean isSingleAnimation) {
        this.isSingleAnimation = isSingleAnimation;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (haveLoaded) {

            float length = 0;
            //Save calls
            int state = canvas.save();
            // Paths were scaled to the content area, so the origin is moved past the left and top
            // padding.
            canvas.translate(paddingLeft, paddingTop);

            //draw.
            for (int i = 0; i < dataArray.size(); i++) {

                PathLineAnimatorModel aModel = dataArray.get(i);

                // After a finished single animation, forward mode strokes each whole path and
                // reverse mode draws nothing, leaving the drawing erased.
                if (isSingleAnimation && isFinishedSingleAnimation) {
                    //draw path without animation. reset to original path.
                    if (!isReverse) {

                        simplePaint.setColor(aModel.lineColor);
                        simplePaint.setStrokeWidth(aModel.lineWidth);
                        simplePaint.setStrokeCap(aModel.lineCap);

                        canvas.drawPath(aModel.path, simplePaint);
                    }
                } else {

                    //not draw if percent empty.
                    if (aModel.percent != 0 && aModel.path != null) {

                        // Paths with percent 0 are skipped above, so an empty dash pattern is
                        // never drawn.
                        length = aModel.length;

                        paint.setColor(aModel.lineColor);
                        paint.setStrokeWidth(aModel.lineWidth);
                        paint.setStrokeCap(aModel.lineCap);

                        //draw.
                        if (aModel.direction == 1) {
                            // Direction 1 draws forward from startPoint; for length 100,
                            // startPoint 30 and percent 0.9, the first pass strokes 30 to 100 and
                            // movePoint is 20, so the second pass strokes 0 to 20, 90 units in
                            // all.
                            float pathLine = length * aModel.percent + (float) aModel.startPoint;
                            float movePoint = pathLine - length;

                            pattern4[0] = 0;
                            pattern4[1] = aModel.startPoint;
                            pattern4[2] = length * aModel.percent;
                            pattern4[3] = length;
                            renderDash(canvas, aModel.path, pattern4, 0);
                            if (movePoint > 0) {
                                // the part that runs past the end wraps to the path start
                                pattern2[0] = movePoint;
                                pattern2[1] = length;
                                renderDash(canvas, aModel.path, pattern2, 0);
                            }
                        } else {
                            // Any other direction grows backward from startPoint and wraps to the
                            // path end.
                            float pathLine = length * aModel.percent;

                            // With phase equal to length, this pattern strokes from startPoint
                            // minus pathLine, clamped at 0, up to startPoint; for length 100,
                            // startPoint 30 and percent 0.5 it strokes 0 to 30.
                            if (aModel.startPoint > 0) {
                                pattern4[0] = 0;
                                pattern4[1] = length + aModel.startPoint - pathLine;
                                pattern4[2] = length * aModel.percent;
                                pattern4[3] = length;
                                renderDash(canvas, aModel.path, pattern4, length);
                            }
                            // Once the drawn length reaches startPoint, the rest wraps to the end;
                            // the phase is congruent to pathLine plus length over the period
                            // startPoint plus four lengths, so with the same numbers this strokes
                            // 80 to 100, giving 50 units in all.
                            if (pathLine >= aModel.startPoint) {
                                pattern4[0] = aModel.startPoint + length;
                                pattern4[1] = length;
                                pattern4[2] = length;
                                pattern4[3] = length;
                                renderDash(canvas, aModel.path, pattern4, pathLine + 5 * length + aModel.startPoint);
                            }
                        }
                    }
                }
            }

            //Restore canvas after draw.
            canvas.restoreToCount(state);
        }
    }

    /**
     * Sets the effect on the shared paint, so every later drawPath with paint uses the last
     * pattern until it is replaced.
     */
    private void renderDash(Canvas canvas, Path path, float[] pattern, float phase) {
        PathEffect effect = new DashPathEffect(pattern, phase);
        paint.setPathEffect(effect);
        canvas.drawPath(path, paint);
    }

    /**
     * A zero size is ignored; the first nonzero size triggers loading of any SVG that setSVG could
     * not yet lay out.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(needDebug)Log.d("log", "onSizeChanged - view");
        super.onSizeChanged(w, h, oldw, oldh);

        //must check need one time load.
        if (w == 0 || h == 0) {
        } else {

            haveSize = true;
            initData();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        if(needDebug)Log.d("log", "onSaveInstanceState - view");
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(needDebug)Log.d("log", "onRestoreInstanceState - view");
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if(needDebug)Log.d("log", "onViewAttachedToWindow - view");
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Stops the animation when the view leaves the window; this only fires on API 12 and up,
        // where init registered the listener.
        if(needDebug)Log.d("log", "onViewDetachedFromWindow - view");
        this.cancel();
    }
}
