/*
 * Produces the key for key id 2 in the same way as ApplicationKey, but with different word masks,
 * so one device id yields different keys under the two key ids.
 */
package fendelor.apps.common;

public class ApplicationKeyEx extends ApplicationKeyBase
{
	public static int getKeyId() { return 2; }
    public static byte[] generate(byte[] deviceId)
    {
        deviceId = ensureKeyLength(deviceId);
        int[] arr = byte2int(deviceId);
        arr[0] ^= (0x16eb6ecb ^ 0x2b4527c5) - 579217713 - 1324445923;
        arr[1] ^= -381322297 + 475567854 - -529775232 - 656500038;
        arr[2] ^= 0xdb2740c4 ^ 0x222afb18 ^ 0x2dcd7ee1 ^ 0xc66e4a1e;
        arr[3] ^= 186348209 - 501790422 - 805287761 - 207952370;
        arr[4] ^= (0x3688b615 ^ 0xc7fd885a) + 316825476 + 395384269;
        
        return int2byte(arr);
    }
}
