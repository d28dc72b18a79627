/*
 * Builds a square ARGB bitmap and fills a circle spanning it with a colour chosen from a fixed
 * palette by user id, so the same id always gets the same colour. It then draws the upper-cased
 * initials in bold white at the centre, with the text size converted from sp using the context's
 * display metrics.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

/**
 * Draws a round avatar with the initials, in a background colour that stays the same per user.
 */
public final class InitialAvatarImage {

    private static final int[] COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFF4511E, 0xFF8E24AA, 0xFF00897B, 0xFF6D4C41, 0xFF3949AB, 0xFFD81B60
    };

    private InitialAvatarImage() {
    }

    public static Bitmap getBitmapFromInitial(Context context, int userId, String initials, int sizePx, int textSizeSp) {
        // A size below 1 becomes 1, as createBitmap rejects zero or negative sizes.
        int size = Math.max(sizePx, 1);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Taking abs after the remainder keeps negative ids in range: id -3 gives -3 % 8 = -3, so
        // index 3.
        paint.setColor(COLORS[Math.abs(userId % COLORS.length)]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.getResources().getDisplayMetrics()));
        String text = initials == null ? "" : initials.toUpperCase();
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs are centred vertically.
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
