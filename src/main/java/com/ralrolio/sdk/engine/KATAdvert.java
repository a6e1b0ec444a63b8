/*
 * Holds one advert as the backend describes it, with each field bound to a JSON key for Gson and
 * reached through plain getters and setters. Flags and counts use wrapper types, so a key missing
 * from the response leaves the field null. KATBackendResponseManager treats an explicit value and
 * null differently for each flag it reads. The assets list carries the content that is shown,
 * notified or handed to the listener. Implementing Serializable lets the object be written with
 * Java object serialization.
 */
package com.ralrolio.sdk.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * KATAdvert POJO
 *
 */
@SuppressWarnings("serial")
public class KATAdvert implements Serializable {

	/**
	 * In checkBackEndResponse an explicit false here, while the app is inactive, stops processing;
	 * if showOnLaunch is true the advert is first passed on for saving. In checkForSavingResponse
	 * this flag must be true, not null, before a background notification is raised.
	 */
	@SerializedName("shouldTriggerBackground")
	@Expose
	protected Boolean shouldTriggerBackground;

	/**
	 * When this is true and the app is inactive, checkForSavingResponse stores the whole advert
	 * through KATSharedPreferences.saveAdvertResponse. Null counts as false.
	 */
	@SerializedName("showOnLaunch")
	@Expose
	protected Boolean showOnLaunch;

	@SerializedName("maxBackgroundNotificationsRange")
	@Expose
	protected Integer maxBackgroundNotificationsRange;

	/**
	 * Must be true, not null, before any notification is shown, together with a true
	 * shouldTriggerBackground and an inactive app.
	 */
	@SerializedName("showNotification")
	@Expose
	protected Boolean showNotification;

	/**
	 * An explicit false stops processing while the app is active. A view advert also needs true
	 * here before the full-screen listener call, so null blocks that path but not the others.
	 */
	@SerializedName("shouldTriggerForeground")
	@Expose
	protected Boolean shouldTriggerForeground;

	@SerializedName("notifyOnCheckIn")
	@Expose
	protected Boolean notifyOnCheckIn;

	/**
	 * Compared with the KATVisualMode constants: a background-only mode is skipped while the app
	 * is active, and a foreground-only mode while it is inactive. Null passes both tests.
	 */
	@SerializedName("visualMode")
	@Expose
	protected Integer visualMode;

	@SerializedName("notifyEntryStateOnDisplay")
	@Expose
	protected Boolean notifyEntryStateOnDisplay;

	@SerializedName("storekey")
	@Expose
	protected String storekey;

	@SerializedName("maxForegroundNotificationsRange")
	@Expose
	protected Integer maxForegroundNotificationsRange;

	@SerializedName("notifyAfterTimeInterval")
	@Expose
	protected Integer notifyAfterTimeInterval;

	/**
	 * Compared with the KATAdvertType codes to choose the data, alert or view path at the end of
	 * checkBackEndResponse. Null matches none of those paths.
	 */
	@SerializedName("type")
	@Expose
	protected Integer type;

	@SerializedName("notificationMode")
	@Expose
	protected Integer notificationMode;

	@SerializedName("timestamp")
	@Expose
	protected Double timestamp;

	/**
	 * Only an explicit false suppresses an Exit action; null lets it through.
	 */
	@SerializedName("notifyOnExit")
	@Expose
	protected Boolean notifyOnExit;

	@SerializedName("maxBackgroundNotifications")
	@Expose
	protected Integer maxBackgroundNotifications;

	/**
	 * Only an explicit false suppresses an Enter action; null lets it through.
	 */
	@SerializedName("notifyOnEntry")
	@Expose
	protected Boolean notifyOnEntry;

	@SerializedName("key")
	@Expose
	protected Integer key;

	@SerializedName("active")
	@Expose
	protected Boolean active;

	@SerializedName("dayTimeRange")
	@Expose
	protected String dayTimeRange;

	/**
	 * Starts as an empty list. Gson keeps the default set by the no-argument constructor, so a
	 * response without an assets key leaves the list empty rather than null. Data adverts are
	 * handed on only when the list is non-empty, and the response manager reads only its first
	 * element.
	 */
	@SerializedName("assets")
	@Expose
	protected List<KATAssets> assets = new ArrayList<KATAssets>();

	@SerializedName("identifier")
	@Expose
	protected String identifier;

	@SerializedName("name")
	@Expose
	protected String name;

	@SerializedName("viewType")
	@Expose
	protected Integer viewType;

	@SerializedName("maxForegroundNotifications")
	@Expose
	protected Integer maxForegroundNotifications;

	public Boolean getShouldTriggerBackground() {
		return shouldTriggerBackground;
	}

	public void setShouldTriggerBackground(Boolean shouldTriggerBackground) {
		this.shouldTriggerBackground = shouldTriggerBackground;
	}

	public Boolean getShowOnLaunch() {
		return showOnLaunch;
	}

	public void setShowOnLaunch(Boolean showOnLaunch) {
		this.showOnLaunch = showOnLaunch;
	}

	public Integer getMaxBackgroundNotificationsRange() {
		return maxBackgroundNotificationsRange;
	}

	public void setMaxBackgroundNotificationsRange(Integer maxBackgroundNotificationsRange) {
		this.maxBackgroundNotificationsRange = maxBackgroundNotificationsRange;
	}

	public Boolean getShowNotification() {
		return showNotification;
	}

	public void setShowNotification(Boolean showNotification) {
		this.showNotification = showNotification;
	}

	public Boolean getShouldTriggerForeground() {
		return shouldTriggerForeground;
	}

	public void setShouldTriggerForeground(Boolean shouldTriggerForeground) {
		this.shouldTriggerForeground = shouldTriggerForeground;
	}

	public Boolean getNotifyOnCheckIn() {
		return notifyOnCheckIn;
	}

	public void setNotifyOnCheckIn(Boolean notifyOnCheckIn) {
		this.notifyOnCheckIn = notifyOnCheckIn;
	}

	public Integer getVisualMode() {
		return visualMode;
	}

	public void setVisualMode(Integer visualMode) {
		this.visualMode = visualMode;
	}

	public Boolean getNotifyEntryStateOnDisplay() {
		return notifyEntryStateOnDisplay;
	}

	public void setNotifyEntryStateOnDisplay(Boolean notifyEntryStateOnDisplay) {
		this.notifyEntryStateOnDisplay = notifyEntryStateOnDisplay;
	}

	public String getStorekey() {
		return storekey;
	}

	public void setStorekey(String storekey) {
		this.storekey = storekey;
	}

	public Integer getMaxForegroundNotificationsRange() {
		return maxForegroundNotificationsRange;
	}

	public void setMaxForegroundNotificationsRange(Integer maxForegroundNotificationsRange) {
		this.maxForegroundNotificationsRange = maxForegroundNotificationsRange;
	}

	public Integer getNotifyAfterTimeInterval() {
		return notifyAfterTimeInterval;
	}

	public void setNotifyAfterTimeInterval(Integer notifyAfterTimeInterval) {
		this.notifyAfterTimeInterval = notifyAfterTimeInterval;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getNotificationMode() {
		return notificationMode;
	}

	public void setNotificationMode(Integer notificationMode) {
		this.notificationMode = notificationMode;
	}

	public Double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Double timestamp) {
		this.timestamp = timestamp;
	}

	public Boolean getNotifyOnExit() {
		return notifyOnExit;
	}

	public void setNotifyOnExit(Boolean notifyOnExit) {
		this.notifyOnExit = notifyOnExit;
	}

	public Integer getMaxBackgroundNotifications() {
		return maxBackgroundNotifications;
	}

	public void setMaxBackgroundNotifications(Integer maxBackgroundNotifications) {
		this.maxBackgroundNotifications = maxBackgroundNotifications;
	}

	public Boolean getNotifyOnEntry() {
		return notifyOnEntry;
	}

	public void setNotifyOnEntry(Boolean notifyOnEntry) {
		this.notifyOnEntry = notifyOnEntry;
	}

	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getDayTimeRange() {
		return dayTimeRange;
	}

	public void setDayTimeRange(String dayTimeRange) {
		this.dayTimeRange = dayTimeRange;
	}

	public List<KATAssets> getAssets() {
		return assets;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to that list also appear
	 * here.
	 */
	public void setAssets(List<KATAssets> assets) {
		this.assets = assets;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getViewType() {
		return viewType;
	}

	public void setViewType(Integer viewType) {
		this.viewType = viewType;
	}

	public Integer getMaxForegroundNotifications() {
		return maxForegroundNotifications;
	}

	public void setMaxForegroundNotifications(Integer maxForegroundNotifications) {
		this.maxForegroundNotifications = maxForegroundNotifications;
	}
}
