/*
 * A radio button that draws a red circle with a white count over its top-right corner.
 * setBadgeNumber clamps negative numbers to 0 and redraws. onDraw skips the badge at 0 and shows
 * "99+" above 99.
 */
package ak.im.ui.view.BadgeRadioButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/** A bottom-bar tab with a red unread count in its top-right corner (none when 0). */
public class BadgeRadioButton extends AppCompatRadioButton {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeNumber;

    public BadgeRadioButton(Context context) {
        this(context, null);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // This is 10 sp in pixels, and the same value is used as the circle's radius. The badge
        // therefore grows with the user's font size.
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBadgeNumber(int number) {
        badgeNumber = Math.max(number, 0);
        invalidate();
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeNumber <= 0) return;
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        float r = textPaint.getTextSize();
        // The centre sits one radius in from the right and top padding edges, so the circle just
        // touches them.
        float cx = getWidth() - r - getPaddingRight();
        float cy = r + getPaddingTop();
        canvas.drawCircle(cx, cy, r, badgePaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // far enough to centre the glyphs on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
