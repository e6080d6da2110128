package com.solvevia.PhoneSketchFree;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Simple polygon kept as a closed ring of N+1 points, so edge i always runs from polygon[i] to
 * polygon[i+1]. The Point objects are shared with the caller's array.
 */
public class Polygon {
	private final int N;              // number of points in the polygon
	private final Point[] polygon;
	
	public Polygon(Point[] points) {
		N = points.length;
		// copy into a closed ring: the first point is repeated at the end
		polygon = new Point[N + 1];
		for (int i = 0; i < N; i++) {
			polygon[i] = points[i];
		}
		// Closes the ring. An empty array fails here with ArrayIndexOutOfBoundsException.
		polygon[N] = points[0];
	}

	// number of points in the polygon
	public int size() {
		return N;
	}

	// area of the polygon
	public int area() {
       int area = signedArea();
       return (area >= 0) ? area : -area;
    }

	// signed area of the polygon (shoelace formula)
	public int signedArea() {
       int sum = 0;
       for(int i = 0; i < N; i++) {
          // Cross product of each edge. For the square (0,0),(2,0),(2,2),(0,2) the sum is 8, so
          // the area is 4. A positive result means counter-clockwise when y points up.
          sum += polygon[i].x*polygon[i+1].y - polygon[i].y*polygon[i+1].x;
       }
       return sum/2;
    }

	// is the polygon CCW?
	public boolean isCCW() {
       return signedArea() > 0;
    }
	
	// centroid of the polygon
	public Point centroid() {
        int cx = 0, cy = 0, a2 = 0;
        for(int i = 0; i < N; i++) {
           a2 += polygon[i].x*polygon[i+1].y - polygon[i].y*polygon[i+1].x;
           cx += (polygon[i].x + polygon[i+1].x) *
                 (polygon[i].y*polygon[i+1].x - polygon[i].x*polygon[i+1].y);
           cy += (polygon[i].y + polygon[i+1].y) *
                 (polygon[i].y*polygon[i+1].x - polygon[i].x*polygon[i+1].y);
        }
        // a2 is twice the signed area, untruncated; points on one line have no area, so their
        // centroid is the middle of their ends
        if (a2 == 0) {
           Rect r = new Rect(polygon[0].x, polygon[0].y, polygon[0].x, polygon[0].y);
           for (int i = 1; i < N; i++) r.union(polygon[i].x, polygon[i].y);
           return new Point(r.centerX(), r.centerY());
        }
        cx /= 3*a2;
        cy /= 3*a2;
        // The sums used the negated cross product, so negating restores the sign. Dividing by
        // 3*a2, which is 6 times the area, gives the usual centroid factor.
        return new Point(-cx, -cy);
    }

	// does the polygon contain the given point?
	public boolean contains(Point point) {
        int crossings = 0;
        for(int i = 0; i < N; i++) {
           boolean cond1 = (polygon[i].y <= point.y) && (point.y < polygon[i+1].y);
           boolean cond2 = (polygon[i+1].y <= point.y) && (point.y < polygon[i].y);
           // Edges use half-open y ranges, so a vertex shared by two edges counts once. Horizontal
           // edges never pass cond1 or cond2.
           boolean cond3 = (polygon[i+1].y - polygon[i].y == 0) ? true : (point.x < polygon[i].x + (polygon[i+1].x - polygon[i].x) * (point.y - polygon[i].y) / (polygon[i+1].y - polygon[i].y));
           if ((cond1 || cond2) && cond3) crossings++;
        }
        return (crossings % 2 != 0);
    }

	// string representatin
	public String toString() {
       StringBuffer s = new StringBuffer(); 
       s.append(N + " ");  
       for(int i = 0; i < N; i++) {
          s.append("(" + polygon[i].x + "," + polygon[i].y + ") ");
       }
       return s.toString();
    }

}
