/*
 * Compares Float values by their hundredths, truncated to int, so 1.239 and 1.231 both become 123
 * and compare equal.
 */
package util;

import java.util.Comparator;

public class TimeComparatorFloat implements Comparator {
    public int compare(Object o1, Object o2) {
        int f1 = (int)(((Float) o1).floatValue()*100);
        int f2= (int)(((Float) o2).floatValue()*100);
        if (f1 < f2) {
            return -1;
        } else if (f1 > f2) {
            return 1;
        } else {
            return 0;
        }
    }

    public boolean equals(Object obj) {
        return true;
    }
}
