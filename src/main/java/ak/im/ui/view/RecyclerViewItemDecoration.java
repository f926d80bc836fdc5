package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/** A coloured divider under every row of a list, with optional left and right margins. */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final Builder config;

    public RecyclerViewItemDecoration(Context context, Builder config) {
        this.config = config;
        paint.setColor(ContextCompat.getColor(context, config.colorRes));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, config.height);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft() + config.marginLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - config.marginRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + config.height, paint);
        }
    }

    /** Divider settings; {@link #build()} hands them to the decoration. */
    public static class Builder {
        private int colorRes = android.R.color.darker_gray;
        private int height = 1;
        private int marginLeft;
        private int marginRight;

        public static Builder newBuilder() {
            return new Builder();
        }

        /** 1 px grey, edge to edge. */
        public static Builder defaultZeroMarginBuilder() {
            return new Builder().setMarginLeft(0).setMarginRight(0);
        }

        public Builder setColor(@ColorRes int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        /** Divider height in px. */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public Builder setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }

        public Builder build() {
            return this;
        }
    }
}
