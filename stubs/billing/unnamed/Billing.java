// STAND-IN for the outside billing service that the purchase screens (115, 122) talk to. It is not
// the real service: it charges nothing, grants nothing and answers every purchase "not paid".
package unnamed;

/**
 * Plain billing stand-in: offered, but every purchase is answered unpaid.
 */
public final class Billing {
    /**
     * Only test code sets this, to see the grant code run; main code and this class never do.
     */
    public static boolean paid;

    /**
     * The service is there, so the paid features are offered (GameScreen.isActivated).
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Asks to be paid for item (GameScreen.purchaseLevel); true only when paid.
     */
    public static boolean buy(int item) {
        return paid;
    }
}
