/*
 * Chooses a vehicle on the payment screen and checks the dialog, first for a failed payment, then
 * for a paid plan.
 */
package melbelio.cm.tractasyougo;

import android.app.Activity;
import android.widget.ListView;

import billing.Billing;

import org.junit.Test;

public class PaymentActivityTest extends TrackHarness {

    @Test
    public void paymentOfAPlanTellsItsOutcome() throws Exception {
        Activity payment = click(dashboard(), R.id.souscriptionBtn);
        ListView vehicles = (ListView) payment.findViewById(R.id.listView);
        choose(vehicles, "LT-202-BB");
        until(TrackHarness::dialog, "Le paiement du forfait du véhicule LT-202-BB n'a pas abouti.");
        // setPaid is static, so finally resets it to keep later tests from seeing a paid state.
        Billing.setPaid(true);
        try {
            choose(vehicles, "LT-202-BB");
            until(TrackHarness::dialog, "Le forfait du véhicule LT-202-BB a été payé.");
        } finally {
            Billing.setPaid(false);
        }
    }
}
