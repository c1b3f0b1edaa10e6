package pl.com.privovan.exprez;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomPhotoViewTest {
    private ZoomPhotoView view;
    private final List<String> ran = new ArrayList<>();
    private long time = SystemClock.uptimeMillis();

    @Before
    public void lay() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        view = new ZoomPhotoView(parent.getContext());
        // A 500 × 500 photo fit into a 1000 × 800 view shows at 800 × 800.
        view.setImageDrawable(new BitmapDrawable(parent.getResources(), Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 800);
        view.previous = () -> ran.add("previous");
        view.next = () -> ran.add("next");
        view.setOnClickListener(clicked -> ran.add("click"));
    }

    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int index = 0; index < count; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = xy[2 * index];
            coords[index].y = xy[2 * index + 1];
        }
        time += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private float state(String name) throws Exception {
        Field field = ZoomPhotoView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(view);
    }

    private void pinch(float... spans) {
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 500, 400, 500 + spans[0], 400);
        for (float span : spans) touch(MotionEvent.ACTION_MOVE, 500, 400, 500 + span, 400);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 500, 400, 500 + spans[spans.length - 1], 400);
        touch(MotionEvent.ACTION_UP, 500, 400);
    }

    @Test
    public void pinchZoomsUpToFourTimes() throws Exception {
        pinch(200, 400, 800);
        assertEquals(2f, state("zoom"), 0.01f);
        pinch(200, 400, 800, 1600);
        assertEquals(4f, state("zoom"), 0.01f);
        assertEquals(List.of(), ran);
    }

    @Test
    public void dragPansOnlyWhenZoomedWithinTheImage() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_MOVE, 510, 450);
        touch(MotionEvent.ACTION_UP, 510, 450);
        assertEquals(0f, state("x"), 0f);
        assertEquals(0f, state("y"), 0f);
        pinch(200, 400, 800);
        float x = state("x"), y = state("y");
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_MOVE, 520, 410);
        assertEquals(x + 20, state("x"), 0.01f);
        assertEquals(y + 10, state("y"), 0.01f);
        // At zoom 2 the 800 × 800 image shows at 1600 × 1600: 300 to each side, 400 up and down.
        touch(MotionEvent.ACTION_MOVE, -3000, -3000);
        touch(MotionEvent.ACTION_UP, -3000, -3000);
        assertEquals(-300f, state("x"), 0.01f);
        assertEquals(-400f, state("y"), 0.01f);
        assertEquals(List.of(), ran);
    }

    @Test
    public void swipeAtNormalZoomTurnsPhotosAndTapClicks() {
        touch(MotionEvent.ACTION_DOWN, 600, 400);
        touch(MotionEvent.ACTION_UP, 400, 420);
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_UP, 600, 380);
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_UP, 503, 402);
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_UP, 540, 600);
        assertEquals(List.of("next", "previous", "click"), ran);
    }
}
