package pl.com.privovan.exprez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPhotoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bitmap prepared(Bitmap picked) throws Exception {
        File file = File.createTempFile("picked", ".png", context.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(file)) { picked.compress(Bitmap.CompressFormat.PNG, 100, output); }
        byte[] jpeg = ChatPhoto.prepare(context, Uri.fromFile(file));
        assertTrue(jpeg.length <= 358_400);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        return result;
    }

    @Test
    public void largeNoisyPhotoShrinksUnderTheLimit() throws Exception {
        int[] pixels = new int[4000 * 3000];
        Random random = new Random(1);
        for (int index = 0; index < pixels.length; index++) pixels[index] = 0xff000000 | random.nextInt(0x1000000);
        Bitmap result = prepared(Bitmap.createBitmap(pixels, 4000, 3000, Bitmap.Config.ARGB_8888));
        assertTrue(Math.max(result.getWidth(), result.getHeight()) <= 1600);
        assertEquals(4f / 3, result.getWidth() / (float) result.getHeight(), 0.01f);
    }

    @Test
    public void transparentAreasTurnWhite() throws Exception {
        Bitmap picked = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) picked.setPixel(x, y, Color.BLUE);
        Bitmap result = prepared(picked);
        assertEquals(200, result.getWidth());
        int clear = result.getPixel(40, 50), blue = result.getPixel(160, 50);
        assertTrue(Color.red(clear) > 245 && Color.green(clear) > 245 && Color.blue(clear) > 245);
        assertTrue(Color.red(blue) < 10 && Color.blue(blue) > 245);
    }
}
