/*
 * An image view that shows its drawable fit-centered and lets the user pinch-zoom between 1x and
 * 4x, drag the zoomed image, swipe sideways at normal zoom to run the previous or next callbacks,
 * and tap to click. Each touch event goes first to the scale detector and then to the action
 * switch. Both paths change the shared zoom and pan offset and then call clamp. onDraw applies
 * that offset and scales about the view center.
 */
package pl.com.privovan.exprez;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomPhotoView extends ImageView {
    private final ScaleGestureDetector detector;
    /**
     * x and y are the pan offset in view pixels; lastX and lastY hold the previous pointer
     * position, and startX and startY the down position used to tell swipes from taps.
     */
    private float zoom = 1f, x, y, lastX, lastY, startX, startY;
    private boolean pinched;
    Runnable previous, next;

    ZoomPhotoView(Context c) {
        super(c);
        setScaleType(ScaleType.FIT_CENTER);
        detector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector d) {
                // Example: zoom 3 with scale factor 2 gives 6, which is capped to 4, so ratio is
                // 4/3.
                float zoomed = Math.max(1f, Math.min(4f, zoom * d.getScaleFactor()));
                float ratio = zoomed / zoom;
                // keep the focus point in place while scaling
                float px = d.getFocusX() - getWidth() / 2f;
                float py = d.getFocusY() - getHeight() / 2f;
                x = px + (x - px) * ratio;
                y = py + (y - py) * ratio;
                zoom = zoomed;
                clamp();
                return true;
            }
        });
        detector.setQuickScaleEnabled(false);
    }

    void resetZoom() {
        zoom = 1f;
        x = y = 0f;
        invalidate();
    }

    // Limits the pan offset so the scaled image never leaves the view edges.
    private void clamp() {
        float iw = getWidth();
        float ih = getHeight();
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            // Example: a 1000x800 view with a 500x500 drawable gives scale 1.6 and an 800x800
            // image; at zoom 2 this allows mx 300 and my 400.
            float scale = Math.min(iw / getDrawable().getIntrinsicWidth(), ih / getDrawable().getIntrinsicHeight());
            iw = getDrawable().getIntrinsicWidth() * scale;
            ih = getDrawable().getIntrinsicHeight() * scale;
        }
        float mx = Math.max(0f, (iw * zoom - getWidth()) / 2f);
        float my = Math.max(0f, (ih * zoom - getHeight()) / 2f);
        x = Math.max(-mx, Math.min(mx, x));
        y = Math.max(-my, Math.min(my, y));
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.scale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    public boolean onTouchEvent(MotionEvent e) {
        detector.onTouchEvent(e);
        float tx = e.getX(), ty = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This keeps a parent from taking over drags meant for panning or swiping.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = startX = tx;
                lastY = startY = ty;
                pinched = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() == 1 && zoom > 1f) {
                    x += tx - lastX;
                    y += ty - lastY;
                    clamp();
                }
                // The last position is updated even when no pan happens, so a later pan does not
                // jump.
                lastX = tx;
                lastY = ty;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue tracking from the pointer that stays down
                int keep = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(keep);
                lastY = e.getY(keep);
                break;
            case MotionEvent.ACTION_UP:
                float dx = tx - startX, dy = ty - startY;
                // horizontal swipe at normal zoom switches photos, a small tap counts as a click
                if (!pinched && zoom == 1f && Math.abs(dx) >= 48 * getResources().getDisplayMetrics().density && Math.abs(dx) > Math.abs(dy) * 1.3) {
                    Runnable r = dx < 0 ? next : previous;
                    if (r != null) r.run();
                } else if (!pinched && Math.abs(dx) < 8 && Math.abs(dy) < 8) performClick();
                break;
        }
        return true;
    }

    public boolean performClick() { return super.performClick(); }
}
