// Stand-in for the Android Wear UI library's android.support.wearable.view.WatchViewStub (not served by Maven):
// a FrameLayout that, once attached to its window, inflates its rectLayout (or roundLayout on a round screen)
// attribute into itself and then tells its OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int rectLayout;
    private final int roundLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, de.allara.dipit.R.styleable.WatchViewStub);
        rectLayout = a.getResourceId(de.allara.dipit.R.styleable.WatchViewStub_rectLayout, 0);
        roundLayout = a.getResourceId(de.allara.dipit.R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener onLayoutInflatedListener) {
        listener = onLayoutInflatedListener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inflated) {
            inflated = true;
            // This stub reads roundness from the configuration once, on first attach, while the
            // library's WatchViewStub takes it from the window insets it receives.
            boolean round = getResources().getConfiguration().isScreenRound();
            int layout = round && roundLayout != 0 ? roundLayout : rectLayout;
            if (layout == 0) {
                layout = roundLayout;
            }
            if (layout == 0) {
                throw new IllegalStateException("WatchViewStub needs a rectLayout or roundLayout");
            }
            removeAllViews();
            LayoutInflater.from(getContext()).inflate(layout, this, true);
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }
}
