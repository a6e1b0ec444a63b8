/*
 * Groups the integer codes for the kinds of beacon action that are passed as actionType to
 * KATBackendResponseManager.checkBackEndResponse.
 */
package com.ralrolio.sdk.engine;

/**
 * KAT Action Types
 *
 */
public class KATActionType 
{
	/**
	 * Integer codes compared against the actionType argument of
	 * KATBackendResponseManager.checkBackEndResponse.
	 */
	public static final int KATActionTypeEnter				= 0;
	/**
	 * Of these codes, checkBackEndResponse tests only Enter (0) and Exit (1), each against its own
	 * notify flag. Every other code goes past those tests on the same path.
	 */
	public static final int KATActionTypeExit				= 1;
	public static final int KATActionTypeState				= 2;
	public static final int KATActionTypeRange				= 3;
	public static final int KATActionTypePending			= 4;
	public static final int KATActionTypeCheckIn			= 5;
	public static final int KATActionTypeError				= 6;
	public static final int KATActionTypeEvent				= 7;
	public static final int KATActionTypeSurvey				= 8;
	public static final int KATActionTypeConfig				= 9;
}
