/*
 * Shows a product's subject, price and description taken from the launching intent, then passes
 * them with the order value to the payment helper when either pay button is used.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evmelin.android.edu.tjnkyy.util.Alipay;

public class PaymentActivity extends Activity {
	/**
	 * Empty defaults mean missing extras are passed on as empty strings.
	 */
	private String body = "";
	private String subject = "";
	private String order = "";
	private String price = "";

	private TextView subjectTextView;
	private TextView priceTextView;
	private TextView bodyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment);

		Intent intent = getIntent();
		Bundle bundle = (intent == null) ? null : intent.getExtras();

		// With no extras the views are not looked up, and the layout keeps its own text.
		if (bundle != null) {
			body = bundle.getString("PAYMENT_BODY", body);
			order = bundle.getString("PAYMENT_ORDER", order);
			price = bundle.getString("PAYMENT_PRICE", price);
			subject = bundle.getString("PAYMENT_SUBJECT", subject);
			subjectTextView = (TextView) findViewById(R.id.product_subject);
			priceTextView = (TextView) findViewById(R.id.product_price);
			bodyTextView = (TextView) findViewById(R.id.product_body);
			subjectTextView.setText(subject);
			priceTextView.setText(price);
			bodyTextView.setText(body);
		}
	}

	/**
	 * The View parameter only satisfies the click-handler signature and is not read.
	 */
	public void alipay(View view) {
		Alipay alipay = new Alipay(this);
		alipay.pay(order, subject, body, price);
	}

	public void wxpay(View view) {
		Alipay alipay = new Alipay(this);
		alipay.pay(order, subject, body, price);
	}
}
