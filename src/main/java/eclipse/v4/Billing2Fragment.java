/*
 * Lists in-app products and subscriptions from a BillingProcessor supplied by the caller, with a
 * purchase or subscribe button on each row. refresh rebuilds the list from the PRODUCTS ids and
 * returns early while bp is null or Util.isReadyToPurchase() is false. It runs when the view is
 * created, 500 ms after attach, when the fragment is unhidden and whenever the handler gets a
 * message. Owned items show a purchased or subscribed label instead of a price, and their button
 * is hidden. Activity results are offered to the processor first.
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

import eclipse.R;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Billing2Fragment extends Fragment {
	/**
	 * Each product id whose details come back null is logged and left out of the list.
	 */
	public String[] PRODUCTS={""};
	public String LICENSE_KEY="";
	public String MERCHANT_ID="YOUR_MERCHANT_ID";
	/**
	 * Set through the constructor or setBillingProcessor; refresh does nothing until it is set.
	 */
	public BillingProcessor bp = null;

	ViewGroup layout;
	ArrayList Products;
	ListView listView;

	public Billing2Fragment(){}
	public Billing2Fragment(BillingProcessor billingProcessor){
		this.bp=billingProcessor;
	}
	public void setBillingProcessor(BillingProcessor billingProcessor){
		this.bp=billingProcessor;
	}

	/**
	 * Any message posted here triggers a refresh on the handler's thread.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		layout = (ViewGroup) inflater.inflate(R.layout.fragment_billing2, container, false);
		listView=(ListView)layout.findViewById(R.id.listView);

		// This first refresh may return early; the delayed refresh from onAttach and the handler
		// can fill the list later.
		refresh();

		return layout;
	}
	private void showToast(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
	}
	void refresh(){

		Util.log("Billing2Fragment.refresh()");

		if(bp==null){
			return;
		}
		if(Util.isReadyToPurchase()==false){
			Util.log("isReadyToPurchase: false");
			return;
		}

		// Products is replaced as a whole; the adapter and the click listeners look up rows in it
		// by position.
		Products=new ArrayList();
		for(String km:PRODUCTS){
			Hashtable h=new Hashtable();
			SkuDetails sd= bp.getPurchaseListingDetails(km);
			if(sd!=null){
				String title=Util.left(sd.title,"(");
				title=title.trim();

				h.put("productId",sd.productId);
				h.put("title",title);
				h.put("description",sd.description);
				// Every value is stored as a String; the adapter compares isSubscription with
				// "true".
				h.put("isSubscription",String.valueOf(sd.isSubscription));
				h.put("currency",sd.currency);
				h.put("priceValue",String.valueOf(sd.priceValue));
				h.put("priceText",sd.priceText);
				// When an item is both purchased and subscribed, the subscribed label wins. The
				// adapter matches this label to hide the button.
				if(bp.isPurchased(sd.productId)) h.put("priceText",getString(R.string.billing_purchased));
				if(bp.isSubscribed(sd.productId)) h.put("priceText",getString(R.string.billing_subscribed));
				Products.add(h);
			}else{Util.log("\""+km+"\" not ready!");}
		}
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

	/**
	 * getView reads each row from the enclosing fragment's Products list.
	 */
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
			if(isSubscription.equals("true")){
				btn.setText(R.string.billing_subscribe);
			}else{
				btn.setText(R.string.billing_purchase);
			}
			// Both branches set visibility because a recycled row can carry the previous row's
			// state; INVISIBLE keeps the button's space in the row.
			if(priceText.equals(getString(R.string.billing_purchased)) || priceText.equals(getString(R.string.billing_subscribed))){
				btn.setVisibility(View.INVISIBLE);
			}else{
				btn.setVisibility(View.VISIBLE);
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Readiness is checked again at tap time, and the SKU is taken from the row at
					// the captured position.
					if(Util.isReadyToPurchase()){
						Hashtable q=(Hashtable)Products.get(position);
						String sku=(String)q.get("productId");
						bp.purchase(getActivity(),sku);
					}else{
						showToast(getString(R.string.billing_try_later));
					}

				}
			});
			return view;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("BillingFragment.onActivityResult()");
		// bp handles its own purchase results; any other result goes to the superclass. bp must be
		// set by now.
		if (!bp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		Util.log("Billing2Fragment.onAttach");
		super.onAttach(activity);
		// Schedules a second refresh 500 ms after attach, on the looper of the thread calling
		// onAttach.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refresh();
			}
		}, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			Util.log("Billing2Fragment.onHiddenChanged");
			refresh();
		}
	}
}
