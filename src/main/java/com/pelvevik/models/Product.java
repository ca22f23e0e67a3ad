/*
 * Gson-mapped inventory entry holding a user hash, SKU, package name and timestamp. Equality and
 * hashing use only the package name and SKU, so the user hash and timestamp never separate two
 * entries.
 */
package com.pelvevik.models;

import com.google.gson.annotations.SerializedName;

public class Product {

	@SerializedName("package_name")
	public String mConsumableExtra;
	@SerializedName("user_hash")
	public String mUserHash;
	@SerializedName("sku")
	public String mSku;
	@SerializedName("timestamp")
	public long mTimestamp;
	
	public Product(String userHash, String sku, String extra, long timestamp){
		mUserHash = userHash;
		mSku = sku;
		mConsumableExtra = extra;
		mTimestamp = timestamp;
	}
	
	/**
	 * Example: two entries with the same SKU and package but different timestamps compare equal
	 * and collapse to one element in a HashSet.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mConsumableExtra == null) ? 0 : mConsumableExtra.hashCode());
		result = prime * result + ((mSku == null) ? 0 : mSku.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Product other = (Product) obj;
		if (mConsumableExtra == null) {
			if (other.mConsumableExtra != null)
				return false;
		} else if (!mConsumableExtra.equals(other.mConsumableExtra))
			return false;
		if (mSku == null) {
			if (other.mSku != null)
				return false;
		} else if (!mSku.equals(other.mSku))
			return false;
		return true;
	}

}
