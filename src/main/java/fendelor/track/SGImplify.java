package fendelor.track;

import fendelor.util.VectorNS;

/**
 * Simplifies a track line.<br>
 */
public class SGImplify
{
    /**
     * Simplifies the a Line composed of 2D points (segment chain).<br>
     * @param _tolerance The tolerance defines an corridor in which
     *        no point must be situated, otherwise the point
     *        will be a part of the new simplified line.
     * @param _points The line to simplify.
     * @return The simplified line as segment chain.
     */
    public static VectorNS simplifyLine2D(float _tolerance, VectorNS _points) {
        // Needs at least one point, and every element must be a Tuple2f. An empty vector fails at
        // p[0].
        int n = _points.size();
        Object[] p = _points.getAllElements();
        // Squared distances are compared, so no square root is needed.
        float tol2 = _tolerance * _tolerance;       // the squared tolerance
        Tuple2f[] vt = new Tuple2f[n];              // Vertex buffer
        int[] mk = new int[n];         // marker buffer
        VectorNS endP = new VectorNS();
        int i, k, pv;            // misc counters
        
        // STAGE 1.  Vertex Reduction within tolerance of prior vertex cluster
        vt[0] = (Tuple2f)p[0];              // start at the beginning
        // Stage 1 drops points closer than the tolerance to the last kept point. With tolerance 2
        // (tol2 4), a point 1.5 away (2.25) is dropped.
        for (i=k=1, pv=0; i < n; i++) {
            Tuple2f p0 = (Tuple2f)p[i];
            Tuple2f p1 = (Tuple2f)p[pv];
            if (p0.distanceSquared(p1) < tol2)
                continue;
            vt[k++] = (Tuple2f)p[i];
            pv = i;
        }
        
        // The last input point is always kept, even when it lies within tolerance.
        if (pv<n-1) {		    // finish at the end
            vt[k++] = (Tuple2f)p[n-1];
        }
     
        // STAGE 2.  Douglas-Peucker polyline simplification.
        for (i=0; i<k; i++) {   // initialize the mark array
            mk[i] = 0;
        }
        // Endpoints are always kept. Douglas-Peucker only marks interior vertices.
        mk[0] = mk[k-1] = 1;        // mark the endpoints
        simplifyDP2D(_tolerance, vt, 0, k-1, mk);
     
        // STAGE 3.  Copy all vertices with positive marks
        for(i=0;i<k;i++) {
            if(mk[i]==1) {
                endP.addElement(vt[i]);
            }
        }
        
        int s = endP.size();
        // check end and start
        if(s>0 && !((Tuple2f)p[n-1]).equals(endP.elementAt(s-1))) {
            endP.addElement(p[n-1]); 
        }   
        if(!((Tuple2f)p[0]).equals(endP.elementAt(0))) {
            endP.insertElementAt(p[0],0);
        }
        
        return endP;
    }

    /**
     * Douglas-Peucker recursive polyline simplification
     */
    private static void simplifyDP2D( float _tolerance , Tuple2f _p[], int _j, int _k, int _mk[] ) {
        // A span with no interior vertex has nothing to drop.
        if (_k <= _j+1) { // there is nothing to simplify
            return;
        }
        // check for adequate approximation by segment S from v[j] to v[k]
        int     maxi = _j;          // index of vertex farthest from S
        float   maxd2 = 0;          // distance squared of farthest vertex
        final float tol2 = _tolerance * _tolerance;       // the squared tolerance
        Tuple2f vt0 = _p[_j];      // the intermediate delta direction between points
        Tuple2f vt1 = _p[_k];
        Tuple2f ds = vt1.minus(vt0);                 // segment direction vector
        // If v[j] equals v[k], cds is 0. Then cv is 0 as well, so the first branch runs and there
        // is no division by zero.
        float cds = ds.dot( ds );         // segment length squared

        // test each (optimized: point at ends of the segment cannot be a maximum)
        for (int i=_j+1; i<_k; i++) {
            float dv2;                  // distance to the approximating segment
            vt0 = _p[i].minus(_p[_j]);  // vector from v[j] to test point
            float cv = vt0.dot(ds);
            // If the projection falls before the start or past the end, the distance to that
            // endpoint is used.
            if (cv <= 0) {
                dv2 = _p[i].distanceSquared(_p[_j]);           // v[j] is max
            }
            else if (cds <= cv) {
                dv2 = _p[i].distanceSquared(_p[_k]);           // v[k] is max
            }
            else {                      // Distance to the segment
                // projection of the test point onto the segment
                vt0 =_p[_j].minus(ds.times(-(cv/cds)));

                dv2 = _p[i].distanceSquared(vt0);       // distance to the line
            }
            // On a tie, the earlier vertex stays the maximum.
            if (dv2 <= maxd2) {
                continue;
            }
            maxi = i;       // v[i] is a new max vertex
            maxd2 = dv2;
        }
        // Split at the farthest vertex. Both halves share it as an endpoint.
        if(maxd2 > tol2) {        // error is worse than the tolerance
            _mk[maxi] = 1;  // mark v[maxi] for the simplified polyline
            simplifyDP2D( _tolerance, _p, _j, maxi, _mk );  // recursively approximate the two subPolylines
            simplifyDP2D( _tolerance, _p, maxi, _k, _mk );  // and add their vertices to S
        }

        // else the approximation is OK, so ignore intermediate vertices
    }
}
