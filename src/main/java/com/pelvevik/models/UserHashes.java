/*
 * Gson request body carrying hash strings under "hashes"; the array constructor wraps the array
 * through Arrays.asList.
 */
package com.pelvevik.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class UserHashes {
	
	@SerializedName("hashes")
	public List<String> userHashes;
	
	public UserHashes(List<String> hashes){
		userHashes = hashes;
	}
	
	public UserHashes(String[] hash){
		List<String> hashes = Arrays.asList(hash);
		userHashes = hashes;
	}

}
