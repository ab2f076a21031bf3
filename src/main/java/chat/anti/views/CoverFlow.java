/*
 * Turns each child and pushes it back by how far its centre lies from the gallery's centre,
 * computed on each draw in getChildStaticTransformation. Every constructor switches static
 * transformations on, which is what makes the Gallery call that method. A single Camera is shared
 * by all children and saved and restored around each use.
 */
package chat.anti.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal Gallery whose side items turn away and shrink the farther they are from the
 * centre, so the selected item faces the user.
 */
public class CoverFlow extends Gallery {

    /**
     * Largest turn in degrees, reached by a child one item width or more from the centre.
     */
    private static final int MAX_ROTATION = 50;
    /**
     * Largest camera z distance, reached at the same offset.
     */
    private static final float MAX_DEPTH = 120f;

    private final Camera camera = new Camera();

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        int centre = getWidth() / 2;
        int childCentre = child.getLeft() + child.getWidth() / 2;
        // At least 1, so a child with width 0 doesn't give an infinite or NaN offset. Example:
        // gallery 600 wide, child 200 wide at left 100: child centre 200, offset 0.5, so the child
        // turns 25 degrees and moves 60 back.
        int childWidth = Math.max(child.getWidth(), 1);
        // -1 .. 1 across one item width on either side of the centre
        float offset = Math.max(-1f, Math.min(1f, (float) (centre - childCentre) / childWidth));

        camera.save();
        Matrix matrix = t.getMatrix();
        camera.translate(0f, 0f, Math.abs(offset) * MAX_DEPTH);
        camera.rotateY(offset * MAX_ROTATION);
        camera.getMatrix(matrix);
        // The camera turns about the origin, so the matrix moves the child's centre there first
        // and back afterwards, turning the child about its own middle.
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        camera.restore();
        return true;
    }
}
