// Plain stand-in for the payment (billing) service behind Recharge: payment is not rebuilt here, so every
// request answers unpaid and no money is credited.
package pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PayService {
    public interface PayCallback {
        void done(boolean paid, String msg);
    }

    public static void pay(Context context, double amount, final PayCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(false, "支付服务暂不可用");
            }
        });
    }
}
