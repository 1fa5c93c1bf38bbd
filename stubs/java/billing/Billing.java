/* Stand-in for the payment operator (billing can't be had here): a payment comes back unpaid.
 * Only a test's own call to setPaid changes that. */
package billing;

public class Billing {
    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Asks the operator to pay the plan of the vehicle; answers whether it was paid. */
    public static boolean pay(String register) {
        return paid;
    }
}
