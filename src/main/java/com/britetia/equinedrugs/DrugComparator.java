/*
 * Orders drugs by name with String.compareTo, which is case-sensitive.
 */
package com.britetia.equinedrugs;

import java.util.Comparator;

public class DrugComparator implements Comparator<Drug> {
    @Override
    public int compare(Drug lhs, Drug rhs) {
        return lhs.drug.compareTo(rhs.drug);
    }
}
