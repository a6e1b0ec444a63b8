/*
 * Extends the base request payload with a map of string keys to booleans that Gson serializes
 * under the "concludes" name. The map stays null until setConcludes stores the given reference.
 */
package com.ralrolio.sdk.audience;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ralrolio.sdk.network.KATRequestPayload;

import java.util.HashMap;

public class KATRequestConcludePayload extends KATRequestPayload {

	@SerializedName("concludes")
	private HashMap<String, Boolean> concludes;

	public KATRequestConcludePayload(Context context) {
		super(context);
	}

	/**
	 * @return the concludes
	 */
	public HashMap<String, Boolean> getConcludes() {
		return concludes;
	}

	/**
	 * @param concludes
	 *            the concludes to set
	 */
	public void setConcludes(HashMap<String, Boolean> concludes) {
		this.concludes = concludes;
	}
}
