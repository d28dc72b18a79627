/*
 * An Animation that rotates the animated view's matrix about the Y axis through a Camera, pivoting
 * on the centre that initialize records. At the halfway point it swaps the visibility of the two
 * views and shifts the angle back by 180 degrees. The first half therefore turns the front from
 * flat to edge-on, and the second half turns the back from edge-on to flat.
 */
package prilatia.net.optixapp.utilities;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card around its vertical axis: the front view turns away, then the back view turns in.
 */
public class FlipAnimation extends Animation {

    private final View fromView;
    private final View toView;
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: at time 0.75 the angle is 135, minus 180 gives -45, halfway from edge-on (-90)
        // to flat (0).
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Translating before and after moves the rotation pivot from the top-left corner to the
        // centre stored by initialize.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
