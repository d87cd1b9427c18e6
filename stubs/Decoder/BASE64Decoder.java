/*
 * Stand-in for the third-party Decoder.BASE64Decoder, which no package registry serves.
 * It hands the work on to java.util.Base64 (MIME flavour, so line breaks are accepted)
 * with the one member EncryptUtils calls.
 */
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String data) throws IOException {
		return Base64.getMimeDecoder().decode(data);
	}
}
