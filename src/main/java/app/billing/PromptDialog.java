/*
 * Product picker whose sku list and target fragment tag travel in the arguments bundle, so both
 * survive recreation of the dialog. setProducts must run before the dialog is shown. A tap puts
 * the tagged PurchaseFragment into PURCHASING, tells its observer and starts the store purchase
 * with the fragment's payload; cancelling returns the fragment to IDLE.
 */
package app.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fsecure.billing.v3.SkuDetails;
import com.fsecure.ms.a1croatia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the products on offer with title and price. A pick takes the purchase on through the
 * PurchaseFragment found by the tag the prompt was given.
 */
public final class PromptDialog extends DialogFragment {
    static final String TAG = "prompt";

    public void setProducts(List<SkuDetails> skus, String purchaseFragmentTag) {
        Bundle args = new Bundle();
        // Copied into an ArrayList because putSerializable needs a Serializable list.
        args.putSerializable("skus", new ArrayList<>(skus));
        args.putString("tag", purchaseFragmentTag);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<SkuDetails> skus = (List<SkuDetails>) requireArguments().getSerializable("skus");
        String[] items = new String[skus.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = skus.get(i).title + ", " + skus.get(i).price;
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.prompt_title)
                .setItems(items, (dialog, which) -> select(skus.get(which)))
                .create();
    }

    /** Leaving the prompt without a pick ends the purchase. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        purchaseFragment().state = PurchaseFragment.PurchaseState.IDLE;
    }

    private void select(SkuDetails sku) {
        PurchaseFragment fragment = purchaseFragment();
        fragment.state = PurchaseFragment.PurchaseState.PURCHASING;
        fragment.observer.showPurchasing(sku.sku);
        fragment.purchaser.launchPurchase(requireActivity(), sku.sku, sku.itemType, fragment.payload);
    }

    private PurchaseFragment purchaseFragment() {
        // Looked up on each use rather than kept in a field, so after recreation it finds the
        // current fragment instance.
        return (PurchaseFragment) getParentFragmentManager().findFragmentByTag(requireArguments().getString("tag"));
    }
}
