/*
 * Turns a line segment between integer endpoints into a Region of inclusive pixel rectangles, with
 * optional dashes and optional clipping to another region's rectangles. drawLine first swaps the
 * endpoints so that y never decreases. It then picks a stepper by axis and slope, and either lets
 * that stepper plot the whole segment or passes it each clip rectangle in turn; every rectangle
 * goes into one fresh Region. Axis-aligned steppers emit straight runs, sloped ones walk a
 * Bresenham error term and emit one run per row or column, and dashed variants drive those walks
 * through stepDashes with their own copy of a DashPattern. Each non-degenerate dashed line moves
 * the caller's DashPattern on by the line's length, so successive calls continue one pattern.
 */
package i.a.b.a.c.stroke;

import app.image.pixel.Region;

public class LineRasterizer {
    /**
     * Base for every stepper. curX and curY are the walking position, and the start and end fields
     * hold the segment after drawLine has normalized it to startY <= endY. target receives every
     * rectangle. finish plots the whole segment, clipSegment plots only the part inside one clip
     * rectangle, advance draws count steps from the current position, and skip moves over count
     * steps without drawing.
     */
    abstract static class LineStepper {
        int curX, curY;
        int startX, startY, endX, endY;
        Region target;

        LineStepper(int startX, int startY,
                    int endX, int endY, Region target) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.target = target;
        }

        abstract void finish();

        abstract void skip(int count);

        abstract void advance(int count);

        /**
         * Walks numSteps steps along the segment, drawing while the pattern is on and skipping
         * while it is off, and leaves the pattern where the walk stopped. Example: intervals {4,
         * 2}, index 0, offset 1, numSteps 10 gives advance 3, skip 2, advance 4, and the last step
         * falls in an off interval.
         */
        void stepDashes(int numSteps, DashPattern pattern) {
            // Length still left in the current interval from the pattern's current position.
            float dashLeft = pattern.intervals[pattern.index] - pattern.offset;
            while (numSteps > (int) dashLeft) {
                int curDash = (int) dashLeft;
                // The fractional part is carried into the next interval so that sub-step lengths
                // are not lost: two intervals of 2.5 take 2 steps and then 3.
                float fraction = dashLeft - curDash;
                if (pattern.on) {
                    advance(curDash);
                } else {
                    skip(curDash);
                }
                numSteps -= curDash;
                // finish moves the pattern to the start of the next interval and toggles on.
                dashLeft = fraction + pattern.finish();
            }
            // The remaining steps fit inside the current interval; they are drawn only if it is
            // on, and pattern.advance records how far into that dash the walk ended.
            if (numSteps > 0 && pattern.on) {
                advance(numSteps);
                pattern.advance(numSteps);
            }
        }

        /**
         * clip holds one inclusive rectangle as xMin, yMin, xMax, yMax at off through off + 3;
         * implementations plot only the part of the segment inside it and add nothing when the
         * segment misses it.
         */
        abstract void clipSegment(int[] clip, int off);

        static abstract class AxisStepper extends LineStepper {
            AxisStepper(int startX, int startY,
                        int endX, int endY, Region target) {
                super(startX, startY, endX, endY, target);
            }

            /**
             * Row stepper for dy == 0. The sign of span tells whether the walk runs right or left,
             * and addRect always receives the smaller x first.
             */
            static class HorizontalStepper extends AxisStepper {
                int span;

                HorizontalStepper(int startX, int startY,
                                  int endX, int endY, Region target) {
                    super(startX, startY, endX, endY, target);
                    span = endX - startX;
                }

                @Override
                void finish() {
                    if (span > 0) {
                        target.addRect(startX, startY, endX, endY);
                    } else {
                        target.addRect(endX, endY, startX, startY);
                    }
                }

                @Override
                void advance(int count) {
                    int oldX = curX;
                    if (span > 0) {
                        target.addRect(oldX, startY, (curX += count) - 1, endY);
                    } else {
                        target.addRect((curX -= count) + 1, endY, oldX, startY);
                    }
                }

                /**
                 * Draws the inclusive run between from and to on the segment's row, accepting the
                 * two ends in either order.
                 */
                void plotRange(int from, int to) {
                    if (from < to) {
                        target.addRect(from, startY, to, startY);
                    } else {
                        target.addRect(to, startY, from, startY);
                    }
                }

                @Override
                void skip(int count) {
                    if (span > 0) {
                        curX += count;
                    } else {
                        curX -= count;
                    }
                }

                @Override
                void clipSegment(int[] clip, int off) {
                    // The row must lie inside the rectangle's inclusive y bounds, and the run must
                    // overlap its x bounds.
                    if (startY < clip[off + 1] || startY > clip[off + 3]) {
                        return;
                    }
                    int xMin = clip[off + 0], xMax = clip[off + 2];
                    if (Math.min(startX, endX) > xMax || Math.max(startX, endX) < xMin) {
                        return;
                    }
                    int lo, hi;
                    // lo is the clipped end nearest startX and hi the end nearest endX; the dashed
                    // subclass relies on this order to measure dash distance from the start.
                    // Example: start 10, end 2 and clip x 4..8 give lo 8 and hi 4.
                    if (span > 0) {
                        lo = Math.max(startX, xMin);
                        hi = Math.min(endX, xMax);
                    } else {
                        lo = Math.min(startX, xMax);
                        hi = Math.max(endX, xMin);
                    }
                    plotRange(lo, hi);
                }
            }

            /**
             * Column stepper for dx == 0. drawLine builds it only with startY <= endY, so span is
             * never negative and every walk moves toward larger y.
             */
            static class VerticalStepper extends AxisStepper {
                int span;

                VerticalStepper(int startX, int startY,
                                int endX, int endY, Region target) {
                    super(startX, startY, endX, endY, target);
                    span = endY - startY;
                }

                @Override
                void finish() {
                    target.addRect(startX, startY, endX, endY);
                }

                @Override
                void advance(int count) {
                    int oldY = curY;
                    // Draws rows curY through curY + count - 1 and leaves curY on the next undrawn
                    // row.
                    target.addRect(startX, oldY, endX, (curY += count) - 1);
                }

                void plotRange(int from, int to) {
                    target.addRect(startX, from, startX, to);
                }

                @Override
                void skip(int count) {
                    curY += count;
                }

                @Override
                void clipSegment(int[] clip, int off) {
                    if (startX < clip[off] || startX > clip[off + 2]) {
                        return;
                    }
                    int yLo = clip[off + 1];
                    int yHi = clip[off + 3];
                    // Relies on startY <= endY to test overlap with the rectangle's y range, so lo
                    // and hi below are the clipped top and bottom.
                    if (startY > yHi || endY < yLo) {
                        return;
                    }
                    int lo, hi;
                    lo = Math.max(startY, yLo);
                    hi = Math.min(endY, yHi);
                    plotRange(lo, hi);
                }
            }

            /**
             * Dashed row stepper. Its dash order is always forward, because the constructor passes
             * false whatever drawLine's doReverse is.
             */
            static class DashedHorizontalStepper extends HorizontalStepper {
                DashPattern pattern;

                DashedHorizontalStepper(int startX, int startY,
                                        int endX, int endY, Region target,
                                        DashPattern pattern) {
                    super(startX, startY, endX, endY, target);
                    span = endX - startX;
                    // The copy holds the pattern state at the segment's start, while the caller's
                    // pattern moves on by the segment's length, so the next line continues where
                    // this one ended.
                    this.pattern = pattern.copyAdvanced(Math.abs(span), false);
                }

                @Override
                void finish() {
                    // Restarts the walk at the segment's start so that the dash walk covers the
                    // whole row.
                    curX = startX;
                    curY = startY;
                    stepDashes(Math.abs(span), pattern);
                }

                @Override
                void plotRange(int from, int to) {
                    curX = from;
                    curY = startY;
                    stepDashes(Math.abs(to - from),
                            pattern.copyAfter(Math.abs(from - startX)));
                }
            }

            static class DashedVerticalStepper extends VerticalStepper {
                DashPattern pattern;

                DashedVerticalStepper(int startX, int startY,
                                      int endX, int endY, Region target,
                                      DashPattern pattern,
                                      boolean reversed) {
                    super(startX, startY, endX, endY, target);
                    span = endY - startY;
                    // reversed is true when drawLine swapped the endpoints. The copy then walks
                    // the intervals backward from the far end, so the dashes keep the placement of
                    // the original direction.
                    this.pattern = pattern.copyAdvanced(span, reversed);
                }

                @Override
                void finish() {
                    curX = startX;
                    curY = startY;
                    stepDashes(span, pattern);
                }

                @Override
                void plotRange(int from, int to) {
                    curX = startX;
                    curY = from;
                    // Both differences are non-negative, because from and to lie between startY
                    // and endY with from first.
                    stepDashes(to - from, pattern.copyAfter(from - startY));
                }
            }
        }

        /**
         * Base for sloped lines. The major fields always follow x and the minor fields always
         * follow y, whichever axis is longer. minorStep is fixed at 1 because drawLine passes
         * segments with dy > 0, and majorStep is the sign of dx.
         */
        static abstract class SlopedStepper extends LineStepper {
            /**
             * Set by subclasses: errorInit is the error at the start pixel, errorIncrement is
             * added on a step that also moves the other axis, and errorDecrement on a step that
             * does not.
             */
            int errorIncrement, errorDecrement, errorInit;
            int minorAbs, majorAbs, minorStep, majorStep;
            // Bresenham decision variable
            int error;
            int dx, dy;
            /**
             * Number of steps along the driving axis, set by each subclass; a full walk covers
             * stepCount + 1 pixels.
             */
            int stepCount;

            SlopedStepper(int startX, int startY,
                          int endX, int endY, Region target) {
                super(startX, startY, endX, endY, target);
                dx = endX - startX;
                dy = endY - startY;
                minorStep = 1;
                if (dx > 0) {
                    majorAbs = dx;
                    majorStep = 1;
                } else {
                    majorAbs = -dx;
                    majorStep = -1;
                }
                minorAbs = dy;
            }

            /**
             * Outcode clipping. Each endpoint gets bits for where it lies relative to the
             * rectangle, which is made half-open by adding 1 to xMax and yMax. A shared bit
             * rejects the segment, two zero codes plot it whole, and otherwise each outside
             * endpoint is moved to where the line enters or leaves the rectangle.
             */
            @Override
            void clipSegment(int[] clip, int off) {
                int xMin = clip[off], yMin = clip[off + 1];
                int xMax = clip[off + 2] + 1, yMax = clip[off + 3] + 1;
                // Bits: 1 means left of xMin, 2 at or right of xMax, 8 above yMin, and 4 at or
                // below yMax.
                int startFlags = 0;
                int endFlags = 0;
                if (startX < xMin) {
                    startFlags |= 1;
                }
                if (startX >= xMax) {
                    startFlags |= 2;
                }
                if (startY < yMin) {
                    startFlags |= 8;
                }
                if (startY >= yMax) {
                    startFlags |= 4;
                }
                if (endX < xMin) {
                    endFlags |= 1;
                }
                if (endX >= xMax) {
                    endFlags |= 2;
                }
                if (endY < yMin) {
                    endFlags |= 8;
                }
                if (endY >= yMax) {
                    endFlags |= 4;
                }
                if ((startFlags & endFlags) != 0) {
                    // Completely outside one edge
                    return;
                }
                if ((startFlags | endFlags) != 0) {
                    int relX0 = startX;
                    int relY0 = startY;
                    int relX1 = endX;
                    int relY1 = endY;
                    // Rectangle bounds expressed as offsets from the start point, which is the
                    // frame roundedStep uses to measure positions along the line.
                    int relXLo = xMin - relX0;
                    int relXHi = xMax - relX0;
                    int relYLo = yMin - relY0;
                    int relYHi = yMax - relY0;
                    int clipDx0 = 0;
                    int clipDy0 = 0;
                    // first clip the start point
                    if (startFlags != 0) {
                        // wt0 and lt0 are the x and y offsets of the clipped start;
                        // Integer.MAX_VALUE marks that no horizontal edge has been crossed yet.
                        int wt0 = Integer.MAX_VALUE;
                        int lt0 = 0;
                        if ((startFlags & 8) != 0) { // start is before yMin
                            lt0 = relYLo;
                            wt0 = roundedStepDirect(dx, dy, relYLo, true);
                        } else if ((startFlags & 4) != 0) { // start is past yMax
                            lt0 = relYHi - 1;
                            wt0 = roundedStepDirect(dx, dy, lt0, false);
                        }
                        // An x edge is used when the horizontal-edge crossing still lies beyond
                        // that x edge, or when no crossing was computed; roundedStepSwapped then
                        // gives the y offset at that column.
                        if ((startFlags & 1) != 0 && (relXLo > wt0 || wt0 == Integer.MAX_VALUE)) { // start is before xMin
                            lt0 = roundedStepSwapped(dx, dy, relXLo, true);
                            wt0 = relXLo;
                        } else if ((startFlags & 2) != 0 && (wt0 >= relXHi || wt0 == Integer.MAX_VALUE)) { // start is past xMax
                            wt0 = relXHi - 1;
                            lt0 = roundedStepSwapped(dx, dy, wt0, false);
                        }
                        // A clipped point that still lies outside the rectangle means the line
                        // passes a corner without entering it, so nothing is drawn for this
                        // rectangle.
                        if (wt0 < relXLo || wt0 >= relXHi) {
                            return;
                        }
                        if (lt0 < relYLo || lt0 >= relYHi) {
                            return;
                        }
                        clipDx0 = wt0;
                        clipDy0 = lt0;
                    }
                    // then clip the end point
                    if (endFlags != 0) {
                        // The end point is clipped the same way and is still measured from the
                        // start point, so both clipped points lie on the original line.
                        int wt1 = Integer.MAX_VALUE;
                        int lt1 = 0;
                        if ((endFlags & 8) != 0) { // end is before yMin
                            lt1 = relYLo;
                            wt1 = roundedStepDirect(dx, dy, relYLo, true);
                        } else if ((endFlags & 4) != 0) { // end is past yMax
                            lt1 = relYHi - 1;
                            wt1 = roundedStepDirect(dx, dy, lt1, false);
                        }
                        if ((endFlags & 1) != 0 && (relXLo > wt1 || wt1 == Integer.MAX_VALUE)) { // end is before xMin
                            lt1 = roundedStepSwapped(dx, dy, relXLo, true);
                            wt1 = relXLo;
                        } else if ((endFlags & 2) != 0 && (wt1 >= relXHi || wt1 == Integer.MAX_VALUE)) { // end is past xMax
                            wt1 = relXHi - 1;
                            lt1 = roundedStepSwapped(dx, dy, wt1, false);
                        }
                        if (wt1 < relXLo || wt1 >= relXHi) {
                            return;
                        }
                        if (lt1 < relYLo || lt1 >= relYHi) {
                            return;
                        }
                        relX1 = relX0 + wt1;
                        relY1 = relY0 + lt1;
                    }
                    // Passes plotSpan the clipped start and the clipped end as absolute
                    // coordinates.
                    plotSpan(relX0 + clipDx0, relY0 + clipDy0,
                            relX1, relY1);
                    return;
                }
                // Not clipped - plot it all

                finish();
            }

            /**
             * Euclidean length, which the dashed subclasses use to convert dash lengths into
             * steps.
             */
            float length() {
                return (float) Math.sqrt(dx * dx + dy * dy);
            }

            /**
             * Draws from the clipped start (relX1, relY1) to the clipped end (clipX1, clipY1),
             * both absolute coordinates despite the names, after rebuilding the error term the
             * walk would have at the clipped start.
             */
            abstract void plotSpan(int relX1, int relY1, int clipX1, int clipY1);

            /**
             * Walks with y as the driving axis and is chosen by drawLine when dy >= |dx|. y moves
             * on every step, x moves when error is non-negative, and each column's vertical run is
             * emitted as one rectangle.
             */
            static class ShallowStepper extends SlopedStepper {
                ShallowStepper(int startX, int startY,
                               int endX, int endY, Region target) {
                    super(startX, startY, endX, endY, target);
                    // Example for (0,0) to (1,3): errorInit is -1, errorIncrement -4,
                    // errorDecrement 2, and stepCount 3.
                    errorInit = majorAbs + majorAbs - minorAbs;
                    errorIncrement = (majorAbs - minorAbs) * 2;
                    errorDecrement = majorAbs + majorAbs;
                    stepCount = minorAbs;
                }

                @Override
                void finish() {
                    error = errorInit;
                    curX = startX;
                    curY = startY;
                    advance(stepCount);
                }

                /**
                 * Performs the same walk as advance without drawing, so error and position stay in
                 * step for the next dash.
                 */
                @Override
                void skip(int count) {
                    while (count-- > 0) {
                        curY += minorStep;
                        if (error >= 0) {
                            curX += majorStep;
                            error += errorIncrement;
                        } else {
                            error += errorDecrement;
                        }
                    }
                }

                @Override
                void plotSpan(int relX1, int relY1, int clipX1, int clipY1) {
                    // Each y step adds 2 * majorAbs and each x step subtracts 2 * minorAbs, so
                    // this is the error after walking from the start to (relX1, relY1).
                    error = errorInit + 2 * (majorAbs * Math.abs(relY1 - startY) -
                            minorAbs * Math.abs(relX1 - startX));
                    curX = relX1;
                    curY = relY1;
                    advance(clipY1 - relY1);
                }

                /**
                 * Tracing the constructor's example: steps 1 and 3 move only y, step 2 flushes
                 * (0,0)-(0,1) and moves x, and the final flush adds (1,2)-(1,3).
                 */
                @Override
                void advance(int count) {
                    int oldY = curY;
                    while (count-- > 0) {
                        if (error >= 0) {
                            target.addRect(curX, oldY, curX, curY);
                            curX += majorStep;
                            oldY = (curY += minorStep);
                            error += errorIncrement;
                        } else {
                            curY += minorStep;
                            error += errorDecrement;
                        }
                    }
                    target.addRect(curX, oldY, curX, curY);
                }
            }

            /**
             * Walks with x as the driving axis and is chosen by drawLine when dy < |dx|. x moves
             * on every step in the direction of majorStep, y moves when error is non-negative, and
             * each row's horizontal run becomes one rectangle.
             */
            static class SteepStepper extends SlopedStepper {
                SteepStepper(int startX, int startY,
                             int endX, int endY, Region target) {
                    super(startX, startY, endX, endY, target);
                    errorInit = minorAbs + minorAbs - majorAbs;
                    errorIncrement = (minorAbs - majorAbs) * 2;
                    errorDecrement = minorAbs + minorAbs;
                    stepCount = majorAbs;
                }

                @Override
                void finish() {
                    error = errorInit;
                    curX = startX;
                    curY = startY;
                    advance(stepCount);
                }

                @Override
                void skip(int count) {
                    while (count-- > 0) {
                        curX += majorStep;
                        if (error >= 0) {
                            curY += minorStep;
                            error += errorIncrement;
                        } else {
                            error += errorDecrement;
                        }
                    }
                }

                @Override
                void plotSpan(int relX1, int relY1, int clipX1, int clipY1) {
                    error = errorInit + 2 * (minorAbs * Math.abs(relX1 - startX) -
                            majorAbs * Math.abs(relY1 - startY));
                    curX = relX1;
                    curY = relY1;
                    // Counts steps along x in the direction of dx, so the count stays positive for
                    // leftward lines.
                    int count = dx > 0 ? (clipX1 - relX1) : (relX1 - clipX1);
                    advance(count);
                }

                @Override
                void advance(int count) {
                    int oldX = curX;
                    while (count-- > 0) {
                        if (error >= 0) {
                            // addRect receives the smaller x first, so a leftward walk swaps the
                            // run's ends.
                            if (majorStep > 0) {
                                target.addRect(oldX, curY, curX, curY);
                            } else {
                                target.addRect(curX, curY, oldX, curY);
                            }
                            oldX = (curX += majorStep);
                            curY += minorStep;
                            error += errorIncrement;
                        } else {
                            error += errorDecrement;
                            curX += majorStep;
                        }
                    }
                    if (majorStep > 0) {
                        target.addRect(oldX, curY, curX, curY);
                    } else {
                        target.addRect(curX, curY, oldX, curY);
                    }
                }
            }

            static class DashedShallowStepper extends ShallowStepper {
                DashPattern pattern;

                DashedShallowStepper(int startX, int startY,
                                     int endX, int endY, Region target,
                                     DashPattern pattern,
                                     boolean reversed) {
                    super(startX, startY, endX, endY, target);
                    float theLength = length();
                    // Scaling by stepCount / length turns Euclidean dash lengths into steps along
                    // y, and the caller's pattern moves on by the full length. Example: (0,0) to
                    // (3,4) has length 5 and stepCount 4, so a dash of 10 becomes 8 steps.
                    this.pattern = pattern
                            .copyScaled(stepCount / theLength,
                                    theLength, reversed);
                }

                @Override
                void finish() {
                    error = errorInit;
                    curX = startX;
                    curY = startY;
                    stepDashes(stepCount, pattern);
                }

                @Override
                void plotSpan(int relX1, int relY1, int clipX1, int clipY1) {
                    error = errorInit + 2 * (majorAbs * Math.abs(relY1 - startY) -
                            minorAbs * Math.abs(relX1 - startX));
                    curX = relX1;
                    curY = relY1;
                    int count = clipY1 - relY1;
                    // The copy is advanced in y steps, which is the unit the scaled pattern uses.
                    stepDashes(count, pattern.copyAfter(relY1 - startY));
                }
            }

            static class DashedSteepStepper extends SteepStepper {
                DashPattern pattern;

                DashedSteepStepper(int startX, int startY,
                                   int endX, int endY, Region target,
                                   DashPattern pattern,
                                   boolean reversed) {
                    super(startX, startY, endX, endY, target);
                    float theLength = length();
                    // Same scaling, but with steps along x. Example: (0,0) to (-8,6) has length 10
                    // and stepCount 8, so a dash of 5 becomes 4 steps.
                    this.pattern = pattern
                            .copyScaled(stepCount / theLength,
                                    theLength, reversed);
                }

                @Override
                void finish() {
                    error = errorInit;
                    curX = startX;
                    curY = startY;
                    stepDashes(stepCount, pattern);
                }

                @Override
                void plotSpan(int relX1, int relY1, int clipX1, int clipY1) {
                    error = errorInit + 2 * (minorAbs * Math.abs(relX1 - startX) -
                            majorAbs * Math.abs(relY1 - startY));
                    curX = relX1;
                    curY = relY1;
                    // Absolute x differences are used because the walk may run left.
                    int count = Math.abs(clipX1 - relX1);
                    stepDashes(count, pattern.copyAfter(Math.abs(relX1 - startX)));
                }
            }
        }
    }

    /**
     * intervals alternate on and off lengths. index and offset give the current interval and how
     * far into it the walk is, on tells whether that interval draws, and distance totals every
     * advance. reversedIntervals mirrors intervals, is built only by the public constructor, and
     * is what reversed copies read.
     */
    public static class DashPattern {
        float distance;
        float[] intervals;
        int index;
        float offset;
        boolean on;
        float[] reversedIntervals;

        public DashPattern() {
        }

        /**
         * Jumps to the start of the next interval, wrapping at the end, toggles on, and returns
         * the new interval's length.
         */
        float finish() {
            offset = 0;
            index = ++index % intervals.length;
            on = !on;
            return intervals[index];
        }

        /**
         * Consumes advance plus the current offset interval by interval, toggling on at each
         * boundary, and keeps the leftover as the new offset. Example: intervals {4, 2}, index 0,
         * offset 1 and advance 7 give 8, which passes both intervals and ends at index 0 with
         * offset 2 and on unchanged.
         */
        void advance(float advance) {
            distance += advance;
            advance += offset;
            while (advance >= intervals[index]) {
                advance -= intervals[index];
                index = ++index % intervals.length;
                on = !on;
            }
            offset = advance;
        }

        /**
         * Moves offset into the first interval it falls within and sets on from the index parity.
         * Example: intervals {4, 2} with offset 5 give index 1, offset 1 and on false. An offset
         * exactly equal to an interval's length stays in that interval.
         */
        public DashPattern(float[] intervals, float offset) {
            this.intervals = intervals;
            this.offset = offset;
            reversedIntervals = new float[intervals.length];
            int i = intervals.length;
            for (float el : intervals) {
                reversedIntervals[--i] = el;
            }
            index = 0;
            while (offset > intervals[index]) {
                offset -= intervals[index];
                index = ++index % intervals.length;
            }
            this.offset = offset;
            on = (index % 2 == 0);
        }

        /**
         * Returns a copy with every length multiplied by scale and moves this pattern on by
         * advance. The forward copy holds this pattern's state before the move. The reversed copy
         * is taken after the move and walks reversedIntervals from the end of the span back toward
         * its start.
         */
        DashPattern copyScaled(double scale, float advance, boolean doReversed) {
            DashPattern ret = new DashPattern();
            ret.intervals = new float[intervals.length];
            if (doReversed) {
                advance(advance);
                // Walking backward, the part of the current interval already passed is its length
                // minus the forward offset.
                ret.offset = (float) ((intervals[index] - offset) * scale);
                ret.on = on;
                // Interval i of intervals is interval length - 1 - i of reversedIntervals.
                ret.index = reversedIntervals.length - index - 1;
                for (int i = 0; i < reversedIntervals.length; i++) {
                    ret.intervals[i] = (float) (reversedIntervals[i] * scale);
                }
            } else {
                ret.offset = (float) (offset * scale);
                ret.on = on;
                ret.index = index;
                for (int i = 0; i < intervals.length; i++) {
                    ret.intervals[i] = (float) (intervals[i] * scale);
                }
                advance(advance);
            }
            return ret;
        }

        /**
         * Unscaled form of copyScaled; the copy shares the interval array rather than copying it.
         */
        DashPattern copyAdvanced(float advance, boolean doReversed) {
            DashPattern ret = new DashPattern();
            ret.intervals = new float[intervals.length];
            if (doReversed) {
                advance(advance);
                ret.offset = intervals[index] - offset;
                ret.on = on;
                ret.index = reversedIntervals.length - index - 1;
                ret.intervals = reversedIntervals;
            } else {
                ret.offset = offset;
                ret.on = on;
                ret.index = index;
                ret.intervals = intervals;
                advance(advance);
            }
            return ret;
        }

        /**
         * Returns a copy moved on by advance from this pattern's state, leaving this pattern
         * unchanged; the copy shares intervals.
         */
        DashPattern copyAfter(float advance) {
            DashPattern ret = new DashPattern();
            ret.offset = offset;
            ret.on = on;
            ret.index = index;
            ret.intervals = intervals;
            ret.advance(advance);
            return ret;
        }
    }

    /**
     * Gives the offset along one axis of the line from (0,0) to (dx, dy) at a given offset on the
     * other axis, using doubled integer terms for rounding. When |dx| <= |dy| it rounds to
     * nearest: dx 3, dy 4 and yError 2 give 2 for an exact 1.5. Otherwise several columns share a
     * row, and roundTowardsRight picks between them: dx 10, dy 3 and yError 1 give 2 when true and
     * 4 when false, the ends of columns 2..4, where 0.3x rounds to 1.
     */
    static int roundedStep(int dx, int dy, int yError, boolean roundTowardsRight) {
        if ((dx < 0 ? -dx : dx) <= (dy < 0 ? -dy : dy)) {
            return (((dx << 1) * yError) + (dx > 0 ? dy : -dy)) / (dy << 1);
        }

        int roundOp;
        if (roundTowardsRight) {
            roundOp = (-dx + (dy < 0 ? 0 : (dy << 1) * (dx <= 0 ? -1 : 1)));
        } else {
            roundOp = (dx + (dy > 0 ? 0 : (dy << 1) * (dx <= 0 ? -1 : 1)));
        }
        return ((dx << 1) * yError + (roundOp + ((dx > 0) == (dy > 0) ? -1 : 1))) / (dy << 1);
    }

    /**
     * Swaps the axes, so the result is the y offset at a given x offset.
     */
    static int roundedStepSwapped(int dx, int dy, int xError, boolean roundTowardsRight) {
        return roundedStep(dy, dx, xError, roundTowardsRight);
    }

    static int roundedStepDirect(int dx, int dy, int yError, boolean roundTowardsRight) {
        return roundedStep(dx, dy, yError, roundTowardsRight);
    }

    /**
     * Returns a new Region holding the segment's pixels, clipped to region when it is bounded and
     * dashed by dashes when given. doReverse marks that the endpoints were swapped, which the
     * dashed vertical and sloped steppers use to run the pattern backward.
     */
    public static Region drawLine(int startX, int startY, int endX, int endY,
                                       Region region, DashPattern dashes,
                                       boolean doReverse) {
        // Every stepper adds into this one Region, which is returned even when nothing was drawn.
        Region output = new Region(false);
        int dx = endX - startX;
        int dy = endY - startY;
        // A single point is drawn only if it lies in region, or region is null, and the dash is
        // on; dashes is not advanced in this case.
        if (dx == 0 && dy == 0) {
            if ((region == null || region.contains(startX, startY)) &&
                    (dashes == null || dashes.on)) {
                return new Region(startX, startY, startX, startY);
            }
            return output;
        } else if (dy < 0) {
            // Swapping the endpoints means every later stepper sees dy >= 0, and doReverse is set
            // so that dashes keep their original placement.
            return drawLine(endX, endY, startX, startY, region, dashes, true);
        }
        LineStepper chosenStepper;
        if (dashes == null) {
            if (dx == 0) {
                chosenStepper = new LineStepper.AxisStepper.VerticalStepper(startX, startY, endX, endY, output);
            } else if (dy == 0) {
                chosenStepper = new LineStepper.AxisStepper.HorizontalStepper(startX, startY, endX, endY, output);
            } else if (dy < Math.abs(dx)) {
                chosenStepper = new LineStepper.SlopedStepper.SteepStepper(startX, startY, endX, endY, output);
            } else {
                chosenStepper = new LineStepper.SlopedStepper.ShallowStepper(startX, startY, endX, endY, output);
            }
        } else {
            if (dx == 0) {
                chosenStepper = new LineStepper.AxisStepper.DashedVerticalStepper(startX, startY, endX, endY, output, dashes, doReverse);
            } else if (dy == 0) {
                chosenStepper = new LineStepper.AxisStepper.DashedHorizontalStepper(startX, startY, endX, endY, output, dashes);
            } else if (dy < Math.abs(dx)) {
                chosenStepper = new LineStepper.SlopedStepper.DashedSteepStepper(startX, startY, endX, endY, output, dashes, doReverse);
            } else {
                chosenStepper = new LineStepper.SlopedStepper.DashedShallowStepper(startX, startY, endX, endY, output, dashes, doReverse);
            }
        }
        // Each clip rectangle is plotted separately into the same output, so a segment crossing
        // several rectangles is drawn piece by piece.
        if (region != null && !region.isUnbounded()) {
            // rectangles are stored as groups of four values after the length slot
            for (int off = 1; off < region.rects[0]; off += 4) {
                chosenStepper.clipSegment(region.rects, off);
            }
        } else {
            // With a null or unbounded region the whole segment is drawn.
            chosenStepper.finish();
        }
        return output;
    }
}
