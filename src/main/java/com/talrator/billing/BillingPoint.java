/*
 * Holds one billing entry as Gson reads it from the billing ids asset: carrier ids, price, amounts
 * and gift state. Gift validity is stored as endTime, an absolute SystemClock.elapsedRealtime
 * value in milliseconds. setRemainingTime writes it and getRemainingTime reads it back.
 * isGiftEnabled combines the gift flag with a positive remaining time.
 */
package com.talrator.billing;

import android.os.SystemClock;

public class BillingPoint {

	private String ChinaMobileBillingId;
	private String ChinaUnicomBillingId;
	private String ChinaTelecomBillingId;
	private String price;
	private String amount;
	private String amount_string;
	private String giftAmount;
	/**
	 * Read only by toString; setRemainingTime writes endTime instead of this field.
	 */
	private String remainingTime;
	private String endTime;
	private Boolean giftEnabled = false;
	private Boolean giftDialogShown = false;

	public String getAmount() {
		return amount;
	}

	public String getAmount_string() {
		return amount_string;
	}

	public String getChinaMobileBillingId() {
		return ChinaMobileBillingId;
	}

	public String getChinaTelecomBillingId() {
		return ChinaTelecomBillingId;
	}

	public String getChinaUnicomBillingId() {
		return ChinaUnicomBillingId;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getGiftAmount() {
		return giftAmount;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Milliseconds until endTime; for example, endTime 5060000 read at elapsed 5010000 gives
	 * 50000. A null endTime counts as 0 and gives a negative result, so a point never given a
	 * remaining time has its gift off. elapsedRealtime restarts at boot, so an endTime only holds
	 * within one boot.
	 */
	public Long getRemainingTime() {
		final long endTime = Long.parseLong(this.endTime == null ? "0" : this.endTime);
		final long currentTime = SystemClock.elapsedRealtime();
		return endTime - currentTime;
	}

	public Boolean isGiftDialogShown() {
		return giftDialogShown;
	}

	public Boolean isGiftEnabled() {
		// Both conditions are needed; the flag alone stays true after the time has run out.
		return giftEnabled && getRemainingTime()>0;
	}

	public void setAmount(final String amount) {
		this.amount = amount;
	}

	public void setAmount_string(final String amount_string) {
		this.amount_string = amount_string;
	}

	public void setChinaMobileBillingId(final String chinaMobileBillingId) {
		ChinaMobileBillingId = chinaMobileBillingId;
	}

	public void setChinaTelecomBillingId(final String chinaTelecomBillingId) {
		ChinaTelecomBillingId = chinaTelecomBillingId;
	}

	public void setChinaUnicomBillingId(final String chinaUnicomBillingId) {
		ChinaUnicomBillingId = chinaUnicomBillingId;
	}

	public void setEndTime(final String endTime) {
		this.endTime = endTime;
	}

	public void setGiftAmount(final String giftAmount) {
		this.giftAmount = giftAmount;
	}

	public void setGiftDialogShown(final Boolean giftDialogShown) {
		this.giftDialogShown = giftDialogShown;
	}

	public void setGiftEnabled(final Boolean giftEnabled) {
		this.giftEnabled = giftEnabled;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	/**
	 * Turns a relative duration in ms into an absolute end time: at elapsed 5000000, '60000'
	 * stores 5060000. Null counts as '0', and non-numeric text makes Long.parseLong throw.
	 */
	public void setRemainingTime(final String remainingTime) {
		final String validatedRemainingTime = remainingTime == null ? "0" : remainingTime;
		this.endTime = SystemClock.elapsedRealtime()+Long.parseLong(validatedRemainingTime)+"";
	}

	@Override
	public String toString() {
		return "BillingPoint [ChinaMobileBillingId=" + ChinaMobileBillingId
				+ ", ChinaUnicomBillingId=" + ChinaUnicomBillingId
				+ ", ChinaTelecomBillingId=" + ChinaTelecomBillingId
				+ ", price=" + price + ", amount=" + amount
				+ ", amount_string=" + amount_string + ", giftAmount=" + giftAmount
				+ ", remainingTime=" + remainingTime + ", endTime=" + endTime + ", giftEnabled=" + giftEnabled + ", giftDialogShown=" + giftDialogShown +"]";
	}

}
