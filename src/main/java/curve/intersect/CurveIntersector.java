/*
 * Finds where two paths made of move, line, quadratic, cubic and close segments cross, by testing
 * every segment of path 0 against every segment of path 1. fillSegment turns a segment index into
 * absolute coordinates, carrying the current point and the subpath start in caller-owned buffers,
 * so segments must be filled in order. Each segment pair is routed by type to a BezierMath solver
 * that writes parameter pairs into params, and the points are then evaluated from those
 * parameters. A point within 1e-6 of an already recorded one is dropped. Each new point is linked
 * into per-segment chains ordered by parameter and appended to an instance list, which is returned
 * as an array.
 */
package curve.intersect;

import java.util.ArrayList;
import java.util.List;

public class CurveIntersector {
	/**
	 * Kept for the life of the instance; list positions are what the negative link values -(index
	 * + 1) refer to.
	 */
	private List<Intersection> intersections = new ArrayList<>();
	/**
	 * One flat x,y coordinate array per path, read at [path][offsets[path][segment] + k].
	 */
	private double[][] controlPoints;
	private int[][] segmentTypes;
	/**
	 * Read only when a close segment's offset is at least this value, to shift fillSegment's
	 * return value back.
	 */
	private int[] periods;
	private int[] segmentCounts;
	private int[][] offsets;
	
	public CurveIntersector(double[][] cps, int[] periods, int[][] types, int[] counts, int[][] offsets) {
		this.controlPoints = cps;
		this.segmentTypes = types;
		this.periods = periods;
		this.segmentCounts = counts;
		this.offsets = offsets;
	}
	
	// Segment types: 0 = move, 1 = line, 2 = quadratic, 3 = cubic, 4 = close (treated as a line)
	public Intersection[] findIntersections() {
		// The number of pairs the solver found; pair i sits at params[2i], params[2i+1] and
		// points[2i], points[2i+1], so the six-slot buffers hold three pairs.
		int count;
		double[] seg0 = new double[8];
		double[] seg1 = new double[8];
		double[] points = new double[6];
		double[] params = new double[6];
		double[] start0 = new double[2];
		double[] current0 = new double[2];
		double[] start1 = new double[2];
		double[] current1 = new double[2];
		
		for(int s0 = 0; s0<this.segmentCounts[0]; s0++) {
			int type0 = segmentTypes[0][s0];
			this.fillSegment(0, s0, seg0, start0, current0);
			
			// Path 1 is walked again from segment 0 for each segment of path 0, because each
			// segment takes its start from current1 as left by the segment before it.
			for(int s1 = 0; s1<this.segmentCounts[1]; s1++) {
				int type1 = segmentTypes[1][s1];
				this.fillSegment(1, s1, seg1, start1, current1);
				
				// A pair involving a move or an unknown type reaches the final else with count 0,
				// so the stale coordinates left in seg0 or seg1 after a move are never read.
				if((type0 == 1 || type0 == 4) && (type1 == 1 || type1 == 4)) {
					count = BezierMath.intersectLineLine(seg0[0], seg0[1], seg0[2], seg0[3], seg1[0], seg1[1], seg1[2], seg1[3], params);
					
					if(count != 0) {
						// Only one pair is evaluated here, taken on seg0's line at params[0].
						points[0] = BezierMath.evalLinear(params[0], seg0[0], seg0[2]);
						points[1] = BezierMath.evalLinear(params[0], seg0[1], seg0[3]);
					}
				} else if((type0 == 1 || type0 == 4) && type1 == 2) {
					count = BezierMath.intersectLineQuad(seg0[0], seg0[1], seg0[2], seg0[3], seg1[0], seg1[1], seg1[2], seg1[3], seg1[4], seg1[5], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalLinear(params[idx], seg0[0], seg0[2]);
						points[(idx+1)] = BezierMath.evalLinear(params[idx], seg0[1], seg0[3]);
					}
				} else if(type0 == 2 && (type1 == 1 || type1 == 4)) {
					// The path 1 line is passed first because intersectLineQuad takes the line
					// before the quadratic.
					count = BezierMath.intersectLineQuad(seg1[0], seg1[1], seg1[2], seg1[3], seg0[0], seg0[1], seg0[2], seg0[3], seg0[4], seg0[5], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalLinear(params[(idx+1)], seg1[0], seg1[2]);
						points[(idx+1)] = BezierMath.evalLinear(params[(idx+1)], seg1[1], seg1[3]);
					}
				} else if(type0 == 3 && (type1 == 1 || type1 == 4)) {
					count = BezierMath.intersectLineCubic(seg1[0], seg1[1], seg1[2], seg1[3], seg0[0], seg0[1], seg0[2], seg0[3], seg0[4], seg0[5], seg0[6], seg0[7], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalLinear(params[(idx+1)], seg1[0], seg1[2]);
						points[(idx+1)] = BezierMath.evalLinear(params[(idx+1)], seg1[1], seg1[3]);
					}
				} else if((type0 == 1 || type0 == 4) && type1 == 3) {
					count = BezierMath.intersectLineCubic(seg0[0], seg0[1], seg0[2], seg0[3], seg1[0], seg1[1], seg1[2], seg1[3], seg1[4], seg1[5], seg1[6], seg1[7], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalLinear(params[idx], seg0[0], seg0[2]);
						points[(idx+1)] = BezierMath.evalLinear(params[idx], seg0[1], seg0[3]);
					}
				} else if(type0 == 2 && type1 == 2) {
					count = BezierMath.intersectQuadQuad(seg0[0], seg0[1], seg0[2], seg0[3], seg0[4], seg0[5], seg1[0], seg1[1], seg1[2], seg1[3], seg1[4], seg1[5], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalQuadratic(params[idx], seg0[0], seg0[2], seg0[4]);
						points[(idx+1)] = BezierMath.evalQuadratic(params[idx], seg0[1], seg0[3], seg0[5]);
					}
				} else if(type0 == 2 && type1 == 3) {
					count = BezierMath.intersectQuadCubic(seg0[0], seg0[1], seg0[2], seg0[3], seg0[4], seg0[5], seg1[0], seg1[1], seg1[2], seg1[3], seg1[4], seg1[5], seg1[6], seg1[7], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalQuadratic(params[idx], seg0[0], seg0[2], seg0[4]);
						points[(idx+1)] = BezierMath.evalQuadratic(params[idx], seg0[1], seg0[3], seg0[5]);
					}
				} else if(type0 == 3 && type1 == 2) {
					count = BezierMath.intersectQuadCubic(seg1[0], seg1[1], seg1[2], seg1[3], seg1[4], seg1[5], seg0[0], seg0[1], seg0[2], seg0[3], seg0[4], seg0[5], seg0[6], seg0[7], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalQuadratic(params[(idx+1)], seg1[0], seg1[2], seg1[4]);
						points[(idx+1)] = BezierMath.evalQuadratic(params[(idx+1)], seg1[1], seg1[3], seg1[5]);
					}
				} else if(type0 == 3 && type1 == 3) {
					count = BezierMath.intersectCubicCubic(seg0[0], seg0[1], seg0[2], seg0[3], seg0[4], seg0[5], seg0[6], seg0[7], seg1[0], seg1[1], seg1[2], seg1[3], seg1[4], seg1[5], seg1[6], seg1[7], params);
					
					for(int i = 0; i<count; i++) {
						int idx = i*2;
						points[idx] = BezierMath.evalCubic(params[idx], seg0[0], seg0[2], seg0[4], seg0[6]);
						points[(idx+1)] = BezierMath.evalCubic(params[idx], seg0[1], seg0[3], seg0[5], seg0[7]);
					}
				} else {
					count = 0;
				}
				
				// Before linking, a new point's neighbours are plain segment indices, prev s-1 and
				// next s. An existing point whose links still equal this pair lies on the same
				// span of the same segment.
				int prev0 = s0-1;
				int prev1 = s1-1;
				int next0 = s0;
				int next1 = s1;
				
				for(int i = 0; i<count; i++) {
					int idx = i*2;
					
					// Example: with a stored point at (1, 2), a new one at (1.0000004, 2) is
					// within 1e-6 on both axes and is skipped, so a crossing found twice at a
					// shared segment end is kept once.
					if(!containsPoint(points[idx], points[(idx+1)])) {
						// Link the new intersection with existing ones on the same segment, ordered by parameter;
						// negative values reference intersections as -(index + 1)
						for(Intersection existing : intersections) {
							// Example: the first hit on segment 3 of path 0 is stored at index 0
							// with prev0 2 and next0 3. A later hit at a smaller parameter matches
							// it, so its next0 becomes -1 (index 0) and index 0's prev becomes -2,
							// the slot the new entry will take. prev0 and next0 change as this
							// loop runs, so later entries are matched against the narrowed span.
							if(prev0 == existing.getPrev(true) && next0 == existing.getNext(true)) {
								if(existing.getParam(true)>params[idx]) {
									next0 = -(intersections.indexOf(existing)+1);
									existing.setFirstPrev(-(intersections.size()+1));
								} else {
									prev0 = -(intersections.indexOf(existing)+1);
									existing.setFirstNext(-(intersections.size()+1));
								}
							}
							
							if(prev1 == existing.getPrev(false) && next1 == existing.getNext(false)) {
								if(existing.getParam(false)>params[(idx+1)]) {
									next1 = -(intersections.indexOf(existing)+1);
									existing.setSecondPrev(-(intersections.size()+1));
								} else {
									prev1 = -(intersections.indexOf(existing)+1);
									existing.setSecondNext(-(intersections.size()+1));
								}
							}
						}
						
						// Close segments are recorded as lines. type0 stays 1 for the remaining s1
						// iterations, which the branches above already treat the same as 4.
						if(type0 == 4) {
							type0 = 1;
						}
						
						if(type1 == 4) {
							type1 = 1;
						}
						
						// The new entry goes at index intersections.size(), matching the -(size +
						// 1) values just written into its neighbours.
						intersections.add(new Intersection(prev0, next0, type0, s0, prev1, next1, type1, s1, points[idx], points[(idx+1)], params[idx], params[(idx+1)]));
					}
				}
			}
		}
		
		// Holds every intersection recorded on this instance, including ones from earlier calls.
		return intersections.toArray(new Intersection[intersections.size()]);
	}
	
	// Fills curve with the segment's coordinates, starting at the current point; start holds the subpath start
	private int fillSegment(int curveIndex, int idx, double[] curve, double[] start, double[] current) {
		// A move sets both start and current and writes nothing into curve. Line, quadratic and
		// cubic copy the current point into curve[0..1], then their stored points, and leave
		// current at their end point.
		int type = segmentTypes[curveIndex][idx];
		int offsetShift = 4;
		
		switch(type) {
		case 0:
			start[0] = current[0] = controlPoints[curveIndex][offsets[curveIndex][idx]];
			start[1] = current[1] = controlPoints[curveIndex][offsets[curveIndex][idx]+1];
			offsetShift = 0;
			break;
		case 1:
			curve[0] = current[0];
			curve[1] = current[1];
			current[0] = curve[2] = controlPoints[curveIndex][offsets[curveIndex][idx]];
			current[1] = curve[3] = controlPoints[curveIndex][offsets[curveIndex][idx]+1];
			offsetShift = 0;
			break;
		case 2:
			curve[0] = current[0];
			curve[1] = current[1];
			curve[2] = controlPoints[curveIndex][offsets[curveIndex][idx]];
			curve[3] = controlPoints[curveIndex][offsets[curveIndex][idx]+1];
			curve[4] = controlPoints[curveIndex][(offsets[curveIndex][idx]+2)];
			curve[5] = controlPoints[curveIndex][(offsets[curveIndex][idx]+3)];
			current[0] = controlPoints[curveIndex][(offsets[curveIndex][idx]+2)];
			current[1] = controlPoints[curveIndex][(offsets[curveIndex][idx]+3)];
			offsetShift = 2;
			break;
		case 3:
			curve[0] = current[0];
			curve[1] = current[1];
			curve[2] = controlPoints[curveIndex][offsets[curveIndex][idx]];
			curve[3] = controlPoints[curveIndex][offsets[curveIndex][idx]+1];
			curve[4] = controlPoints[curveIndex][(offsets[curveIndex][idx]+2)];
			curve[5] = controlPoints[curveIndex][(offsets[curveIndex][idx]+3)];
			curve[6] = controlPoints[curveIndex][(offsets[curveIndex][idx]+4)];
			curve[7] = controlPoints[curveIndex][(offsets[curveIndex][idx]+5)];
			current[0] = controlPoints[curveIndex][(offsets[curveIndex][idx]+4)];
			current[1] = controlPoints[curveIndex][(offsets[curveIndex][idx]+5)];
			// A cubic keeps the default shift of 4, so its return value points at its last stored
			// x.
			break;
		case 4:
			curve[0] = current[0];
			curve[1] = current[1];
			curve[2] = start[0];
			curve[3] = start[1];
			// After a close the current point is back at the subpath start, so the next drawing
			// segment begins there.
			start[0] = current[0] = curve[2];
			start[1] = current[1] = curve[3];
			
			// For example, with a period of 20, a close at offset 25 returns 5 and a close at
			// offset 12 returns 12.
			if(offsets[curveIndex][idx] >= periods[curveIndex]) {
				offsetShift = -periods[curveIndex];
			} else {
				offsetShift = 0;
			}
			break;
		default:
			offsetShift = 0;
		}
		
		// Example: a cubic at offset 10 returns 14. A close at an offset of at least periods[curveIndex]
		// is shifted back by one period.
		return offsets[curveIndex][idx]+offsetShift;
	}
	
	private boolean containsPoint(double x, double y) {
		for(Intersection existing : intersections) {
			// The tolerance is absolute, so it does not scale with the size of the coordinates.
			if(Math.abs(existing.getX()-x)<Math.pow(10.0, -6.0) && Math.abs(existing.getY()-y)<Math.pow(10.0, -6.0)) {				
				return true;
			}
		}
		
		return false;
	}
}
