/*
 * Keeps keyframe points ordered by time in a synchronized sorted map and turns each adjacent pair
 * into a cubic Bezier segment whose two inner control points are the keyframes shifted by their
 * tangent offsets times their weight. addPoint, deletePoint and changePointTime only edit the map.
 * The keyFrames array, segments, knot range and value range change only when updateCurve or
 * loadCurve rebuilds them, so evaluation reflects edits only after one of those runs.
 * calcValueTime scans the cached keyframes for the segment holding a time and hands the time to
 * that segment. Each stored point gets a link back to this curve through setBCurve.
 */
package function;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import util.TimeComparator;

/**
 * キーフレーム(BezierPoint)を時間順に保持し、ベジエ曲線として補間するクラス
 */
public class BezierCurve  {
    /**
     * Snapshot of the map's points in knot order, taken at the last rebuild; it does not follow
     * later map edits.
     */
    private BezierPoint[] keyFrames;
    /**
     * Keyed by the knot as a Double and ordered by TimeComparator, so a second point at the same
     * knot replaces the first.
     */
    private SortedMap keyTree = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));
    private int keyLength = 0;
    private double maxknot = 0.0;
    private double minknot = 0.0;
    /**
     * These start at the opposite extremes so that the first value compared always replaces them.
     */
    private double maxval = -Double.MAX_VALUE;
    private double minval = Double.MAX_VALUE;
    private double totalCurveLength = 0.0;
    /**
     * Entry i runs from keyFrames[i] to keyFrames[i+1], so the rebuild methods set numSegments to
     * keyLength minus one.
     */
    private BezierSegment[] bezierSegment;

    public int numSegments = 0;   //ベジエセグメントの数
    /**
     * Set to true by both rebuild methods; nothing in this class clears it.
     */
    public boolean updated = false;//曲線が更新されたか
    public boolean weightedTangent = false;

    public BezierCurve(){
    }
    /**
     * コンストラクタ 配列形式でBezierPointを引数に取る
     * @param sp Bezier 点の配列 (knot の昇順)
     */
    public BezierCurve(BezierPoint[] sp){
        resetPoints(sp);
    }

    /**
     * The map is cleared before the order check, so an out-of-order array throws and leaves the
     * curve with no points. Equal knots pass the check, and the later point replaces the earlier
     * one in the map. Points are stored as new BezierPoint objects built from the inputs. The
     * final updateCurve(false) derives tangents only for points flagged ctrlptNew.
     */
    public void resetPoints(BezierPoint[] sp){
    	keyTree.clear();
        for(int i = 0; i < sp.length; i++){
            // Example: knots 0, 2, 1 pass at i = 1 and throw at i = 2.
            if (i > 0)
                if (sp[i].knot < sp[i-1].knot)
                    throw new IllegalArgumentException("Bezier: Key Frame knot values not in sequence");
        }
        for(int i = 0; i < sp.length; i++){
        	BezierPoint p = new BezierPoint(sp[i]);
        	p.setBCurve(this);
            keyTree.put(new Double(sp[i].knot),p);
            // maxval and minval are not reset here, but updateCurve resets them when there are at
            // least two points.
            if(sp[i].value>maxval)maxval=sp[i].value;
            if(sp[i].value<minval)minval=sp[i].value;
        }
        updateCurve(false);
    }
    public int getNumKeyframe(){
    	return keyTree.size();
    }
    /**
     * If a point already sits at this knot, it is unlinked from the curve and returned. Otherwise
     * null is returned. Segments are not rebuilt here.
     */
    public synchronized BezierPoint addPoint(BezierPoint sp){
    	sp.setBCurve(this);
    	BezierPoint retSp = (BezierPoint)keyTree.put(new Double(sp.knot),sp);
    	if(retSp!=null){
    		retSp.setBCurve(null);
    	}
    	return retSp;
    }
    public synchronized BezierPoint deletePoint(double knot){
    	BezierPoint retSp = (BezierPoint)keyTree.remove(new Double(knot));
    	if(retSp!=null)retSp.setBCurve(null);
    	return retSp;
    }
    /**
     * Returns null when no point is at oldt. When newt hits another point, addPoint replaces that
     * point and unlinks it, and the moved point is the one returned.
     */
    public synchronized BezierPoint changePointTime(double oldt, double newt){
    	BezierPoint retSp = (BezierPoint)keyTree.remove(new Double(oldt));
    	if(retSp==null)return null;
    	retSp.knot = newt;
    	addPoint(retSp);
    	return retSp;
    }
    /**
     * Unlinks every point and puts every cached field back to its starting value, leaving the same
     * state as a new empty curve.
     */
    public synchronized void deleteAllPoint(){
    	Iterator iter = keyTree.values().iterator();
    	while(iter.hasNext()){
    		BezierPoint sp = (BezierPoint) iter.next();
    		sp.setCurve(null);
    	}
    	keyTree.clear();
    	keyFrames = null;
        keyLength = 0;
        maxknot = 0.0;
        minknot = 0.0;
        maxval = -Double.MAX_VALUE;
        minval = Double.MAX_VALUE;
        totalCurveLength = 0.0;
        bezierSegment = null;
        numSegments = 0;
    }
    public BezierPoint getPoint(double knot){
    	return (BezierPoint) keyTree.get(new Double(knot));
    }

    /**
     * Builds the segments like updateCurve, but it uses each point's stored offsets as they are,
     * with no tangent derivation and no swap of reversed handles. maxval and minval only grow here
     * and are never reset, so extremes of removed points stay.
     */
    public synchronized void loadCurve(){
    	Object[] keys = keyTree.values().toArray();

      
        keyLength = keyTree.size();

        if(keyLength < 2)
            return; //2点未満なら曲線を描かない

        keyFrames = new BezierPoint[keyLength];
        // The values come out in knot order because the map is sorted.
        System.arraycopy(keys, 0, keyFrames, 0, keyLength);

        maxknot = (keyFrames[keyLength-1].knot);
        minknot = (keyFrames[0].knot);

        //creating bezier segments

        numSegments = keyLength - 1;
        if (bezierSegment != null)
        {
            bezierSegment = null;
        }
        bezierSegment = new BezierSegment[numSegments];
        BezierPoint a,b;
        for(int i=0; i<keyLength-1; i++)
        {
            a =new BezierPoint(keyFrames[i]);
            b = new BezierPoint(keyFrames[i + 1]);
            
            // Example: a key at knot 4 with ctrl2xoff 1.5 and weight 2 puts the first inner
            // control point at knot 7.
            a.knot = (a.knot) + keyFrames[i].ctrl2xoff * keyFrames[i].weight;
            a.value = (a.value) + keyFrames[i].ctrl2yoff * keyFrames[i].weight;
            b.knot = (b.knot) + keyFrames[i + 1].ctrl1xoff * keyFrames[i+1].weight;
            b.value = (b.value) + keyFrames[i + 1].ctrl1yoff * keyFrames[i+1].weight;

            bezierSegment[i] = new BezierSegment(keyFrames[i], a, b, keyFrames[i + 1]);
        }
        
        //maxとminの再定義
        	for(int i=0;i<keyFrames.length;i++){
        		if(keyFrames[i].value>maxval)maxval=keyFrames[i].value;
        		if(keyFrames[i].value<minval)minval=keyFrames[i].value;
        	}
        updated = true;
    }

    /**
     * curveの更新
     * @param updateIndividualCtrlPt true なら全キー点の制御点を再計算する
     */
    public synchronized void updateCurve(boolean updateIndividualCtrlPt){
    	// Each point keeps handle offsets ctrl1 (toward the previous key) and ctrl2 (toward the
    	// next key). This method rescales or derives them from the neighbor spacing, then turns
    	// each adjacent pair into a segment.
    	Object[] keys = keyTree.values().toArray();
        BezierPoint a;
        BezierPoint b;
        keyLength = keyTree.size();

        if(keyLength < 2)
            return; //2点未満なら曲線を描かない

        keyFrames = new BezierPoint[keyLength];
        System.arraycopy(keys, 0, keyFrames, 0, keyLength);

        maxknot = (keyFrames[keyLength-1].knot);
        minknot = (keyFrames[0].knot);

        //creating bezier segments

        numSegments = keyLength - 1;
        if (bezierSegment != null)
        {
            bezierSegment = null;
        }
        bezierSegment = new BezierSegment[numSegments];

        // Full recompute. An end key points its handles along the chord to its single neighbor. An
        // inner key takes the slope of the line joining both neighbors, and each handle spans a
        // third of the gap on its side. Example: keys (0,0), (3,3), (6,0) give the middle key
        // slope 0, ctrl1 (-1,0) and ctrl2 (1,0).
        if(updateIndividualCtrlPt){
        	for(int i=0;i<keyLength;i++){
        		if(i==0){
        			keyFrames[i].ctrl2xoff = (keyFrames[i+1].knot-keyFrames[i].knot)/3.0f;
        			keyFrames[i].ctrl2yoff = (keyFrames[i+1].value-keyFrames[i].value)/3.0f;
        			keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl2xoff;
        			keyFrames[i].ctrl1yoff = -keyFrames[i].ctrl2yoff;
        		}else if(i==keyLength-1){
        			keyFrames[i].ctrl1xoff = -(keyFrames[i].knot-keyFrames[i-1].knot)/3.0f;
        			keyFrames[i].ctrl1yoff = -(keyFrames[i].value-keyFrames[i-1].value)/3.0f;
        			keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl1xoff;
        			keyFrames[i].ctrl2yoff = -keyFrames[i].ctrl1yoff;
        		}else{
	    			double tanx = keyFrames[i+1].knot-keyFrames[i-1].knot;
	    			double tany = keyFrames[i+1].value-keyFrames[i-1].value;
	    			double tan = tany/tanx;
	    			keyFrames[i].ctrl1xoff = (keyFrames[i-1].knot-keyFrames[i].knot)/3.0f;
	    			keyFrames[i].ctrl1yoff = tan*keyFrames[i].ctrl1xoff;
	    			keyFrames[i].ctrl2xoff = (keyFrames[i+1].knot-keyFrames[i].knot)/3.0f;
	    			keyFrames[i].ctrl2yoff = tan*keyFrames[i].ctrl2xoff;           			
        		}
    			keyFrames[i].ctrlptNew = false;
        	}
        }else{
        	for(int i=0;i<keyLength;i++){
        		// ctrlptNew marks points that have no tangent yet. They get the same defaults as
        		// the full recompute, and then the flag is cleared.
        		if(keyFrames[i].ctrlptNew){
        			if(i==0){
        				keyFrames[i].ctrl2xoff = (keyFrames[i+1].knot-keyFrames[i].knot)/3.0f;
        				keyFrames[i].ctrl2yoff = (keyFrames[i+1].value-keyFrames[i].value)/3.0f;
        				keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl2xoff;
        				keyFrames[i].ctrl1yoff = -keyFrames[i].ctrl2yoff;
        			}else if(i==keyLength-1){
        				keyFrames[i].ctrl1xoff = -(keyFrames[i].knot-keyFrames[i-1].knot)/3.0f;
        				keyFrames[i].ctrl1yoff = -(keyFrames[i].value-keyFrames[i-1].value)/3.0f;
        				keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl1xoff;
        				keyFrames[i].ctrl2yoff = -keyFrames[i].ctrl1yoff;
        			}else{
		    			double tanx = keyFrames[i+1].knot-keyFrames[i-1].knot;
		    			double tany = keyFrames[i+1].value-keyFrames[i-1].value;
		    			double tan = tany/tanx;
		    			keyFrames[i].ctrl1xoff = (keyFrames[i-1].knot-keyFrames[i].knot)/3.0f;
		    			keyFrames[i].ctrl1yoff = tan*keyFrames[i].ctrl1xoff;
		    			keyFrames[i].ctrl2xoff = (keyFrames[i+1].knot-keyFrames[i].knot)/3.0f;
		    			keyFrames[i].ctrl2yoff = tan*keyFrames[i].ctrl2xoff;           			
        			}
	    			keyFrames[i].ctrlptNew = false;
        		}else{
        			// For an existing point, the slope of its handle is kept and only the
        			// horizontal reach is reset to a third of the gap. Example: ctrl2 of (2,4)
        			// with a gap of 9 has slope 2 and becomes (3,6).
        			if(i==0){
        				double tanx = keyFrames[i+1].knot-keyFrames[i].knot;
        				double tan = keyFrames[i].ctrl2yoff/keyFrames[i].ctrl2xoff;
        				keyFrames[i].ctrl2xoff = tanx/3.0f;
        				keyFrames[i].ctrl2yoff = tan*keyFrames[i].ctrl2xoff;
        				// End keys mirror one handle into the other, so both stay on one line
        				// through the key.
        				keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl2xoff;
        				keyFrames[i].ctrl1yoff = -keyFrames[i].ctrl2yoff;
        			}else if(i==keyLength-1){
        				double tanx = keyFrames[i].knot-keyFrames[i-1].knot;
        				double tan = keyFrames[i].ctrl1yoff/keyFrames[i].ctrl1xoff;
        				keyFrames[i].ctrl1xoff = -tanx/3.0f;
        				keyFrames[i].ctrl1yoff = tan*keyFrames[i].ctrl1xoff;
        				keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl1xoff;
        				keyFrames[i].ctrl2yoff = -keyFrames[i].ctrl1yoff;
        			}else{
		    			// Each side keeps its own slope, so an inner key whose handles have
		    			// different slopes keeps them different.
		    			double tan = keyFrames[i].ctrl1yoff/keyFrames[i].ctrl1xoff;
		    			keyFrames[i].ctrl1xoff = (keyFrames[i-1].knot-keyFrames[i].knot)/3.0f;
		    			keyFrames[i].ctrl1yoff = tan*keyFrames[i].ctrl1xoff;
		    			
	        			tan = keyFrames[i].ctrl2yoff/keyFrames[i].ctrl2xoff;
	        			keyFrames[i].ctrl2xoff = (keyFrames[i+1].knot-keyFrames[i].knot)/3.0f;
	        			keyFrames[i].ctrl2yoff = tan*keyFrames[i].ctrl2xoff;           			
        			}
        		}
        	}
        }
        // For keys whose tangent is not broken, ctrl1 must sit left of ctrl2. If not, both x
        // offsets are negated and the y offsets swapped. Example: ctrl1 (2,1) and ctrl2 (-2,-1)
        // become (-2,-1) and (2,1). The last key is not checked.
        for(int i=0;i<keyLength-1;i++){
        	if(!keyFrames[i].breakTangent){
        		if(keyFrames[i].ctrl1xoff>keyFrames[i].ctrl2xoff){
	            	double tmp = keyFrames[i].ctrl1yoff;
    	        	keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl1xoff;
        	    	keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl2xoff;
            		keyFrames[i].ctrl1yoff = keyFrames[i].ctrl2yoff;
            		keyFrames[i].ctrl2yoff = tmp;
        		}
         	}
        }
        for(int i=0; i<keyLength-1; i++)
        {
            a = new BezierPoint(keyFrames[i]);
            b = new BezierPoint(keyFrames[i + 1]); 
            a.knot = a.knot + keyFrames[i].ctrl2xoff * keyFrames[i].weight;
            a.value = a.value + keyFrames[i].ctrl2yoff * keyFrames[i].weight;
            b.knot = b.knot + keyFrames[i + 1].ctrl1xoff * keyFrames[i+1].weight;
            b.value = b.value + keyFrames[i + 1].ctrl1yoff * keyFrames[i+1].weight;

            bezierSegment[i] = new BezierSegment(keyFrames[i], a, b, keyFrames[i + 1]);
        }
        
        //maxとminの再定義
			maxval = -Double.MAX_VALUE;
			// Unlike loadCurve, the range is reset first, so it covers only the current keys.
			minval = Double.MAX_VALUE;
			for(int i=0;i<keyFrames.length;i++){
				if(keyFrames[i].value>maxval)maxval=keyFrames[i].value;
				if(keyFrames[i].value<minval)minval=keyFrames[i].value;
			}
        updated = true;
    }
    /**
     * 値の算出<br>
     * alpha を minknot～maxknot の時間に換算して曲線の値を求める
     * @param alpha 0 なら minknot, 1 なら maxknot
     * @return double
     */
    public double calcValueAlpha(double alpha){
		// Example: minknot 2, maxknot 10 and alpha 0.25 give time 4. An alpha outside 0 to 1 gives
		// a time outside the range.
		double time= minknot+alpha*(maxknot-minknot);
        return(calcValueTime(time));
    }
    /**
     * 値の算出<br>
     * @param time minknot <= time <= maxknot.
     * @return double
     */
    public double calcValueTime(double time){
    	double retval = 0.0;
        int currentSegmentIndex;
        // keyLength comes from the last rebuild, not from the live map. The one-key branch still
        // reads the map directly.
        if(keyLength==0)return retval;
        if(keyLength==1){
            BezierPoint sp=(BezierPoint)keyTree.get(keyTree.firstKey());
            return sp.value;
        }
        //time を含むセグメントを探す
        int i;
        // Stops at the first key whose knot is not below the time, capped at numSegments. Example:
        // knots 0, 2, 5, 9 and time 3 stop at i = 2, giving segment 1 (2 to 5). Time 12 stops at
        // the cap, giving the last segment. Times before minknot use segment 0.
        for(i=1; i<numSegments && time>keyFrames[i].knot; i++)
        {
        }
        currentSegmentIndex=i-1;
		// The exact start time returns the first key's value without evaluating the segment.
		if(currentSegmentIndex==0 && time==minknot){
			retval = keyFrames[0].value;
			return retval;
		}


        BezierSegment segment = bezierSegment[currentSegmentIndex];
        retval = segment.getInterpolatedValue(time);

        return retval;
    }
    /**
    * Returns the maximum knot of the Data
    * @return double
    */
   public double getMaxKnot() {
       return maxknot;
   }

   /**
    * Returns the minimum knot of the Data
    * @return double
    */
   public double getMinKnot() {
	       return minknot;
   }
    /**
     * Return all BezierPoint
     * 
     */
    public BezierPoint[] getCtrlPoints(){
    	// The array is in knot order and holds the stored point objects themselves.
    	return (BezierPoint[])keyTree.values().toArray(new BezierPoint[0]);

    }

    /**
     * 別のインスタンスとして作成
     * @return BezierCurve
     */
    public BezierCurve getCopy(){
    	// The constructor runs resetPoints, which stores new point objects linked to the new
    	// curve, so the points of this curve keep their link here.
    	Object[] keys = keyTree.values().toArray();
        BezierPoint[] sp = new BezierPoint[keys.length];
        for(int i = 0; i<keys.length;i++){
        	sp[i] = (BezierPoint) keys[i];
        }
        return new BezierCurve(sp);
    }
    /**
     * Return Maximum Key Value
     * @return double
     */
    public double getMaxValue() {
        // Reflects the last rebuild, reset or deleteAllPoint, not edits made since.
        return maxval;
    }
    /**
     * Return Minimum Key Value
     * @return double
     */
    public double getMinValue() {
        return minval;
    }
    /**
     * The key set is a live view of the map, so later adds and deletes show up in it.
     */
    public Set getKeys(){
    	return keyTree.keySet();
    }

}
