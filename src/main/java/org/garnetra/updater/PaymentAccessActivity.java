// Stand-in for the billing service's payment screen, which is not rebuilt here:
// it only says that access has to be paid for, and the device stays unpaid.
package org.garnetra.updater;

import android.app.Activity;
import android.os.Bundle;

public class PaymentAccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both payment screens inflate this one layout, so editing it changes both.
		setContentView(R.layout.payment);
	}
}
