/*
 * Stand-in for the third-party Decoder.BASE64Encoder, which no package registry serves.
 * It hands the work on to java.util.Base64 (MIME flavour) with the one member EncryptUtils calls.
 */
package Decoder;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
