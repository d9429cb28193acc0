/*
 * Shows a full-screen PopupWindow overlay in which a BackgroundView highlights up to two targets,
 * a tips container holds a title, a description and an optional dismiss button, and optional frame
 * and translate animations play over chosen targets. Callers configure the window through its
 * setters and then call show(). show() refreshes every target, passes the targets to the
 * background, configures the popup and lays out the tips container and animation views. It also
 * registers a before-draw hook that repeats that setup on each background draw, and starts the
 * animations 500 ms after the popup appears. Dismissal goes through onDismiss, which forwards to
 * the caller's listener and stops the animations.
 */
package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.position.HorizontalPositionCalculator;
import com.zenvetia.tipsmanager.position.VerticalPositionCalculator;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.utils.Utility;

public class TipsWindow implements PopupWindow.OnDismissListener {

    /**
     * Top-left margin of the tips container. A position calculator recomputes it on every layout
     * unless setTipsHolderPosition has supplied a fixed point.
     */
    private Point mTipsHolderPosition;
    private PopupWindow mPopupWindow;
    /**
     * Only one of mActivity and mContext is set, depending on the constructor used.
     * setViewsPosition takes whichever is non-null to measure the status bar.
     */
    private Activity mActivity;
    private Context mContext;
    private View mRootView;
    private BackgroundView mBackgroundView;
    private ViewGroup mTipsHolder;
    private ViewGroup mTipsContainer;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private Button mBtnDismiss;

    private ImageView mAnimView;    //For Animation Drawable
    private ImageView mTranslateAnimView;   //For Translate Animation

    private PopupWindow.OnDismissListener mDismissListener;
    /**
     * When true, the OK button is shown and is the way to close the popup. When false, the button
     * is hidden and any touch release closes the popup.
     */
    private Boolean useButtonDismiss = true;
    private Target mMainTarget = null;
    private Target mSecondTarget = null;
    /**
     * These visibility flags decide in show() whether each target is handed to the background view
     * for highlighting.
     */
    private Boolean mMainTargetVisible = true;
    private Boolean mSecondTargetVisible = true;
    private Boolean useCustomTipsHolderPosition = false;
    private FocusRegionType mDrawType = FocusRegionType.CIRCLE;
    /**
     * Only stored and returned here. Nothing in this class reads it.
     */
    private Boolean alreadyExecuted = false;
    private WindowManager mWindowManager;
    /**
     * Rotation in degrees, applied to the tips container during show() on API 11 and above.
     */
    private int mRotateDegree;
    private Drawable mBackgroundDrawable;

    //For Animation Drawable
    private Target mDrawableAnimTarget = null;
    private AnimationDrawable mDrawableAnim = null;

    //For Translate Animation
    private Target mTranslateAnimFromTarget = null;
    private Target mTranslateAnimToTarget = null;
    /**
     * Passed to setRepeatCount only when setViewsPosition rebuilds the animation. 0 plays the
     * movement once.
     */
    private int mTranslateAnimLoopCount = 0;
    /**
     * Duration of one pass of the translate animation in milliseconds.
     */
    private int mTranslateAnimDuration = 3000;
    private TranslateAnimation mTranslateAnim = null;

    /**
     * The layout is inflated against a throwaway LinearLayout with attachToRoot false, so the
     * root's layout params resolve without attaching it anywhere. The popup then fills the screen
     * with that root.
     */
    public TipsWindow(Activity activity) {
        mActivity = activity;

        mRotateDegree = 0;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = layoutInflater.inflate(R.layout.popup_window, new LinearLayout(mActivity), false);


        mPopupWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

        mBackgroundView = mRootView.findViewById(R.id.tips_background);
        mTipsHolder = mRootView.findViewById(R.id.tips_holder);
        mTipsContainer = mRootView.findViewById(R.id.tips_container);
        mTitleView = mRootView.findViewById(R.id.tips_tv_title);
        mDescriptionView = mRootView.findViewById(R.id.tips_tv_description);
        mBtnDismiss = mRootView.findViewById(R.id.tips_btn_OK);

        // For animation drawable and translate animation
        mAnimView = mRootView.findViewById(R.id.tips_animation);
        mTranslateAnimView = mRootView.findViewById(R.id.tips_translate_anim);
    }


    /**
     * Mirrors the Activity constructor but keeps only a Context, so mActivity stays null.
     */
    public TipsWindow(Context context) {
        mContext = context;
        mRotateDegree = 0;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = layoutInflater.inflate(R.layout.popup_window, new LinearLayout(mContext), false);

        mPopupWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mBackgroundView = mRootView.findViewById(R.id.tips_background);
        mTipsHolder = mRootView.findViewById(R.id.tips_holder);
        mTipsContainer = mRootView.findViewById(R.id.tips_container);
        mTitleView = mRootView.findViewById(R.id.tips_tv_title);
        mDescriptionView = mRootView.findViewById(R.id.tips_tv_description);
        mBtnDismiss = mRootView.findViewById(R.id.tips_btn_OK);

        // For animation drawable and translate animation
        mAnimView = mRootView.findViewById(R.id.tips_animation);
        mTranslateAnimView = mRootView.findViewById(R.id.tips_translate_anim);
    }


    /**
     * The drawable is shown only if both it and the target are non-null when show() runs. After
     * layout, it is centred on the target's point.
     */
    public void setAnimationDrawable(AnimationDrawable anim, Target target) {
        mDrawableAnim = anim;
        mDrawableAnimTarget = target;
    }

    public AnimationDrawable getAnimationDrawable() {
        return mDrawableAnim;
    }

    /**
     * Both targets must be non-null because their points are read here. The animation moves by the
     * difference between the two points; from (100,200) to (300,250) gives a shift of 200 right
     * and 50 down. The loop count is stored but not applied here. show() rebuilds the animation
     * from refreshed points and applies the count then.
     */
    public void setTranslateAnimation(Drawable drawable, Target fromTarget, Target toTarget, int loopCount, int duration) {
        mTranslateAnimView.setImageDrawable(drawable);
        mTranslateAnimFromTarget = fromTarget;
        mTranslateAnimToTarget = toTarget;
        mTranslateAnimLoopCount = loopCount;
        mTranslateAnimDuration = duration;
        mTranslateAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, mTranslateAnimToTarget.getPoint().x - mTranslateAnimFromTarget.getPoint().x,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, mTranslateAnimToTarget.getPoint().y - mTranslateAnimFromTarget.getPoint().y
        );
        mTranslateAnim.setDuration(mTranslateAnimDuration);
    }

    public TranslateAnimation getTranslateAnimation() {
        return mTranslateAnim;
    }

    public void setAlreadyExecuted(Boolean executed) {
        alreadyExecuted = executed;
    }

    public Boolean getAlreadyExecuted() {
        return alreadyExecuted;
    }

    public void setButtonDismiss(Boolean use) {
        useButtonDismiss = use;
    }

    public Boolean getButtonDismiss() {
        return useButtonDismiss;
    }

    /**
     * Once called, automatic positioning stays off for every later show(), because nothing in this
     * class sets the flag back to false.
     */
    public void setTipsHolderPosition(Point point) {
        useCustomTipsHolderPosition = true;
        mTipsHolderPosition = point;
    }

    public Point getTipsHolderPosition() {
        return mTipsHolderPosition;
    }

    public void setDrawType(FocusRegionType drawType) {
        mDrawType = drawType;
    }

    public FocusRegionType getDrawType() {
        return mDrawType;
    }

    public ViewGroup getTipsHolder() {
        return mTipsHolder;
    }

    /**
     * Passing no text views means setTitle and setDescription do nothing afterwards.
     */
    public void setTipsHolder(ViewGroup tipsHolder) {
        setTipsHolder(tipsHolder, null, null);
    }

    /**
     * The old holder is removed from the container and the new one is inserted at index 0, so it
     * comes before the container's other children. The title and description views are replaced
     * even when null, which turns the text setters into no-ops.
     */
    public void setTipsHolder(ViewGroup tipsHolder, TextView titleTextView, TextView descTextView) {
        if (mTipsHolder != null) {
            mTipsContainer.removeView(mTipsHolder);
        }
        mTipsContainer.addView(tipsHolder, 0);
        mTipsHolder = tipsHolder;
        mTitleView = titleTextView;
        mDescriptionView = descTextView;
    }

    public void setTitle(CharSequence charSequence) {
        if (mTitleView != null) {
            mTitleView.setText(charSequence);
        }
    }

    public void setTitle(Spannable charSequence) {
        if (mTitleView != null) {
            mTitleView.setText(charSequence);
        }
    }

    public void setDescription(CharSequence charSequence) {
        if (mDescriptionView != null) {
            mDescriptionView.setText(charSequence);
        }
    }

    /**
     * Html.fromHtml parses markup in the string, such as font colour tags, into styled text.
     */
    public void setDescriptionForChangeTextColor(String charSequence) {
        if (mDescriptionView != null) {
            mDescriptionView.setText(Html.fromHtml(charSequence));
        }
    }

    public void setDescription(Spannable charSequence) {
        if (mDescriptionView != null) {
            mDescriptionView.setText(charSequence);
        }
    }

    public void setMainTarget(Target target) {
        mMainTarget = target;
    }

    public Target getMainTarget() {
        return mMainTarget;
    }

    public void setMainTargetVisible(Boolean visible) {
        mMainTargetVisible = visible;
    }

    public Boolean getMainTargetVisible() {
        return mMainTargetVisible;
    }

    public void setSecondTarget(Target target) {
        mSecondTarget = target;
    }

    public Target getSecondTarget() {
        return mSecondTarget;
    }

    public void setSecondTargetVisible(Boolean visible) {
        mSecondTargetVisible = visible;
    }

    public Boolean getSecondTargetVisible() {
        return mSecondTargetVisible;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mBackgroundDrawable = drawable;
    }


    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * The caller's listener runs first. Then a frame animation is stopped and its view hidden, and
     * any translate animation is cleared from its view.
     */
    @Override
    public void onDismiss() {
        if (mDismissListener != null) mDismissListener.onDismiss();
        if (mDrawableAnim != null) {
            if (mDrawableAnim.isRunning()) mDrawableAnim.stop();
            mAnimView.setVisibility(View.GONE);
        }
        if (mTranslateAnimView.getAnimation() != null) mTranslateAnimView.clearAnimation();
    }

    /**
     * Runs in show() and again before each background draw, so every step must be safe to repeat.
     * Each call replaces the listeners instead of adding more.
     */
    private void setPopupWindow() {
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);


        // On API 22 and above the popup is not attached to the decor frame, so it can cover the
        // system bars as well.
        if (Build.VERSION.SDK_INT >= 22) {
            mPopupWindow.setAttachedInDecor(false);
        }

        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Below API 23 the default window type is kept. API 23–25 uses TYPE_SYSTEM_ALERT, and 26
        // and above uses TYPE_APPLICATION_OVERLAY, because the system alert types are deprecated
        // for apps from API 26.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26) {
            mPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else if (Build.VERSION.SDK_INT >= 26) {
            mPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        // Returning false lets every touch continue to the popup's views. Only when button
        // dismissal is off does a touch release also close the popup.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !useButtonDismiss) {
                    mPopupWindow.dismiss();
                    v.performClick();
                }

                return false;
            }
        });

        // An empty BitmapDrawable is set when none was given, because older PopupWindow versions
        // handle outside touches and the back key only when a background is present.
        if (mBackgroundDrawable == null) {
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            mPopupWindow.setBackgroundDrawable(mBackgroundDrawable);
        }

        mPopupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Reflect);
        // Routes the popup's dismissal to this class's onDismiss, which in turn calls the caller's
        // listener.
        mPopupWindow.setOnDismissListener(this);

        if (useButtonDismiss) {
            mBtnDismiss.setVisibility(View.VISIBLE);
            mBtnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            mBtnDismiss.setVisibility(View.GONE);
        }
    }

    /**
     * Closing the popup triggers onDismiss through the listener registered in setPopupWindow.
     */
    public void dismiss() {
        mPopupWindow.dismiss();


    }

    /**
     * The usable height is the screen height minus the status bar. If it exceeds the width, the
     * vertical calculator is used and the text is capped at the width minus twice its PADDING.
     * Otherwise the horizontal calculator is used and the text is capped at half the width. For
     * example, 1080x1920 with a 72 px status bar gives 1848 > 1080, so vertical. 1920x1080 gives
     * 1008 < 1920, so horizontal with a 960 px text cap.
     */
    private void setViewsPosition() {
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        int actuallyHeight = screenHeight - Utility.getStatusBarHeight(mActivity==null ? mContext:mActivity);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!useCustomTipsHolderPosition) {
            if (actuallyHeight > screenWidth) {
                if (mTitleView != null)
                    mTitleView.setMaxWidth(screenWidth - (VerticalPositionCalculator.PADDING * 2));
                if (mDescriptionView != null)
                    mDescriptionView.setMaxWidth(screenWidth - (VerticalPositionCalculator.PADDING * 2));
                mTipsHolderPosition = new VerticalPositionCalculator(mMainTarget, screenWidth, actuallyHeight, mTipsContainer).getContainerPosition();
            } else {
                if (mTitleView != null)
                    mTitleView.setMaxWidth(screenWidth / 2);
                if (mDescriptionView != null)
                    mDescriptionView.setMaxWidth(screenWidth / 2);

                mTipsHolderPosition = new HorizontalPositionCalculator(mMainTarget, screenWidth, actuallyHeight, mTipsContainer).getContainerPosition();
            }
        }

        // The computed or custom point becomes the container's left and top margins within the
        // RelativeLayout.
        if (mTipsContainer != null) {
            params.setMargins(mTipsHolderPosition.x, mTipsHolderPosition.y, 0, 0);
            mTipsContainer.setLayoutParams(params);
        }

        // Show the view for the drawable animation
        if (mDrawableAnim != null && mDrawableAnimTarget != null) {
            mAnimView.setImageDrawable(mDrawableAnim);
            mAnimView.setVisibility(View.VISIBLE);
        }

        // Rebuild the TranslateAnimation from the refreshed target points
        if (mTranslateAnim != null && mTranslateAnimFromTarget != null && mTranslateAnimToTarget != null) {
            // The animation is rebuilt because show() has just refreshed the target points, which
            // may have moved since setTranslateAnimation ran. This is also where the loop count
            // takes effect.
            mTranslateAnim = null;
            mTranslateAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, mTranslateAnimToTarget.getPoint().x - mTranslateAnimFromTarget.getPoint().x,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, mTranslateAnimToTarget.getPoint().y - mTranslateAnimFromTarget.getPoint().y
            );
            mTranslateAnim.setDuration(mTranslateAnimDuration);
            mTranslateAnim.setRepeatCount(mTranslateAnimLoopCount);

            mTranslateAnimView.setVisibility(View.VISIBLE);
        }

        // View sizes are known only after layout, so the animation views are centred on their
        // targets in a one-time global layout callback. Because setViewsPosition runs before each
        // draw, each call adds a fresh callback.
        ViewTreeObserver observer = mRootView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Position the animation views after layout
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Removing the listener on its first call stops it from repositioning the
                        // views on every later layout pass.
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if (mDrawableAnim != null && mDrawableAnimTarget != null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The view is centred on the target. A target at (500,800) with a 100x60
                        // view gives margins (450,770).
                        params.setMargins(mDrawableAnimTarget.getPoint().x - (mAnimView.getWidth() / 2), mDrawableAnimTarget.getPoint().y - (mAnimView.getHeight() / 2), 0, 0);
                        mAnimView.setLayoutParams(params);
                    }

                    if (mTranslateAnim != null && mTranslateAnimFromTarget != null && mTranslateAnimToTarget != null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(mTranslateAnimFromTarget.getPoint().x - (mTranslateAnimView.getMeasuredWidth() / 2), mTranslateAnimFromTarget.getPoint().y - (mTranslateAnimView.getMeasuredHeight() / 2), 0, 0);
                        mTranslateAnimView.setLayoutParams(params);
                        // setAnimation only attaches the animation. It is started by the delayed
                        // runnable in show().
                        mTranslateAnimView.setAnimation(mTranslateAnim);
                    }
                }
            });
        }

    }

    /**
     * Targets are refreshed first so that the highlight, the tips position and the animation paths
     * all use current points. After that, the background gets its targets and the popup is
     * configured and laid out.
     */
    public void show() {
        if (mMainTarget != null) mMainTarget.refreshTarget();
        if (mSecondTarget != null) mSecondTarget.refreshTarget();
        if (mTranslateAnimFromTarget != null) mTranslateAnimFromTarget.refreshTarget();
        if (mTranslateAnimToTarget != null) mTranslateAnimToTarget.refreshTarget();
        if (mDrawableAnimTarget != null) mDrawableAnimTarget.refreshTarget();

        mBackgroundView.setDrawType(mDrawType);
        if (mMainTargetVisible) mBackgroundView.setTarget(mMainTarget);
        if (mSecondTargetVisible) mBackgroundView.setSecondTarget(mSecondTarget);

        setPopupWindow();
        setViewsPosition();
        // Repeats popup setup and layout before every background draw, so positions follow any
        // change between draws.
        mBackgroundView.setOnBeforeDrawListener(new BeforeOnDrawInterface() {
            @Override
            public void OnBeforeDraw(Context context) {
                setPopupWindow();
                setViewsPosition();
            }
        });

        if (Build.VERSION.SDK_INT >= 11) mTipsContainer.setRotation(mRotateDegree);

        // The background is redrawn only when there is at least one target to highlight.
        if (mMainTarget != null || mSecondTarget != null) mBackgroundView.postInvalidate();

        // Shown at (0,0) with no gravity over the background view's window, so the full-screen
        // popup covers the whole display.
        mPopupWindow.showAtLocation(mBackgroundView, Gravity.NO_GRAVITY, 0, 0);

        // new Handler() binds to the calling thread's looper, so show() must run on a looper
        // thread such as the main thread. The animations start 500 ms after the popup is shown.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Start drawable animations
                        if (mDrawableAnim != null) {
                            mDrawableAnim.start();
                            // A one-shot animation stops on its last frame, so its completion is
                            // polled to hide the view once it finishes.
                            if (mDrawableAnim.isOneShot()) {
                                checkDrawableAnimDone(mDrawableAnim);
                            }
                        }

                        // Start translate animations
                        if (mTranslateAnim != null) {
                            mTranslateAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Runs after the final repeat, so the moving image disappears
                                    // once its whole run is over.
                                    mTranslateAnimView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }
                            });

                            mTranslateAnimView.startAnimation(mTranslateAnim);
                        }
                    }
                }, 500);
    }

    /**
     * Every 300 ms this compares the current frame with the last frame; with 10 frames that is
     * getFrame(9). On a match the animation stops and its view is hidden. If the last frame has
     * not been reached and the animation is no longer running, for example after onDismiss stopped
     * it, polling ends.
     */
    private void checkDrawableAnimDone(final AnimationDrawable animDrawable) {
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (animDrawable.getCurrent() == animDrawable.getFrame(animDrawable.getNumberOfFrames() - 1)) {
                            animDrawable.stop();
                            mAnimView.setVisibility(View.GONE);
                        } else if (animDrawable.isRunning()) {
                            checkDrawableAnimDone(animDrawable);
                        }
                    }
                }, 300);
    }


    /**
     * Takes effect on the next show(), where it is applied to the tips container.
     */
    public void setRotationDegree(int degree) {
        mRotateDegree = degree;
    }

    public int getRotationDegree() {
        return mRotateDegree;
    }

    /**
     * Delegated to the background view, which draws the highlight using this size.
     */
    public void setRoundSize(int roundSize) {
        mBackgroundView.setRoundSize(roundSize);
    }

    public int getRoundSize() {
        return mBackgroundView.getRoundSize();
    }


}
