/*
 * Turns a picked image into JPEG bytes of at most 350 × 1024 = 358,400 bytes. It decodes with the
 * longest side capped at 1600 pixels, draws the image onto a white bitmap and tries qualities 82,
 * 72 and 62. If none fits, it shrinks each side to 80% and tries again.
 */
package pl.com.privovan.exprez;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

final class ChatPhoto {
    static byte[] prepare(Context context, Uri uri) throws Exception {
        ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
        Bitmap decoded = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            // Rejects images over 50,000,000 pixels; the long cast keeps the product from
            // overflowing int.
            if (width * (long) height > 50_000_000) throw new IllegalArgumentException("Za duży obraz");
            // A 4000 × 3000 photo gets scale 0.4 and decodes at 1600 × 1200, while smaller images
            // keep scale 1.
            float scale = Math.min(1, 1600f / Math.max(width, height));
            decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        Bitmap bitmap = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill makes transparent areas white, since JPEG has no alpha channel.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        try {
            while (true) {
                for (int quality: new int[] {82, 72, 62}) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    if (output.size() <= 350 * 1024) return output.toByteArray();
                }
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * .8)),
                Math.max(1, (int) (bitmap.getHeight() * .8)), true);
                bitmap.recycle();
                bitmap = smaller;
            }
        } finally { bitmap.recycle(); }
    }
}
