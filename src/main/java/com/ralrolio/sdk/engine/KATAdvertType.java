/*
 * Integer codes for an advert's type, matched against KATAdvert.type: 0 is data, 1 is alert and 2
 * is view.
 */
package com.ralrolio.sdk.engine;

/**
 * KAT Advert Types
 *
 */
public class KATAdvertType 
{
	protected static final int KATAdvertTypeData			= 0;
	protected static final int KATAdvertTypeAlert			= 1;
	protected static final int KATAdvertTypeView			= 2;
}
