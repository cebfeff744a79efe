/*
 * Maps the integer purchase states to enum constants and back; the int is what is stored and sent,
 * the constant is what code compares.
 */
package net.dravafen.papertrell.purchase;

/**
 * Purchase state of a title as the server sends it in TitlePurchaseStatus and as the Books table
 * stores it (0 by default). Any number that is not known here counts as not purchased.
 */
public enum PurchaseStates {
    NOT_PURCHASED(0),
    PURCHASED(1),
    COMING_SOON(2);

    private final int value;

    PurchaseStates(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over the constants in declaration order; for example 2 gives COMING_SOON, while
     * 5 or -1 matches nothing and falls back to NOT_PURCHASED.
     */
    public static PurchaseStates getValue(int value) {
        for (PurchaseStates state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NOT_PURCHASED;
    }
}
