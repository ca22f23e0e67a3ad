/*
 * Checks keyframe copying, then drives a value animator whose keyframes pass through an
 * IntegerEvaluator into a view transform's translationX and reads the drawn matrix. The animation
 * advances only as the test idles the main looper for set spans of time.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.nineoldandroids.animation.Keyframe;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnimationTest {

    @Test
    public void copiedKeyframeWithoutValueHasNoneSet() {
        // A keyframe made without a value must stay unset after copy() and clone(); one made with
        // a value stays set.
        assertFalse(new app.support.Keyframe.FloatKeyframe(0.5f).copy().valueSet);
        assertFalse(((app.support.Keyframe) new app.support.Keyframe.IntKeyframe(0.5f).clone()).valueSet);
        assertTrue(new app.support.Keyframe.IntKeyframe(0.5f, 3).copy().valueSet);
    }

    @Test
    public void keyframesRunThroughTheEvaluatorOntoTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        final ViewTransformAnimation transform = ViewTransformAnimation.of(view);
        // The setter writes the transform's field and invalidates the parent so the new offset is
        // drawn; the getter casts the field to int.
        final IntProperty<ViewTransformAnimation> translationX = new IntProperty<ViewTransformAnimation>("translationX") {
            @Override
            public void setInt(ViewTransformAnimation target, int value) {
                target.translationX = value;
                target.invalidateParent();
            }

            @Override
            public Integer get(ViewTransformAnimation target) {
                return (int) target.translationX;
            }
        };
        // These Keyframe calls are the nineoldandroids ones imported above, not
        // app.support.Keyframe; the curve climbs 0 to 80 in the first quarter, then 80 to 100.
        PropertyValuesHolder values = PropertyValuesHolder.ofKeyframe("x",
                Keyframe.ofInt(0f, 0), Keyframe.ofInt(0.25f, 80), Keyframe.ofInt(1f, 100));
        values.setEvaluator(new IntegerEvaluator());
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(values).setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation ->
                translationX.setInt(transform, (Integer) animation.getAnimatedValue("x")));

        animator.start();
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        int atFirstKeyframe = translationX.get(transform);
        // With linear timing, 250 ms of 1000 is fraction 0.25, the 80 keyframe; the lower bound
        // allows the frame to land slightly earlier.
        assertTrue("at 250 ms: " + atFirstKeyframe, atFirstKeyframe >= 72 && atFirstKeyframe <= 82);
        // Another second runs past the end, so the last keyframe, 100, must be set exactly.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(100, (int) translationX.get(transform));

        Transformation drawn = new Transformation();
        // The drawn matrix must carry the same 100 as its x translation, and of() must have made
        // the transform the view's animation.
        transform.getTransformation(0, drawn);
        float[] matrix = new float[9];
        drawn.getMatrix().getValues(matrix);
        assertEquals(100f, matrix[Matrix.MTRANS_X], 0f);
        assertEquals(transform, view.getAnimation());
    }
}
