/*
 * The behaviour exists from construction, so callbacks can be added before attachToLayout puts the
 * sheet into a CoordinatorLayout. Callers then find the sheet by the id from
 * getBottomSheetResIdentifier to fill it. The scrollable view's padding is recomputed when that
 * view is registered and on each sheet state change, not while the sheet slides.
 */
package prilatia.net.optixapp.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Adds a bottom sheet container to a CoordinatorLayout. While the sheet shows, a registered
 * scrollable view gets bottom padding of the peek height, so its last rows stay reachable.
 */
public class BottomSheetDelegate {

    private final Activity activity;
    private final BottomSheetBehavior<FrameLayout> behaviour = new BottomSheetBehavior<>();
    /**
     * Generated at runtime, so it does not clash with ids from layout files.
     */
    private final int sheetId = View.generateViewId();
    private View scrollableElement;

    public BottomSheetDelegate(Activity activity) {
        this.activity = activity;
        behaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                updateScrollableOffset();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    public void attachToLayout(CoordinatorLayout parent) {
        FrameLayout sheet = new FrameLayout(activity);
        sheet.setId(sheetId);
        sheet.setBackgroundColor(Color.WHITE);
        // 8dp of elevation in pixels; for example, 24 pixels at density 3.
        sheet.setElevation(activity.getResources().getDisplayMetrics().density * 8);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Putting the behaviour on the layout params lets the CoordinatorLayout drive the sheet's
        // position.
        params.setBehavior(behaviour);
        parent.addView(sheet, params);
    }

    public BottomSheetBehavior<FrameLayout> getBehaviour() {
        return behaviour;
    }

    public void addBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        behaviour.addBottomSheetCallback(callback);
    }

    public int getBottomSheetResIdentifier() {
        return sheetId;
    }

    public void setSheetOffsetForScrollableElement(View view) {
        scrollableElement = view;
        // With clipping to padding off, content still draws in the padded band and can scroll
        // behind the sheet.
        if (view instanceof ViewGroup) ((ViewGroup) view).setClipToPadding(false);
        updateScrollableOffset();
    }

    private void updateScrollableOffset() {
        if (scrollableElement == null) return;
        // Hidden gives 0; otherwise a peek height of 200 pixels gives 200, and a negative value,
        // as with the automatic peek height, gives 0.
        int bottom = behaviour.getState() == BottomSheetBehavior.STATE_HIDDEN ? 0 : Math.max(0, behaviour.getPeekHeight());
        scrollableElement.setPadding(scrollableElement.getPaddingLeft(), scrollableElement.getPaddingTop(),
                scrollableElement.getPaddingRight(), bottom);
    }
}
