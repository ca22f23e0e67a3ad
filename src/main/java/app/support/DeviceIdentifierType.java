/*
 * Lists kinds of device identifier, each with a fixed numeric code: 1 and 2 for the two MAC
 * addresses, and 100 to 102 for the Android ones.
 */
package app.support;

public enum DeviceIdentifierType
{
	WIFI_MAC_ADDRESS(1), 
	BLUETOOTH_MAC_ADDRESS(2),
	
	ANDROID_ID(100), 
	ANDROID_DEVICE_ID(101), 
	ANDROID_SERIAL(102);
	
	
	public final int code;
	
	private DeviceIdentifierType(final int code)
	{
		this.code = code;
	}
	
	
}
