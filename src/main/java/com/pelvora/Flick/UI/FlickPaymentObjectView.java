/*
 * Shows a received payment object as a tile with a provider logo, a formatted amount and an accept
 * button, and turns a tap on the button into a PayPal payment. updateContents reads the object's
 * data file as JSON into objData. It shows the amount and button only when the provider is PayPal
 * and the preapprovalKey, the currency and both amounts are valid; otherwise only a warning icon
 * is shown. accept asks for the receiver's PayPal email, remembers it and hands it to
 * doPaymentPayPal, which builds the transactions, calls PayPalUtils.doPayment and deletes the
 * object once payment completes.
 */
package com.pelvora.Flick.UI;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.R;
import com.pelvora.YDKit.PayPalUtils;

import java.io.FileReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONObject;

//Represents a payment object
public class FlickPaymentObjectView extends FlickObjectView
{
	ImageView logo = null;
	TextView amountLbl = null;
	Button receiveBtn = null;
	
	/**
	 * Set by updateContents from the data file; accept and doPaymentPayPal read the provider,
	 * currency, amounts and preapprovalKey from it, so they depend on updateContents having parsed
	 * a ready object.
	 */
	JSONObject objData = null;
	
	//Constructors
	public FlickPaymentObjectView(MainActivity activity,FlickRemoteObject object)
	{
		super(activity,object);
	}
	
	@Override
	void doSetup(Context context)
	{
		//Ratio default
		flickObject.setRatio(1.0f);
		flickObject.setWidth(200);
		
		//Background color
		setBackgroundColor(Color.LTGRAY);
		
		//Logo
		logo = new ImageView(getContext());
		// Ids 1, 2 and 3 exist so the RelativeLayout BELOW rules can stack the amount under the
		// logo and the button under the amount.
		logo.setId(1);
		logo.setScaleType(ImageView.ScaleType.CENTER);
		logo.setPadding(20, 20, 20, 10);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(logo,llp);
		
		//Amount label
		amountLbl = new TextView(getContext());
		amountLbl.setId(2);
		amountLbl.setTextAppearance(getContext(),android.R.style.TextAppearance_DeviceDefault_Medium);
		amountLbl.setTextColor(Color.DKGRAY);
		amountLbl.setPadding(10, 10, 10, 10);
		amountLbl.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp2.addRule(RelativeLayout.BELOW,logo.getId());
		addView(amountLbl,llp2);
		
		//Receive button
		receiveBtn = new Button(getContext());
		receiveBtn.setId(3);
		receiveBtn.setText("Tap to Accept");
		receiveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				accept();
			}
		});
		RelativeLayout.LayoutParams llp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp3.addRule(RelativeLayout.BELOW,amountLbl.getId());
		llp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(receiveBtn,llp3);
	}
	
	@Override
	void updateContents()
	{
		// Nothing is parsed until the object reaches OBJSTATE_READY, so until then the views keep
		// their current content and visibility.
		if (flickObject.getState() != FlickRemoteObject.OBJSTATE_READY) return;
		try
		{
			FileReader fr = new FileReader(flickObject.getDataFile());
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			// read returns -1 at end of file, which ends the loop; the whole file is gathered
			// first because JSONObject needs the complete text.
			while ((len = fr.read(buf)) > 0)
			{
				sb.append(buf,0,len);
			}
			fr.close();
			
			objData = new JSONObject(sb.toString());
			
			//Check for PayPal support
			String provider = objData.optString("provider","");
			String preapprovalKey = objData.optString("preapprovalKey","");
			// A provider other than PayPal (case ignored) or an empty preapprovalKey leaves only
			// the warning icon, since doPaymentPayPal needs that key.
			if (!provider.equalsIgnoreCase("PayPal") || preapprovalKey.length() <= 0)
			{
				logo.setImageResource(R.drawable.ic_warning);
				amountLbl.setVisibility(View.GONE);
				receiveBtn.setVisibility(View.GONE);
				return;
			}
			else
				logo.setImageResource(R.drawable.logo_paypal);
			
			//Get info
			String currency = objData.optString("currency","");
			if (currency.isEmpty())
			{
				logo.setImageResource(R.drawable.ic_warning);
				amountLbl.setVisibility(View.GONE);
				receiveBtn.setVisibility(View.GONE);
				return;
			}
			
			// Missing or non-numeric amounts fall back to 0.0 and are rejected just below; e.g.
			// amount 5 with no amountTotal still shows the warning.
			double amount = objData.optDouble("amount",0.0);
			double amountTotal = objData.optDouble("amountTotal",0.0);
			
			if (amount <= 0 || amountTotal <= 0)
			{
				logo.setImageResource(R.drawable.ic_warning);
				amountLbl.setVisibility(View.GONE);
				receiveBtn.setVisibility(View.GONE);
				return;
			}
			
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			// Currency.getInstance throws for a code that isn't a valid ISO 4217 code, which lands
			// in the catch and shows the warning; otherwise the amount is formatted in the
			// device's default locale with that currency.
			nf.setCurrency(Currency.getInstance(currency));
			amountLbl.setText(nf.format(amount));
			amountLbl.setVisibility(View.VISIBLE);
			receiveBtn.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			// Any failure reading or parsing the file gets the same warning-only display as
			// invalid data.
			e.printStackTrace();
			logo.setImageResource(R.drawable.ic_warning);
			amountLbl.setVisibility(View.GONE);
			receiveBtn.setVisibility(View.GONE);
		}
	}
	
	//Accepts the payment
	void accept()
	{
		// Only the PayPal provider opens a dialog; with any other provider the tap does nothing.
		if (objData.optString("provider","").equalsIgnoreCase("PayPal"))
		{
			// The last email entered is kept in the private input-fields preferences and prefilled
			// the next time.
			SharedPreferences prefs = getContext().getSharedPreferences("input-fields",Context.MODE_PRIVATE);
			String lastEmail = prefs.getString("lastPaypalEmail","");
			
			final EditText emailField = new EditText(getContext());
			emailField.setText(lastEmail);
			emailField.setHint("PayPal email address");
			emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			adb.setTitle("Accept Payment");
			adb.setMessage("Enter your PayPal email address.");
			adb.setView(emailField);
			adb.setNegativeButton("Cancel",null);
			adb.setPositiveButton("Accept",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The email is saved before the payment starts, so it is remembered even when
					// the payment then fails.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("lastPaypalEmail", emailField.getText().toString());
					editor.apply();
					doPaymentPayPal(emailField.getText().toString());
				}
			});
			adb.show();
		}
	}
	
	//Does a PayPal payment
	void doPaymentPayPal(final String email)
	{
		//Create Progress dialog
		final ProgressDialog activityDialog = new ProgressDialog(getContext());
		activityDialog.setMessage("Receiving...");
		activityDialog.setIndeterminate(true);
		activityDialog.show(); //Note: It is assumed this will be dismissed in the the PayPal task
		
		//Get data info
		String currency = objData.optString("currency","");
		double amount = objData.optDouble("amount",0.0);
		double amountTotal = objData.optDouble("amountTotal",0.0);
		String preapprovalKey = objData.optString("preapprovalKey","");
		
		//Do it
		ArrayList<PayPalUtils.Transaction> data = new ArrayList<PayPalUtils.Transaction>();
		// The first transaction pays amount to the email entered in the dialog.
		PayPalUtils.Transaction transaction = new PayPalUtils.Transaction();
		transaction.email = email;
		transaction.amount = amount;
		transaction.currencyCode = currency;
		data.add(transaction);
		
		PayPalUtils.Transaction transaction2 = new PayPalUtils.Transaction();
		transaction2.email = "info@vendor.example";
		// The second transaction takes the rest of amountTotal for a fixed receiver and is added
		// only when positive; e.g. amount 10 and amountTotal 12 add a second transaction of 2,
		// while equal amounts send only the first.
		transaction2.amount = amountTotal-amount;
		transaction2.currencyCode = currency;
		if (transaction2.amount > 0.0f) data.add(transaction2);
		
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setCurrency(Currency.getInstance(currency));
		// Formatted the same way as the label so the completion toast names the amount the user
		// saw.
		final String amountTxt = nf.format(amount);
		
		// Both callbacks dismiss the progress dialog shown above; on completion the object is
		// deleted, removing the paid tile.
		PayPalUtils.doPayment(data,preapprovalKey,new PayPalUtils.PaymentCallback()
		{
			@Override
			public void onFail(String error) //Failed to complete payment
			{
				activityDialog.dismiss();
				Toast.makeText(getContext(),"Payment Error: "+error,Toast.LENGTH_LONG).show();
			}
			@Override
			public void onComplete(String transactionId,String paymentStatus)
			{
				activityDialog.dismiss();
				Toast.makeText(getContext(),"Payment complete, sent "+amountTxt+" to "+email,Toast.LENGTH_LONG).show();
				
				//Delete the object as it's been paid for
				flickObject.delete();
			}
		});
	}
	
	//Override Flick object view to disable actions (receive-only)
	@Override
	public boolean canResize()
	{
		// With these four overrides returning false, accepting through the button is the only
		// action this tile offers.
		return false;
	}
	@Override
	public boolean canSave()
	{
		return false;
	}
	@Override
	public boolean canOpen()
	{
		return false;
	}
	@Override
	public boolean canShare()
	{
		return false;
	}
}
