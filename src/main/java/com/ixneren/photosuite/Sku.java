/*
 * Lists the store product ids, each flagged as a recurring subscription or a one-time purchase,
 * and maps an id string back to its constant.
 */
package com.ixneren.photosuite;

public enum Sku {
	SUBSCRIPTION_ANNUAL_BILLING("com.ixneren.slideshow.annual2", true),
	SUBSCRIPTION_MONTHLY_BILLING("com.ixneren.slideshow.sub.monthly2", true),
	SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017("com.ixneren.slideshow.sub.monthly3.eoy2017", true),
	_30_DAYS_PERIOD("com.ixneren.slideshow.managed.30days", false),

	OLD_REMOVE_ADS("com.ixneren.slideshow.remove_ads", false),
	PCM_REMOVE_ADS("com.ixneren.collagemaker.remove_ads", false),

  SUBSCRIPTION_ANNUAL_BILLING_OLD("com.ixneren.slideshow.sub.annual1", true)

  ;

	/**
	 * Scans every constant in order; an unknown id, null included, throws IllegalArgumentException
	 * instead of returning null.
	 */
	public static Sku fromSkuId(String skuId) {
		for (Sku sku : Sku.values()) {
			if (sku.getSkuId().equals(skuId)) {
				return sku;
			}
		}
		throw new IllegalArgumentException("invalid sku id: " + skuId);
	}

	private String skuId;
	private boolean recurring;
	private Sku(String skuId, boolean recurring) {
		this.skuId = skuId;
		this.recurring = recurring;
	}
	
	public String getSkuId() {
		return skuId;
	}

	public boolean isRecurring() {
		return recurring;
	}
}
