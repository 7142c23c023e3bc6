/*
 * Lists in-app products and subscriptions like Billing2Fragment, but owns its BillingProcessor: it
 * is created in onCreateView from LICENSE_KEY and MERCHANT_ID and released in onDestroy.
 * onBillingInitialized sets readyToPurchase, loads the owned purchases and refreshes the list, and
 * a completed purchase refreshes it too. Purchase taps are ignored until initialization is done.
 * getBillingProcessor exposes the instance, which is null until the view has been created.
 */
package eclipse.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import eclipse.R;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BillingFragment extends Fragment {
	/**
	 * PRODUCTS, LICENSE_KEY and MERCHANT_ID are read when the view is created, so they must be set
	 * before that.
	 */
	public String[] PRODUCTS={""};
	public String LICENSE_KEY="";
	public String MERCHANT_ID="YOUR_MERCHANT_ID";
	private BillingProcessor bp = null;
	/**
	 * Stays false until onBillingInitialized and gates the purchase buttons.
	 */
	private boolean readyToPurchase ;

	ViewGroup layout;
	ArrayList Products;
	ListView listView;

	/**
	 * Only passes messages to the superclass; no message triggers a refresh.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		layout = (ViewGroup) inflater.inflate(R.layout.fragment_billing, container, false);
		listView=(ListView)layout.findViewById(R.id.listView);
		// A missing billing service only shows a toast; the processor is still created.
		if(!BillingProcessor.isIabServiceAvailable(getActivity())) showToast(getString(R.string.billing_version));

		// A new processor is created each time the view is created; its callbacks drive refresh.
		bp = new BillingProcessor(getActivity(), LICENSE_KEY, MERCHANT_ID, new BillingProcessor.IBillingHandler() {
			@Override
			public void onProductPurchased(String productId, TransactionDetails details) {
				Util.log("onProductPurchased: " + productId);
				refresh();
			}

			@Override
			public void onBillingError(int errorCode, Throwable error) {
				Util.log("onBillingError: " + Integer.toString(errorCode));
			}

			@Override
			public void onBillingInitialized() {
				Util.log("onBillingInitialized");
				readyToPurchase = true;
				Util.log("loadOwnedPurchasesFromGoogle");
				// Owned purchases are loaded before the refresh, so purchased and subscribed
				// labels match the account.
				bp.loadOwnedPurchasesFromGoogle();
				refresh();
			}

			@Override
			public void onPurchaseHistoryRestored() {
				Util.log("onPurchaseHistoryRestored");
				// Restored history is only logged; the list is not rebuilt here.
				for(String sku : bp.listOwnedProducts()) Util.log("Owned Managed Product: " + sku);
				for(String sku : bp.listOwnedSubscriptions()){ Util.log("Owned Subscription: " + sku); }
			}
		});

		return layout;
	}

	public BillingProcessor getBillingProcessor(){ return bp; }

	private void showToast(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
	}
	/**
	 * Unlike Billing2Fragment, this refresh has no null or readiness guard; it uses bp directly.
	 */
	void refresh(){

		Util.log("refresh()");

		Products=new ArrayList();
		for(String km:PRODUCTS){
			Hashtable h=new Hashtable();
			// Products whose details come back null are logged and skipped.
			SkuDetails sd= bp.getPurchaseListingDetails(km);
			if(sd!=null){
				String title=Util.left(sd.title,"(");
				title=title.trim();

				h.put("productId",sd.productId);
				h.put("title",title);
				h.put("description",sd.description);
				h.put("isSubscription",String.valueOf(sd.isSubscription));
				h.put("currency",sd.currency);
				h.put("priceValue",String.valueOf(sd.priceValue));
				h.put("priceText",sd.priceText);
				// A subscribed label overrides a purchased one; getView compares priceText with
				// these labels to hide the button.
				if(bp.isPurchased(sd.productId)) h.put("priceText",getString(R.string.billing_purchased));
				if(bp.isSubscribed(sd.productId)) h.put("priceText",getString(R.string.billing_subscribed));
				Products.add(h);
			}else{Util.log("\""+km+"\" not ready!");}
		}
		// Only title and priceText are bound to row views; the other keys serve the click
		// handlers.
		ProductAdapter sadapter=new ProductAdapter(getActivity(),Products,R.layout.listview_item_billing,
				new String[]{"title","priceText"},
				new int[]{R.id.title,R.id.priceText});
		listView.setAdapter(sadapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Hashtable dish=(Hashtable)Products.get(i);

				String description=(String)dish.get("description");
				showToast(description);
			}
		});


	}

	public class ProductAdapter extends SimpleAdapter {
		private List<? extends Map<String, ?>> mData;

		public ProductAdapter(Context context, List<? extends Map<String, String>> data, int resource,
		                      String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Let SimpleAdapter provide a basic View for the current position
			View view = super.getView(position, convertView, parent);
			Hashtable q=(Hashtable)Products.get(position);
			String priceText=(String)q.get("priceText");
			String isSubscription=(String)q.get("isSubscription");
			Button btn = (Button) view.findViewById(R.id.btnPurchase);
			// isSubscription is never null because refresh stores it through String.valueOf.
			if(isSubscription.equals("true")){
				btn.setText(R.string.billing_subscribe);
			}else{
				btn.setText(R.string.billing_purchase);
			}
			// Visibility is set in both branches because rows are recycled.
			if(priceText.equals(getString(R.string.billing_purchased)) || priceText.equals(getString(R.string.billing_subscribed))){
				btn.setVisibility(View.INVISIBLE);
			}else{
				btn.setVisibility(View.VISIBLE);
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Before billing initializes, a tap does nothing and gives no feedback.
					if(readyToPurchase){
						Hashtable q=(Hashtable)Products.get(position);
						String sku=(String)q.get("productId");
						bp.purchase(getActivity(),sku);
					}

				}
			});
			return view;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("BillingFragment.onActivityResult()");
		// Results the processor does not claim go to the superclass.
		if (!bp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		// The null check covers a fragment whose view was never created.
		if(bp!=null) bp.release();
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			refresh();
		}
	}
}
