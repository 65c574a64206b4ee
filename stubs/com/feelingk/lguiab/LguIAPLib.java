// Stand-in for the LG U+ app market in-app SDK's base Activity (outside code that can't be had):
// a store Activity initialises it with LguIAPLibInit(setting) and opens the purchase dialog with
// lguIABpopPurchaseDlg. The dialog's outcome reaches the setting's OnClientListener on the main
// thread and is the "dialog" hook, whose default is the user cancelling the purchase; a test may
// replace it.
package com.feelingk.lguiab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;

public class LguIAPLib extends Activity {

	public interface OnClientListener {
		void lguIABonItemPurchaseComplete(String uKey, String txId);

		boolean lguIABonItemQueryComplete();

		void lguIABonError(int lastMothodCode, int dataRetrunCode);

		void lguIABonDlgClick();

		void lguIABonDlgPurchaseCancel();

		void lguIABonBuyVerifyComplete(String arg0, String arg1);

		void lguIABonItemAuthInfo(ProductItemInfo info);

		void lguIABonItemUseQuery(UseItemInfo info);

		void lguIABonWholeQuery(List<ProductItemInfo> list);
	}

	/** The user's side of the purchase dialog: answers it through the listener. */
	public interface Dialog {
		void answer(String appId, String productId, OnClientListener listener);
	}

	/** Default answer: the user cancels the purchase dialog. */
	public static final Dialog CANCEL = new Dialog() {
		public void answer(String appId, String productId, OnClientListener listener) {
			listener.lguIABonDlgPurchaseCancel();
		}
	};

	public static Dialog dialog = CANCEL;

	/** Method code reported by lguIABonError for the purchase dialog; return code 1: not initialised, 2: bad argument. */
	public static final int METHOD_PURCHASE = 1;

	private IAPLibSetting setting;

	public void LguIAPLibInit(IAPLibSetting setting) {
		this.setting = setting;
	}

	public void lguIABpopPurchaseDlg(Context context, final String appId, final String productId, String arg3, String arg4,
			final IAPLibSetting setting) {
		final boolean initialised = setting != null && setting == this.setting;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				OnClientListener listener = setting.listener;
				if (!initialised) {
					listener.lguIABonError(METHOD_PURCHASE, 1);
				} else if (appId == null || !appId.equals(setting.appId) || productId == null || productId.length() == 0) {
					listener.lguIABonError(METHOD_PURCHASE, 2);
				} else {
					dialog.answer(appId, productId, listener);
				}
			}
		});
	}
}
