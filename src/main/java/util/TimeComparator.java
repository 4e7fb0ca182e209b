/*
 * Orders Double values but treats any two within 0.01 of each other as equal. For example, 1.004
 * and 1.0 compare as 0, while 1.02 against 1.0 gives 1.
 */
package util;

import java.util.Comparator;

public class TimeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        double f1 = ((Double) o1).doubleValue();
        double f2= ((Double) o2).doubleValue();
        if (Math.abs(f1-f2) < 0.01) {
            return 0;
        } else if (f1 < f2) {
            return -1;
        } else if (f1 > f2) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Applies the same tolerance rule to primitive doubles without boxing.
     */
    public int compare(double d1, double d2) {
    	if (Math.abs(d1-d2) < 0.01) {
            return 0;
        } else if (d1 < d2) {
            return -1;
        } else if (d1 > d2) {
            return 1;
        } else {
            return 0;
        }
	}

    public boolean equals(Object obj) {
        return true;
    }
}
