package parcel;

public final class IntLookup {
    // Returns the entry of {1, 2, 3} that is one above the given value, or 1 if there is none
    static int findMatchingValue(int value) {
        int[] intArray = new int[]{1, 2, 3};
        for(int _key: intArray) {
            if( (_key - 1) == value ) {
                return _key;
            }
        }
        // For example, value 1 gives 2, and value 5 falls through to 1, like value 0.
        return 1;
    }
}
