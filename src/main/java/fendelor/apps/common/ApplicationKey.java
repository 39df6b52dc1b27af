/*
 * Derives the 20-byte key for key id 1 from a device id. The device id is stretched to 20 bytes,
 * read as five little-endian words, and each word is XORed with its own fixed constant.
 * createContentKey pairs this key with its 32-bit id.
 */
package fendelor.apps.common;

public class ApplicationKey extends ApplicationKeyBase
{
	public static int getKeyId() { return 1; }
     public static byte[] generate(byte[] deviceId)
     {
         deviceId = ensureKeyLength(deviceId);
         int[] arr = byte2int(deviceId);
         // Changing any of these word masks changes every key produced, and the id derived from
         // it.
         arr[0] ^= -402863988 - 916445622 - -523619663 - 213899829;
         arr[1] ^= (-736549362 - 51255963 ^ 0xb41dd6e) - 1387540585;
         arr[2] ^= (-970041848 - 38259508 ^ 0x2e835331) - -1576308627;
         arr[3] ^= (-525535371 - 358238509 ^ 0xfde6bbad) - 664135849;
         arr[4] ^= -588658455 - 882210876 - 457288094 - 1102593431;
         
         return int2byte(arr);
     }

     public static KeyPair createContentKey(byte[] deviceId, int type) throws Exception
     {
         // With no device id given, the stored or Bluetooth-derived one is used; that call can
         // throw.
         if (deviceId == null) deviceId = getDeviceId();
         byte[] key = ensureKeyLength(deviceId);
         KeyPair pair = new KeyPair();
         pair.Key = generate(key);
         pair.KeyId = key2id(pair.Key);
         return pair;
     }

}
