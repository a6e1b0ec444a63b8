package com.ralrolio.sdk.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralrolio.katalysatorandroidskdk.R;
import com.ralrolio.sdk.utils.KATSharedPreferences;

public class KATBackendResponseManager {
	private final Context mContext;

	public KATBackendResponseManager(Context context) {
		mContext = context;
	}

	/**
	 * Checks if KATEvent display have to be displayed or saved.
	 * 
	 * @param actionType
	 * @param applicationIsActive
	 * @param response
	 * @param event
	 */
	public void checkBackEndResponse(int actionType, boolean applicationIsActive, KATAdvert response, KATEvent event) {
		//Are there any advert ?
		if(response == null) {
			return;
		}

		//should be triggered based on ENTER or EXIT events
		if(actionType == KATActionType.KATActionTypeEnter) {
			if(response.getNotifyOnEntry() != null && !response.getNotifyOnEntry()) {
				return;
			}
		} else if(actionType == KATActionType.KATActionTypeExit) {
			if(response.getNotifyOnExit() != null && !response.getNotifyOnExit()) {
				return;
			}
		}

		//should be shown based on VisualMode notification or foreground
		if(applicationIsActive == true && response.getVisualMode() != null && response.getVisualMode() == KATVisualMode.KATVisualModeBackground) {
			return;
		} else if(applicationIsActive == false && response.getVisualMode() != null && response.getVisualMode() == KATVisualMode.KATVisualModeForeground) {
			return;
		}

		//should trigger in background (application not active)
		if(response.getShouldTriggerBackground() != null && response.getShouldTriggerBackground() == false && applicationIsActive == false) {
			if(response.getShowOnLaunch() != null && response.getShowOnLaunch()) {
				checkForSavingResponse(response, applicationIsActive, event);
			}
			return;
		}

		//should trigger in foreground (application active)
		if(response.getShouldTriggerForeground() != null && response.getShouldTriggerForeground() == false && applicationIsActive == true) {
			return;
		}

		//SHOW 
		//DATA ADVERT
		if(response.getType() != null && response.getType() == KATAdvertType.KATAdvertTypeData && response.getAssets() != null && response.getAssets().size() != 0) {
			// Data adverts need a non-empty asset list, and only the first asset is delivered.
			checkForSavingResponse(response, applicationIsActive, event);
			if(event != null) event.dataFromBeaconsReceived(response.getAssets().get(0));
		}

		//ALERT ADVERT
		if(response.getType() != null && response.getType() == KATAdvertType.KATAdvertTypeAlert) {
			checkForSavingResponse(response, applicationIsActive, event);
		}

		//VIEW ADVERT
		if(response.getShouldTriggerForeground() != null && response.getShouldTriggerForeground() == true && response.getType() != null && response.getType() == KATAdvertType.KATAdvertTypeView && applicationIsActive == true) {

			//full screen
			if(event != null) event.fullScreenImageShouldDisplay(KATAdvertImageActivity.class, response.getAssets().get(0));
		}

		if(response.getType() != null && response.getType() == KATAdvertType.KATAdvertTypeView && applicationIsActive == false) {
			checkForSavingResponse(response, applicationIsActive, event);
		}
	}

	/**
	 * 
	 * Check for saving the new response into {@link SharedPreferences}. This is useful if the user want to see them when re-opening an application.
	 * 
	 * @param response
	 *            response from the backend
	 * @param applicationActive
	 *            boolean if application is currently active
	 * @param event
	 *            listener that displays the notification, or null for a default notification
	 */
	private void checkForSavingResponse(KATAdvert response, boolean applicationActive, KATEvent event) {
		// All three conditions must hold; a null shouldTriggerBackground or showNotification is not true.
		if(!applicationActive && response.getShouldTriggerBackground() != null && response.getShouldTriggerBackground()
				&& response.getShowNotification() != null && response.getShowNotification()) {
			//notification
			if(event != null) {
				@SuppressWarnings("rawtypes")
				Class activity = null;
				
				//if fullscreen then set activity
				if(response.getType() == KATAdvertType.KATAdvertTypeView) {
					activity = KATAdvertImageActivity.class;
				}
				
				//notification
				event.notificationShouldDisplay(response.getAssets().get(0), activity);
			} else {
				Intent notificationIntent = new Intent("com.ralrolio.sdk.START_FROM_NOTIFICATION");
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.setAction("com.ralrolio.sdk.START_FROM_NOTIFICATION");
				// Request code 0 and notify id 0 mean each new notification replaces the previous
				// one.
				PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, 0);
				
				Notification n = new Notification.Builder(mContext.getApplicationContext())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentText(response.getAssets().get(0).title)
					.setContentTitle(response.getAssets().get(0).title)
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.build();
				NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(0, n);
			}
		}

		// Only inactive-app responses are saved for display on the next launch.
		if(response.getShowOnLaunch() != null && response.getShowOnLaunch() && !applicationActive) {
			KATSharedPreferences.saveAdvertResponse(mContext, response);
		}
	}
}
