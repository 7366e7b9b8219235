package com.talrator.billing;

import android.os.AsyncTask;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.HttpCaller;
import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.util.ArrayList;

/**
 * Passes each BillingResult to the registered listeners. For successful results it also posts a
 * log message to the URL given by Settings.
 */
public abstract class AbstractChinaBillingPayCallback  {
        
        private ArrayList<IChinaBillingListener> listeners = new ArrayList<IChinaBillingListener>(); 

		/** 
         * The billing call back. On each Biller, different object needs to be 
         * return. When constructing subclasses of this class, 
         * add a billingpoint specific guard. 
         *  
         *  
         * @param billingPoint 
         *            , The billing point accoding to definition 
         * @return The call back according to the billing point 
         */ 
        public abstract Object getCallBack(final String billingPoint); 
 
            
        public AbstractChinaBillingPayCallback(final IChinaBillingListener listener) {
			listeners.add(listener);
        }
        
        /**
         * contains compares with equals, so one listener is registered at most once, including the
         * one passed to the constructor.
         */
        private void addUniqueListener(final IChinaBillingListener listener) {
			 if (!listeners.contains(listener)) {
				 listeners.add(listener);
			 }
		}
		
		/**
		 * Adds a listener
		 * @param listener The listener object at android app that receives
		 * the response.
		 */
		public void addListener(final IChinaBillingListener listener) {
			addUniqueListener(listener);
		}

        /** 
         * Method that is called when the billing result is received. 
         * 
         * @param br 
         *            the received billing result 
         */
        protected void launchResultReceived(final BillingResult br) {
        	// Log billing
			if (br.getResultCode() == BillingResult.BILLING_RESULT_SUCCESS) {
				// Only SUCCESS results are logged. The request runs on an AsyncTask, so the caller
				// does not wait for the network.
				final String json = Settings.Instance.getBillingResultJSON(br);
				final String logURL = Settings.Instance.getBillingResultURL();
				new LogMessageSender().execute(json, logURL);
			}
			// notify on all listeners
			for (final IChinaBillingListener listener : listeners) {
	            listener.onChinaBillingResult(br);
			}
        }
		
		/**
		 * params[0] is the JSON body and params[1] the URL. Send failures are only logged and
		 * reported; listeners never see them.
		 */
		class LogMessageSender extends AsyncTask<String, Void, Void> {
		
			private Exception exception = null;
	    
	    	@Override
			protected Void doInBackground(final String... params) {
				try {
		    		final String jsonData = params[0];
		    		final String logURL   = params[1];
		    		Log.i("MySDK Billing Java", "Send billing result log data: " + jsonData);
		    		HttpCaller.makeRequest(logURL, jsonData);
		    		Log.i("MySDK Billing Java", "Billing result log data sent");
				} catch (final Exception e) {
					exception = e;
					Log.e("MySDK Billing Java", "Failure sending billing result JSON");
					ExceptionHandler.HandleException(LogMessageSender.class.getName(), "doInBackground", e, true);
				}
				return null;
			}
		}
}
