/*
 * Gson-mapped purchase verification record, used both as the /verify request body and as its
 * response. It has no explicit constructor, so fields are filled directly or by Gson. Unlike
 * Product, equals and hashCode cover every field, including the timestamp and the hashes list, so
 * records that differ only in timestamp are not equal. toString prints only the SKU.
 */
package com.pelvevik.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VerifyPurchase {

	@SerializedName("purchase_token")
	public String mPurchaseToken;
	@SerializedName("sign_data")
	public String mSignData;
	@SerializedName("signature")
	public String mSignature;
	@SerializedName("consumable_extra")
	public String mConsumableExtra;
	@SerializedName("sku")
	public String mSku;
	@SerializedName("timestamp")
	public long mTimestamp;
	@SerializedName("hashes")
	public List<String> mEmailHashs;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mConsumableExtra == null) ? 0 : mConsumableExtra.hashCode());
		result = prime * result
				+ ((mEmailHashs == null) ? 0 : mEmailHashs.hashCode());
		result = prime * result
				+ ((mPurchaseToken == null) ? 0 : mPurchaseToken.hashCode());
		result = prime * result
				+ ((mSignData == null) ? 0 : mSignData.hashCode());
		result = prime * result
				+ ((mSignature == null) ? 0 : mSignature.hashCode());
		result = prime * result + ((mSku == null) ? 0 : mSku.hashCode());
		// Folds the 64-bit timestamp into an int by XOR-ing its high and low halves; for example,
		// (1L << 32) | 1 gives 0x100000000, which casts to 0.
		result = prime * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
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
		VerifyPurchase other = (VerifyPurchase) obj;
		if (mConsumableExtra == null) {
			if (other.mConsumableExtra != null)
				return false;
		} else if (!mConsumableExtra.equals(other.mConsumableExtra))
			return false;
		// List.equals compares elements in order, so the same hashes in a different order make two
		// records unequal.
		if (mEmailHashs == null) {
			if (other.mEmailHashs != null)
				return false;
		} else if (!mEmailHashs.equals(other.mEmailHashs))
			return false;
		if (mPurchaseToken == null) {
			if (other.mPurchaseToken != null)
				return false;
		} else if (!mPurchaseToken.equals(other.mPurchaseToken))
			return false;
		if (mSignData == null) {
			if (other.mSignData != null)
				return false;
		} else if (!mSignData.equals(other.mSignData))
			return false;
		if (mSignature == null) {
			if (other.mSignature != null)
				return false;
		} else if (!mSignature.equals(other.mSignature))
			return false;
		if (mSku == null) {
			if (other.mSku != null)
				return false;
		} else if (!mSku.equals(other.mSku))
			return false;
		if (mTimestamp != other.mTimestamp)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return VerifyPurchase.class.getSimpleName() + "{sku=" + mSku + "}";
	}

}
