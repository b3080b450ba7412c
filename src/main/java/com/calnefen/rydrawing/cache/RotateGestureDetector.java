/*
 * Follows two pointers through a stream of MotionEvents and reports how far the line between them
 * turns. ACTION_DOWN records the first pointer id. ACTION_POINTER_DOWN records the second,
 * snapshots both positions and resets the total. Each ACTION_MOVE with both pointers present
 * measures the signed angle between the previous and current finger lines, adds it to the total,
 * notifies the listener, and stores the new positions as the previous ones. Pointer-up, up and
 * cancel events clear ids, so moves stop being reported until a second finger lands again.
 */
package com.calnefen.rydrawing.cache;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.calnefen.rydrawing.util.Logger;

public class RotateGestureDetector {

    /**
     * Id meaning "no pointer tracked". findPointerIndex finds no pointer with this id, so
     * ACTION_MOVE skips.
     */
    private static final int INVALID_POINTER_ID = -1;

    private OnRotateListener listener;
    /**
     * Previous positions of the two tracked pointers in view coordinates. They are refreshed at
     * pointer-down and after each reported move.
     */
    private float primaryX;
    private float primaryY;
    private float secondaryX;
    private float secondaryY;
    /**
     * Copies of the two positions, captured only at ACTION_POINTER_DOWN.
     */
    private PointF primaryPoint = new PointF();
    private PointF secondaryPoint = new PointF();
    private int primaryPointerId;
    private int secondaryPointerId;
    private boolean gestureActive;
    /**
     * Running sum of the deltas since the second finger went down, in degrees. It is never
     * wrapped, so it can pass 360.
     */
    private float rotation;

    public RotateGestureDetector(OnRotateListener listener) {
        this.listener = listener;
        primaryPointerId = INVALID_POINTER_ID;
        secondaryPointerId = INVALID_POINTER_ID;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                primaryPointerId = event.getPointerId(event.getActionIndex());
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                secondaryPointerId = event.getPointerId(event.getActionIndex());

                // If the first pointer is not in this event, its previous coordinates keep their
                // old values.
                int primaryIndex = event.findPointerIndex(primaryPointerId);
                if (primaryIndex != -1) {
                    primaryX = event.getX(primaryIndex);
                    primaryY = event.getY(primaryIndex);
                    primaryPoint.x = primaryX;
                    primaryPoint.y = primaryY;
                }

                int secondaryIndex = event.findPointerIndex(secondaryPointerId);
                if (secondaryIndex != -1) {
                    secondaryX = event.getX(secondaryIndex);
                    secondaryY = event.getY(secondaryIndex);
                    secondaryPoint.x = secondaryX;
                    secondaryPoint.y = secondaryY;
                }

                // Each new two-finger gesture starts counting from zero.
                rotation = 0;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int primaryIndex = event.findPointerIndex(primaryPointerId);
                final int secondaryIndex = event.findPointerIndex(secondaryPointerId);
                // Skipped while either pointer is missing, for example with a single finger down.
                if (primaryIndex == -1 || secondaryIndex == -1) {
                    break;
                }

                final float nx1 = event.getX(primaryIndex);
                final float ny1 = event.getY(primaryIndex);
                final float nx2 = event.getX(secondaryIndex);
                final float ny2 = event.getY(secondaryIndex);

                // Signed angle in degrees between the previous and current finger lines.
                final float deltaAngle = calculateAngle(secondaryX, secondaryY, primaryX, primaryY, nx2, ny2, nx1, ny1);

                final float dx1 = nx2 - nx1;
                final float dy1 = ny2 - ny1;
                final float distanceCurrent = (float) Math.sqrt(Math.pow(dx1, 2d) + Math.pow(dy1, 2d));

                final float dx2 = secondaryX - primaryX;
                final float dy2 = secondaryY - primaryY;
                final float distancePrevious = (float) Math.sqrt(Math.pow(dx2, 2d) + Math.pow(dy2, 2d));


                // Worked example: previous primary (0,0) and secondary (10,0) give a line at 0°.
                // If the secondary moves to (0,10), the line is at 90°, so the delta is +90.
                // Because screen y grows downward, a positive delta is clockwise on screen.
                rotation += deltaAngle;
                if (listener != null) {
                    listener.onRotate(deltaAngle, rotation);
                }

                // Stored only after reporting, so every delta is measured from the last move
                // rather than from the gesture start.
                primaryX = nx1;
                primaryY = ny1;
                secondaryX = nx2;
                secondaryY = ny2;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the primary finger lifts, the other of the first two indices becomes
                // primary. For example, action index 0 leaves index 1 as primary.
                if (event.getPointerId(event.getActionIndex()) == primaryPointerId) {
                    final int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                    primaryPointerId = event.getPointerId(remainingIndex);
                }
                // The secondary id is cleared in every case, so no rotation is reported until
                // another ACTION_POINTER_DOWN.
                secondaryPointerId = INVALID_POINTER_ID;
                gestureActive = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                primaryPointerId = INVALID_POINTER_ID;
                gestureActive = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                primaryPointerId = INVALID_POINTER_ID;
                secondaryPointerId = INVALID_POINTER_ID;
                break;
            }
            default:
                break;
        }

        // Returns true for every event, including the ones it ignores.
        return true;
    }

    /**
     * Takes the previous finger line (x1,y1)-(x2,y2) and the current line (x3,y3)-(x4,y4), and
     * returns the turn between them in degrees.
     */
    private float calculateAngle(float x1, float y1,
                                 float x2, float y2,
                                 float x3, float y3,
                                 float x4, float y4) {
        float angle2 = (float) Math.atan2(y1 - y2, x1 - x2);
        float angle1 = (float) Math.atan2(y3 - y4, x3 - x4);
        // Both atan2 results lie within ±180; the difference is wrapped into -180..180.
        float resultAngle = (float) Math.toDegrees(angle1 - angle2) % 360;
        // Wrap example: line angles of 170° (current) and -170° (previous) differ by 340, which
        // becomes -20.
        if (resultAngle > 180) {
            resultAngle -= 360;
        } else if (resultAngle < -180) {
            resultAngle += 360;
        }
        // Only turns larger than 1 degree within a single move are logged.
        if (Math.abs(resultAngle) > 1) {
            Logger.debug(RotateGestureDetector.class.getSimpleName(), "angle between: "
                    + angle1 + " - " + angle2 + " = " + resultAngle);
        }

        return resultAngle;

    }

    /**
     * Receives the turn for this move and the total since the second finger went down, both in
     * degrees.
     */
    public interface OnRotateListener {
        void onRotate(float delta, float totalRotate);
    }
}
