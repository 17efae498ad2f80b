// Stand-in for LayerBase (ly.img.android.pesdk.ui.layer) of the IMG.LY SDK, which is not served: a UI layer drawn on
// the canvas over the image (sprite borders, thumbs). It has a position, rotation and size in image coordinates, which
// its transformation maps to the screen, and holds UI elements laid out in its own screen-sized frame.
package ly.img.android.pesdk.ui.layer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.chunk.TransformMatrix;
import ly.img.android.pesdk.utils.TransformedVector;

public abstract class LayerBase {
    private static int colorCount = 0;

    protected final List<UIElementBase> elements = new ArrayList<>();
    protected final float[] pivot = new float[]{0f, 0f};
    protected float margin = 0f;
    private final float uiDensity = Resources.getSystem().getDisplayMetrics().density;
    private final TransformMatrix transformation = TransformMatrix.permanent();
    private float x = 0f;
    private float y = 0f;
    private float rotation = 0f;
    private float width = 0f;
    private float height = 0f;
    private float minWidth = 0f;
    private float minHeight = 0f;
    private float frameWidth = -1f;
    private float frameHeight = -1f;

    /** A new, distinct color (a step round the hue circle), to tell UI elements apart. */
    public static int generateColor() {
        float hue = (colorCount++ * 137.5f) % 360f;
        return Color.HSVToColor(new float[]{hue, 0.8f, 1f});
    }

    public float getUiDensity() {
        return uiDensity;
    }

    public List<UIElementBase> getElements() {
        return elements;
    }

    public float[] getPivot() {
        return pivot;
    }

    public float getMargin() {
        return margin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /** Adds the element to the layer and to the list; returns it. */
    public <T extends UIElementBase> T addUIElement(T element, List<UIElementBase> list) {
        element.setLayer(this);
        list.add(element);
        return element;
    }

    public <T extends UIElementBase> List<T> addUIElements(List<T> newElements, List<UIElementBase> list) {
        for (T element : newElements) {
            addUIElement(element, list);
        }
        return newElements;
    }

    /** The image-to-screen matrix that places the layer. */
    public void setTransformation(TransformMatrix matrix) {
        transformation.set(matrix);
        updateFrame();
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        updateFrame();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        setSize(width, height);
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        setSize(width, height);
    }

    public float getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public float getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(float minHeight) {
        this.minHeight = minHeight;
    }

    /** The layer's frame on the screen: its size mapped by the transformation, at least the minimal size. */
    private void updateFrame() {
        float newWidth = Math.max(transformation.mapRadius(width), getMinWidth());
        float newHeight = Math.max(transformation.mapRadius(height), getMinHeight());
        if (newWidth != frameWidth || newHeight != frameHeight) {
            frameWidth = newWidth;
            frameHeight = newHeight;
            onSizeChanged(newWidth, newHeight);
        }
    }

    /** The frame's screen size changed; lays the elements out again. */
    protected void onSizeChanged(float width, float height) {
        onLayout(width, height);
    }

    /** Places the elements in the frame (0, 0, width, height). */
    protected void onLayout(float width, float height) {
    }

    /** Matrix from the layer's frame to the screen. */
    public TransformMatrix obtainLayerMatrix() {
        float[] position = new float[]{x, y};
        transformation.mapPoints(position);
        TransformMatrix matrix = TransformMatrix.obtain();
        matrix.setTranslate(position[0], position[1]);
        matrix.preRotate(rotation);
        matrix.preTranslate(-pivot[0] * Math.max(frameWidth, 0f), -pivot[1] * Math.max(frameHeight, 0f));
        return matrix;
    }

    /** The topmost touchable element at the screen position, or null. */
    public UIElementBase findElementAt(float[] screenPosition) {
        TransformedVector vector = TransformedVector.Companion.obtain();
        vector.setDestination(screenPosition[0], screenPosition[1], Float.NaN, Float.NaN);
        try {
            BaseUIElement closest = null;
            float closestDistance = Float.MAX_VALUE;
            for (int i = elements.size() - 1; i >= 0; i--) {
                UIElementBase element = elements.get(i);
                if (element instanceof BaseUIElement && element.isVisible()) {
                    BaseUIElement candidate = (BaseUIElement) element;
                    if (candidate.containsTouch(vector) && candidate.getScaledDistance(vector) < closestDistance) {
                        closest = candidate;
                        closestDistance = candidate.getScaledDistance(vector);
                    }
                }
            }
            return closest;
        } finally {
            vector.recycle();
        }
    }

    /** Draws the visible elements, each in its place. */
    public void draw(Canvas canvas) {
        for (UIElementBase element : elements) {
            if (element.isVisible()) {
                canvas.save();
                canvas.concat(element.getTransformation());
                element.draw(canvas);
                canvas.restore();
            }
        }
    }
}
