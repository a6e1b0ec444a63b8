/*
 * Holds one asset of an advert, bound to JSON keys for Gson. KATAdvertImageActivity downloads
 * url_p in portrait and url_l in landscape, and uses title as the progress dialog message. The
 * default notification built in KATBackendResponseManager uses title as both its title and its
 * text, and only the first asset of an advert is read there. Implementing Serializable lets an
 * asset travel as an intent extra, which is how the image activity receives it.
 */
package com.ralrolio.sdk.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * KATAssets POJO
 *
 */
@SuppressWarnings("serial")
public class KATAssets implements Serializable {

	@SerializedName("storekey")
	@Expose
	protected String storekey;

	@SerializedName("url_l")
	@Expose
	protected String url_l;

	@SerializedName("target")
	@Expose
	protected String target;

	@SerializedName("key")
	@Expose
	protected Integer key;

	@SerializedName("title")
	@Expose
	protected String title;

	@SerializedName("active")
	@Expose
	protected Boolean active;

	@SerializedName("type")
	@Expose
	protected Integer type;

	@SerializedName("url_p")
	@Expose
	protected String url_p;

	public String getStorekey() {
		return storekey;
	}

	public void setStorekey(String storekey) {
		this.storekey = storekey;
	}

	public String getUrl_l() {
		return url_l;
	}

	public void setUrl_l(String url_l) {
		this.url_l = url_l;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getUrl_p() {
		return url_p;
	}

	public void setUrl_p(String url_p) {
		this.url_p = url_p;
	}
}
