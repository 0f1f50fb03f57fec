/*
 * Screen side of the purchase. The activity is remembered only through showResult, showSuccess and
 * dismissProgress, so showPrompt, showPurchasing and showError draw on whichever activity one of
 * those last passed; one of them must run first.
 */
package app.billing;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fsecure.billing.v3.SkuDetails;
import com.fsecure.ms.a1croatia.R;

import java.util.List;

/**
 * Shows each step of the purchase on the launcher screen: the progress, the product prompt and a
 * text for each result. The screen is the one the fragment last handed over.
 */
public final class PurchaseScreenObserver implements PurchaseFragment.Observer {
    private FragmentActivity activity;

    @Override
    public void showPrompt(PromptDialog prompt, List<SkuDetails> skus, String tag) {
        prompt.setProducts(skus, tag);
        prompt.show(activity.getSupportFragmentManager(), PromptDialog.TAG);
    }

    @Override
    public void showPurchasing(String sku) {
        showStatus(activity.getString(R.string.purchasing, sku));
    }

    /** Result 0 starts the progress; the others end a purchase. */
    @Override
    public void showResult(int resultCode, FragmentActivity activity) {
        this.activity = activity;
        // The progress view is visible only for result 0.
        activity.findViewById(R.id.progress).setVisibility(resultCode == 0 ? View.VISIBLE : View.GONE);
        // resultCode indexes the purchase_results array, so it must lie between 0 and the array
        // length minus one.
        showStatus(activity.getResources().getStringArray(R.array.purchase_results)[resultCode]);
    }

    @Override
    public void showSuccess(FragmentActivity activity, String orderId) {
        this.activity = activity;
        showStatus(orderId == null ? activity.getString(R.string.purchase_success_no_order)
                : activity.getString(R.string.purchase_success, orderId));
    }

    @Override
    public void showError(int error) {
        // error indexes the purchase_errors array and has the same range rule.
        showStatus(activity.getResources().getStringArray(R.array.purchase_errors)[error]);
    }

    @Override
    public void dismissPrompt(PromptDialog prompt) {
        // Dismisses only while the prompt is attached; dismissing with state loss allowed also
        // works after the activity has saved its state.
        if (prompt.isAdded()) {
            prompt.dismissAllowingStateLoss();
        }
    }

    @Override
    public void dismissProgress(FragmentActivity activity) {
        this.activity = activity;
        activity.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    private void showStatus(String text) {
        ((TextView) activity.findViewById(R.id.status)).setText(text);
    }
}
