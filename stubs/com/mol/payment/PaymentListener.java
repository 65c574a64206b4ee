// Stand-in for the MOL payment SDK (outside code that can't be had): receives the answer of a
// wallet payment or a payment query.
package com.mol.payment;

import android.os.Bundle;

public interface PaymentListener {
	void onBack(int requestCode, Bundle resultData);
}
