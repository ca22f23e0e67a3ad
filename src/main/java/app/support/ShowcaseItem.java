/*
 * Puts a full-window view on the activity's decor view and keeps it aimed at a target. Before each
 * frame, onPreDraw asks the PointProvider for the point. A missing point removes the view and
 * reports failure; a point that changes the cling's bounds triggers new text placement and a
 * redraw. onDraw paints the dimmed background with the cling's hole into an offscreen bitmap, then
 * draws the text over it. A tap fades the view out, removes it and reports the finish.
 */
package app.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * A showcase: a dark overlay over the whole window, with a hole at the target's point marked by
 * the cling ({@link ClingHighlight}), and a title and body beside it ({@link TooltipTextRenderer}).
 * Its listener hears onProgress when it is shown, onFinish once a tap has faded it out, and
 * onFailure if the target has no point, in which case it is not shown.
 */
public final class ShowcaseItem extends View implements ViewTreeObserver.OnPreDrawListener {

    /**
     * How the text is placed beside the highlight.
     */
    public static final class Options {
        public boolean centerText;
    }

    private static final float RADIUS_DP = 38f;
    private static final int FADE_OUT_MS = 300;

    /** The highlighted point, in window coordinates. */
    public float x;
    public float y;
    /** With this set, a point of 1000000 means no target, and the text ignores the highlight. */
    public boolean hidesWithoutPosition;
    public Options options;

    private final PointProvider target;
    private final Listener listener;
    private final float scale;
    private final ClingRenderer highlight;
    private final TourView text;
    private Bitmap buffer;
    private boolean rebuildText;

    private ShowcaseItem(Activity activity, PointProvider target, String title, String body, float scale,
            Listener listener) {
        super(activity);
        this.target = target;
        // Listener.NONE stands in for a null listener, so later calls need no null checks.
        this.listener = listener != null ? listener : Listener.NONE;
        // A scale of 0 or below becomes 1.
        this.scale = scale > 0f ? scale : 1f;
        highlight = new ClingHighlight(getResources(), getResources().getColor(R.color.showcase_highlight));
        text = new TooltipTextRenderer(getResources().getDisplayMetrics().density, highlight);
        text.setTitleStyle(activity, R.style.ShowcaseTitle);
        text.setSubtitleStyle(activity, R.style.ShowcaseBody);
        text.setTitleText(title);
        text.setSubtitleText(body);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the click listener first keeps a second tap during the fade from
                // starting another fade and a second onFinish.
                setOnClickListener(null);
                AnimationHelper.animateAlpha(ShowcaseItem.this, FADE_OUT_MS, new AnimationHelper.Callback() {
                    @Override
                    public void onFinished() {
                        // Removal comes before onFinish, so the listener sees the view already
                        // gone.
                        remove();
                        ShowcaseItem.this.listener.onFinish();
                    }
                }).start();
            }
        });
    }

    /**
     * Shows a showcase over the activity's window. A scale of 0 is the cling's own size.
     */
    public static ShowcaseItem show(Activity activity, PointProvider target, String title, String body,
            float scale, Listener listener) {
        ShowcaseItem item = new ShowcaseItem(activity, target, title, body, scale, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(item,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Aiming starts with the next frame, while onProgress is called at once, before any frame
        // is drawn.
        item.getViewTreeObserver().addOnPreDrawListener(item);
        item.listener.onProgress(item);
        return item;
    }

    private void remove() {
        // Taking out the pre-draw listener stops further target lookups for a view that is gone.
        getViewTreeObserver().removeOnPreDrawListener(this);
        ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Follows the target before each frame, so that a target that scrolls is still pointed at.
     */
    @Override
    public boolean onPreDraw() {
        Point point;
        try {
            point = target.getPoint();
        } catch (RuntimeException e) {
            // A target whose view is missing, such as an action bar target without an action bar.
            point = null;
        }
        if (point == null) {
            remove();
            listener.onFailure(this);
            // Returning false cancels this frame's drawing.
            return false;
        }
        x = point.x;
        y = point.y;
        // Text is placed again only when updateBounds returns true; otherwise the frame is drawn
        // with the last placement.
        if (highlight.updateBounds(x, y, scale)) {
            text.calculateTextPosition(getWidth(), getHeight(), this, 0);
            rebuildText = true;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is made anew only when the view's size differs from it, for example after a
        // rotation; otherwise each frame reuses it.
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // The hole is cleared in a buffer of its own, so that it shows the window below.
        buffer.eraseColor(getResources().getColor(R.color.showcase_background));
        // The radius is 38 dp converted to pixels, so at density 2 it is 76 px.
        highlight.draw(new Canvas(buffer), x, y, scale, RADIUS_DP * getResources().getDisplayMetrics().density);
        canvas.drawBitmap(buffer, 0, 0, null);
        // rebuildText asks the renderer to redo its layout once after a new placement, and is
        // cleared after the frame.
        text.drawOverlay(canvas, rebuildText);
        rebuildText = false;
    }
}
