/*
 * Draws freehand strokes and square or circle shapes over a bitmap, with undo and redo.
 * onTouchEvent passes each touch to beginGesture, continueGesture and endGesture, which hold the
 * change in progress in pendingAction and push a MarkupAction onto the undo stack when the finger
 * lifts. Finished strokes are baked into displayBitmap, a copy of the representative bitmap, while
 * shapes are drawn live in onDraw on top of it. clipRect maps view coordinates onto bitmap pixels,
 * so updateDisplayBitmap does nothing until both setRepresentativeBitmap and setClipRect have been
 * called. The blur tool's shader needs hiResBitmap and clipRect set before BLUR is configured, and
 * it is rebuilt after each change so it includes the strokes drawn so far.
 */
package com.altarel.IMP.photoeditor.markup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.ListIterator;

import app.media4.BitmapScaler;
import app.media4.RtLog2;
import com.altarel.IMP.photoeditor.filters.BlurFilter;
import com.altarel.IMP.photoeditor.markup.MarkupObject.MarkupType;
import com.altarel.IMP.photoeditor.markup.MarkupObject.ObjectPart;

public class MarkupView extends View {

	/**
	 * ADD is undone by removing the target; the other operations are undone by putting previous
	 * back in place of the target.
	 */
	private enum MarkupOperation {
		ADD, MOVE, RESIZE, ROTATE
	}

	public interface UndoRedoListener {
		void onStateChanged();
	}

	/**
	 * target is the object in the list after the change, and previous is the one before it (null
	 * for ADD).
	 */
	private static class MarkupAction {
		public final MarkupObject target;
		public final MarkupObject previous;
		public final MarkupOperation operation;

		private MarkupAction(MarkupOperation operation, MarkupObject target,
				MarkupObject previous) {
			this.operation = operation;
			this.target = target;
			this.previous = previous;
		}
	}

	private Paint paint;
	boolean touchActive = false;
	boolean dragging = false;
	/**
	 * The stroke being drawn; onDraw paints it with the current paint until it is committed or
	 * cleared.
	 */
	private Path currentPath;
	private MarkupToolType toolType;
	/**
	 * Drawing order: later entries are drawn on top, and hitObject searches from the end.
	 */
	private ArrayList<MarkupObject> objects;
	private ArrayList<MarkupAction> redoStack;
	private ArrayList<MarkupAction> undoStack;
	/**
	 * Position of the previous touch event; resizing uses it to grow the shape a little on each
	 * event.
	 */
	private PointF lastPoint;
	private UndoRedoListener undoRedoHandler;
	private Bitmap representativeBitmap;
	private Bitmap hiResBitmap;
	private Bitmap displayBitmap;
	/**
	 * Full rectangle of the representative bitmap, used as the source rectangle in onDraw.
	 */
	private Rect bitmapBounds;
	/**
	 * View area that the image fills; it is both where onDraw draws and the base for the scale
	 * used when rendering.
	 */
	private Rect clipRect;
	/**
	 * Holds only ShapeObject instances (see select); it is null when a path is hit or nothing is
	 * selected.
	 */
	private MarkupObject selectedObject;
	private MarkupAction pendingAction;
	/**
	 * Where the current gesture started; move and rotate are measured from here, not from the last
	 * event.
	 */
	private PointF downPoint;
	private Drawable resizeIcon;
	private Drawable rotateIcon;

	public MarkupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	// // //// /////// // /////// // /////// // ///////
	// PUBLIC API
	// // //// /////// // /////// // /////// // ///////

	public void setUndoRedoStateChangeHandler(UndoRedoListener handler) {
		undoRedoHandler = handler;
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}

	/**
	 * Pops the newest action and moves it to the redo stack. The display bitmap is rebuilt because
	 * strokes are baked into it.
	 */
	public void undo() {
		if (!canUndo())
			return;

		currentPath = null;
		final MarkupAction action = undoStack.remove(undoStack.size() - 1);
		RtLog2.debug("PhotoEditor", "~~~~~~~~~~ UNDO   " + action.operation
				+ " object=" + action.target.type);
		final MarkupObject object = action.target;

		redoStack.add(action);

		switch (action.operation) {
		case ADD:
			objects.remove(object);
			select(null);
			break;
		case MOVE:
		case RESIZE:
		case ROTATE:
			replaceObject(action.target, action.previous);
			select(action.previous);
			break;
		}

		updateDisplayBitmap();
		notifyStateChanged();
		
		// The blur shader includes the strokes rendered into it, so it is rebuilt once the object
		// list has changed.
		if (isBlurTool()) {
			refreshBlurTool();
		}
	}

	public boolean canRedo() {
		return !redoStack.isEmpty();
	}

	/**
	 * Reapplies the newest undone action: it adds the target back, or puts it in place of
	 * previous, then selects it.
	 */
	public void redo() {
		if (!canRedo())
			return;

		currentPath = null;
		final MarkupAction action = redoStack.remove(redoStack.size() - 1);
		RtLog2.debug("PhotoEditor", "~~~~~~~~~~ UNDO   " + action.operation
				+ " object=" + action.target.type);
		switch (action.operation) {
		case ADD:
			objects.add(action.target);
			break;
		case MOVE:
		case RESIZE:
		case ROTATE:
			replaceObject(action.previous, action.target);
			select(action.previous);
			break;
		}
		select(action.target);
		undoStack.add(action);

		updateDisplayBitmap();
		notifyStateChanged();
		
		if (isBlurTool()) {
			refreshBlurTool();
		}

	}

	public void setToolType(MarkupToolType type) {
		toolType = type;
	}

	/**
	 * Makes a new Paint on every call, so a blur shader from an earlier call is dropped. SQUARE
	 * and CIRCLE keep the current selection.
	 */
	public void configureTool(MarkupToolType type, int color, float width) {
		setToolType(type);
		paint = new Paint();
		paint.setStrokeWidth(width);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		switch (type) {
		case SOLID:
		case TRANSPARENT:
			select(null);
			break;
		case BLUR:
			select(null);
			// The shader goes on the Paint made just above, so it must follow the new Paint().
			setupBlurShader();
			break;
		}
	}

	public void setRepresentativeBitmap(Bitmap bitmap) {
		representativeBitmap = bitmap;
		bitmapBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		updateDisplayBitmap();
	}

	public void setHiResBitmap(Bitmap bitmap) {
		hiResBitmap = BitmapScaler.scaleSquare(bitmap, 2048);
	}

	public void setResizeIcon(Drawable icon) {
		resizeIcon = icon;
	}

	public void setRotateIcon(Drawable icon) {
		rotateIcon = icon;
	}

	/**
	 * Commits a finished stroke with the current paint; pushAction also clears the redo stack.
	 */
	public void addPath(Path path) {
		final PathObject object = new PathObject(path, paint);
		objects.add(object);
		currentPath = null;
		pushAction(new MarkupAction(MarkupOperation.ADD, object, null));
		redoStack.clear();
		updateDisplayBitmap();
		if (isBlurTool()) {
			refreshBlurTool();
		}
	}

	/**
	 * The new square starts at size 5 at the touch point and is selected so the rest of the drag
	 * resizes it. Its ADD action is pushed later, by resizeSelected when the finger lifts.
	 */
	private RectangleObject addRectangle(float x, float y, float size) {
		final RectangleObject rect = new RectangleObject(paint, x, y, size, 0,
				resizeIcon, rotateIcon);
		objects.add(rect);
		if (selectedObject != null) {
			selectedObject.selected = false;
		}
		select(rect);
		invalidate();
		return rect;
	}

	private CircleObject addCircle(float x, float y, float radius) {
		final CircleObject circle = new CircleObject(paint, x, y, radius,
				resizeIcon);
		objects.add(circle);
		if (selectedObject != null) {
			selectedObject.selected = false;
		}
		select(circle);
		invalidate();
		return circle;
	}

	private void init() {
		objects = new ArrayList<MarkupObject>();
		redoStack = new ArrayList<MarkupAction>();
		undoStack = new ArrayList<MarkupAction>();
		setBackgroundColor(Color.TRANSPARENT);
		// Default tool is a white solid stroke 3 pixels wide.
		configureTool(MarkupToolType.SOLID, Color.WHITE, 3.0f);
	}

	/**
	 * The old copy is recycled before a new one is made. The crop covers the whole representative
	 * bitmap, and renderPaths then bakes the strokes into it.
	 */
	private void updateDisplayBitmap() {
		if (representativeBitmap == null || clipRect == null) {
			return;
		}

		if (displayBitmap != null && !displayBitmap.isRecycled()) {
			displayBitmap.recycle();
		}
		displayBitmap = BitmapScaler.crop(representativeBitmap, 0, 0,
				representativeBitmap.getWidth(),
				representativeBitmap.getHeight());
		renderPaths(displayBitmap);
		invalidate();
	}

	/**
	 * Maps view coordinates to bitmap pixels: scale = bitmap width / clip width, and a point p
	 * lands at (p - clip.left) * scale. Example: a bitmap 1000 wide and a clip 500 wide at left
	 * 100 give scale 2, so x=350 maps to 500. Only paths are drawn.
	 */
	public Bitmap renderPaths(Bitmap canvasBitmap) {
		final Canvas canvas = new Canvas(canvasBitmap);
		final float scale = (float) canvasBitmap.getWidth()
				/ (float) clipRect.width();
		canvas.translate(-clipRect.left * scale, -clipRect.top * scale);
		canvas.scale(scale, scale);

		for (final MarkupObject object : objects) {
			if (object.type == MarkupObject.MarkupType.PATH) {
				object.draw(canvas);
			}
		}
		return canvasBitmap;
	}

	
	
	/**
	 * Renders all paths and then all shapes onto the given bitmap, scaling
	 * the clip area to the bitmap's width.
	 */
	public Bitmap renderAll(Bitmap canvasBitmap) {
		final Canvas canvas = new Canvas(canvasBitmap);
		final float scale = (float) canvasBitmap.getWidth()
				/ (float) clipRect.width();
		canvas.translate(-clipRect.left * scale, -clipRect.top * scale);
		canvas.scale(scale, scale);

		for (final MarkupObject object : objects) {
			if (object.type == MarkupObject.MarkupType.PATH) {
				object.draw(canvas);
			}
		}
		for (final MarkupObject object : objects) {
			if (object.type == MarkupObject.MarkupType.SHAPE) {
				// The selection flag is cleared on each shape before it is drawn, and it stays
				// cleared after this call returns.
				object.selected = false;
				object.draw(canvas);
			}
		}

		return canvasBitmap;
	}

	/**
	 * Scales the source to the clip width and places it at the clip's offset, so shader pixels
	 * line up with view coordinates. Example: a source 2048 wide and a clip 512 wide at left 100
	 * give scale 0.25; drawing at 100/0.25 = 400 in scaled space lands at 100 in the view.
	 */
	private Bitmap fitToClip(Bitmap source) {
		final Bitmap bitmap = Bitmap.createBitmap(clipRect.width()
				+ clipRect.left, clipRect.height() + clipRect.top,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final float scale = (float) clipRect.width() / (float) source.getWidth();
		canvas.scale(scale, scale);
		canvas.drawBitmap(source, clipRect.left / scale, clipRect.top / scale,
				null);
		return bitmap;
	}

	/**
	 * Any new action drops the redo history.
	 */
	private void pushAction(MarkupAction action) {
		redoStack.clear();
		undoStack.add(action);
		RtLog2.debug("PhotoEditor", "~~~~~~~~~~ ACTION " + action.operation
				+ " object=" + action.target.type);
	}

	/**
	 * Keeps the list position so drawing order is unchanged, and passes the selection on to the
	 * replacement.
	 */
	private void replaceObject(MarkupObject target, MarkupObject replacement) {

		final int index = objects.indexOf(target);
		objects.set(index, replacement);

		if (target != null && target.selected) {
			select(replacement);
		}

	}

	/**
	 * Sets the flag on each object, true only for the match; null clears every flag.
	 */
	private void select(MarkupObject object) {
		for (final MarkupObject candidate : objects) {
			candidate.selected = candidate == object;
		}

		// only shapes are selectable
		if (object instanceof ShapeObject) {
			selectedObject = object;
		} else {
			selectedObject = null;
		}
	}

	private void notifyStateChanged() {
		if (undoRedoHandler != null) {
			undoRedoHandler.onStateChanged();
		}
	}

	/**
	 * Copies the hi-res bitmap and bakes the current strokes into it, so the blur covers earlier
	 * strokes as well. It blurs with BlurFilter(25) and recycles each intermediate bitmap once it
	 * is used.
	 */
	private void setupBlurShader() {
		final Bitmap scaled = BitmapScaler.crop(hiResBitmap, 0, 0,
				hiResBitmap.getWidth(), hiResBitmap.getHeight());
		renderPaths(scaled);
		final Bitmap blurred = new BlurFilter(25).applyFilter(scaled, getContext());
		scaled.recycle();
		final Bitmap expanded = fitToClip(blurred);
		blurred.recycle();

		final BitmapShader shader = new BitmapShader(expanded, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		paint.setShader(shader);
	}
	
	private boolean isBlurTool() {
		return toolType == MarkupToolType.BLUR;
	}

	/**
	 * Reconfigures with the same color and width, which builds a fresh shader.
	 */
	private void refreshBlurTool() {
		if (toolType == MarkupToolType.BLUR) {
			configureTool(MarkupToolType.BLUR, paint.getColor(),
					paint.getStrokeWidth());
		}
	}

	/**
	 * Searches from topmost to bottom and returns the first object whose hitTest is not NONE.
	 */
	private MarkupObject hitObject(float x, float y) {
		for (final ListIterator<MarkupObject> it = objects.listIterator(objects
				.size()); it.hasPrevious();) {
			final MarkupObject object = it.previous();
			final ObjectPart part = object.hitTest(x, y);
			if (part != ObjectPart.NONE) {
				return object;
			}
		}
		return null;
	}

	/**
	 * Freehand tools start a path and a pending ADD whose PathObject wraps the live path. Shape
	 * tools try, in order, the selected shape's handles, then any object under the finger, then
	 * placing a new shape. It returns true so the view receives the rest of the gesture.
	 */
	private boolean beginGesture(float x, float y) {

		lastPoint = downPoint = new PointF(x, y);
		touchActive = true;
		currentPath = new Path();

		if (toolType.isFreehand()) {
			currentPath.moveTo(x, y);
			pendingAction = new MarkupAction(MarkupOperation.ADD,
					new PathObject(currentPath, paint), null);
		} else {
			MarkupObject hit;

			if (selectedObject != null) {
				// Handles are checked before hitObject, so a handle that overlaps another object
				// still takes the touch.
				final ObjectPart part = selectedObject.hitTest(x, y);
				if (part == ObjectPart.RESIZE) {
					dragging = true;
					// target is translate(0, 0) of the selection, while the selection itself is
					// kept as previous for undo.
					pendingAction = new MarkupAction(MarkupOperation.RESIZE,
							selectedObject.translate(0, 0), selectedObject);
					return true;
				}
				else if (part == ObjectPart.ROTATE) {
					pendingAction = new MarkupAction(MarkupOperation.ROTATE,
							selectedObject.translate(0, 0), selectedObject);
					return true;
				}
			}

			// If the hit object is a path, select leaves selectedObject null and no MOVE action is
			// created.
			if ((hit = hitObject(x, y)) != null) {
				select(hit);
				dragging = true;
				touchActive = false;
				if (selectedObject != null && selectedObject.type.isShape()) {
					pendingAction = new MarkupAction(MarkupOperation.MOVE,
							selectedObject.translate(0, 0), selectedObject);
				}
			} else {
				MarkupObject addedObject;
				if (toolType == MarkupToolType.SQUARE) {
					addedObject = addRectangle(x, y, 5.0f);
				} else {
					addedObject = addCircle(x, y, 5.0f);
				}

				pendingAction = new MarkupAction(MarkupOperation.ADD,
						addedObject, null);
			}
		}
		return true;
	}

	/**
	 * Paths get a new segment; shapes are updated by the pending operation with last=false, so
	 * nothing is pushed yet.
	 */
	private void continueGesture(float x, float y) {
		if (pendingAction == null)
			return;

		if (pendingAction.target.type == MarkupType.PATH) {
			currentPath.lineTo(x, y);
			invalidate();
		} else if (pendingAction.target.type.isShape()) {
			switch (pendingAction.operation) {
			case MOVE:
				moveSelected(x, y, false);
				break;
			case ROTATE:
				rotateSelected(x, y, false);
				break;
			case RESIZE:
			case ADD:
				// a newly added shape is sized by dragging
				resizeSelected(x, y, false);
				break;
			}
		}
	}

	/**
	 * Applies the final point and commits the pending change, if any, then tells the listener the
	 * undo state may have changed.
	 */
	private void endGesture(float x, float y) {
		touchActive = false;
		if (pendingAction != null) {
			if (pendingAction.target.type == MarkupType.PATH) {
				currentPath.lineTo(x, y);
				addPath(currentPath);
			} else if (pendingAction.target.type.isShape()) {
				if (pendingAction.operation == MarkupOperation.MOVE) {
					moveSelected(x, y, true);
				} else if (pendingAction.operation == MarkupOperation.ROTATE) {
					rotateSelected(x, y, true);
				} else if (pendingAction.operation == MarkupOperation.RESIZE) {
					resizeSelected(x, y, true);
				} else if (pendingAction.operation == MarkupOperation.ADD) {
					// a newly added shape is sized by dragging
					resizeSelected(x, y, true);
				}
			}
		}
		dragging = false;
		notifyStateChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		// ACTION_DOWN returns early, so lastPoint is not overwritten there. UP and CANCEL both end
		// the gesture, and any other action continues it.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return beginGesture(x, y);

		default:
			continueGesture(x, y);
			break;
		case MotionEvent.ACTION_UP:
			endGesture(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			endGesture(x, y);
		}

		// Updated after each non-down event so resizeSelected sees only the movement since the
		// previous event.
		lastPoint = new PointF(x, y);
		return true;

	}

	/**
	 * Grows the shape by the vertical movement since the previous event; for example
	 * lastPoint.y=200 and y=212 call resize(12). Each event builds on the last result, and on
	 * release the ADD or RESIZE is pushed with the original previous.
	 */
	private void resizeSelected(float x, float y, boolean last) {

		if (selectedObject == null || !selectedObject.type.isShape())
			return;

		final float deltaY = y - lastPoint.y;
		final MarkupObject newObject = selectedObject.resize(deltaY / 1.0f);
		replaceObject(selectedObject, newObject);
		select(newObject);
		
		if (last) {
			pushAction(new MarkupAction(pendingAction.operation, newObject,
					pendingAction.previous));
			pendingAction = null;
		}
		invalidate();
	}

	/**
	 * The angle comes from the total vertical movement since touch-down, applied to the original
	 * object, so repeated events do not add up. Example: a down y of 100 and a current y of 150
	 * give previous.rotate(10).
	 */
	private void rotateSelected(float x, float y, boolean last) {

		if (selectedObject == null || !selectedObject.type.isShape())
			return;

		final float deltaY = y - downPoint.y;
		final MarkupObject newObject = pendingAction.previous.rotate(deltaY
				/ 5.0f);

		replaceObject(selectedObject, newObject);
		select(newObject);
		invalidate();
		if (last) {
			pushAction(new MarkupAction(pendingAction.operation, newObject,
					pendingAction.previous));
			pendingAction = null;
		}
	}
	
	/**
	 * The offset is measured from touch-down and applied to the original object. Example: dx=3 and
	 * dy=-4 give a largest offset of 4, which is under 5, so no move happens; on release the
	 * selection is kept and nothing is pushed.
	 */
	private void moveSelected(float x, float y, boolean last) {

		if (selectedObject ==null || !selectedObject.type.isShape())
			return;

		final MarkupObject previous = pendingAction.previous;
		final float deltaX = x - downPoint.x;
		final float deltaY = y - downPoint.y;

		// cancel move if translation is negligible.
		if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) >= 5.0f) {
			final MarkupObject newObject = previous.translate(deltaX, deltaY);
			newObject.selected = true;
			replaceObject(selectedObject, newObject);
			invalidate();

			if (last) {
				pushAction(new MarkupAction(pendingAction.operation, newObject,
						pendingAction.previous));
				pendingAction = null;
			}
		} else if (last) {
			if (selectedObject != null) {
				select(selectedObject);
			}
			pendingAction = null;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (clipRect != null) {
			canvas.clipRect(clipRect);
		}
		if (displayBitmap != null && !displayBitmap.isRecycled()) {
			canvas.drawBitmap(displayBitmap, bitmapBounds, clipRect, null);
		}

		if (currentPath != null) {
			canvas.drawPath(currentPath, paint);
		}
		for (final MarkupObject object : objects) {
			if (object.type == MarkupObject.MarkupType.SHAPE) {
				object.draw(canvas);
			}
		}
	}

	/**
	 * Rebuilds the display bitmap, since the path scale depends on the clip size.
	 */
	public void setClipRect(Rect clipRect) {
		this.clipRect = clipRect;
		updateDisplayBitmap();
	}
}
