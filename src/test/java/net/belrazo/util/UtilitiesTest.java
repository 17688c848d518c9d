package net.belrazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Vector;

import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;

import org.junit.Test;

/** The string, file-name and registration-file rules the program's stores and feeds rest on. */
public class UtilitiesTest {
	@Test
	public void splitAndJoinAsStoredListsNeedThem() {
		// an empty playlist column is no list entry (the column reader would fail on an empty one)
		assertEquals(0, BBDataStoreOS.playlistColumnToVector("").size());
		assertEquals("[12, /sdcard/a b.mp3]", BBDataStoreOS.playlistColumnToVector("12|/sdcard/a b.mp3").toString());
		// empty fields are kept, so a stored list joins back unchanged
		Vector parts = Utilities.splitOnChar("K1,,K2,", ',');
		assertEquals("[K1, , K2, ]", parts.toString());
		assertEquals("K1,,K2,", Utilities.join(parts, ','));
		assertEquals("a|b", Utilities.join(new String[] { "a", "b" }, '|'));
		assertEquals("[feed://x, y]", Utilities.splitOnWhitespace("\n feed://x\t y ").toString());
	}

	@Test
	public void extensionsOfPathsAndUrls() {
		assertEquals("mp3", Utilities.getExtension("/sdcard/Ep #3.mp3", "dat"));
		assertEquals("mp3", Utilities.getExtension("http://h.example/a.mp3?x=1.2#t=3", "dat"));
		assertEquals("dat", Utilities.getExtension("http://h.example/get?id=2.mp3", "dat"));
		assertEquals("dat", Utilities.getExtension("http://h.example.com", "dat"));
		assertEquals("dat", Utilities.getExtension("http://h.example/v1.2/feed", "dat"));
		assertEquals("dat", Utilities.getExtension("name.", "dat"));
		assertNull(Utilities.getExtension(null, null));
		assertEquals("m4v", Utilities.getExtension("CLIP.M4V", "", true));
	}

	@Test
	public void registrationCipherMatchesOpenSsl() throws Exception {
		// openssl enc -aes-256-cbc -md md5 -S 0011223344556677 -pass pass:s3cret -P
		byte[][] keyIv = OpenSslCryptor.openSslGenerateKeyAndIv("s3cret", "0011223344556677");
		assertEquals("ebb12a0ee0975a38f4faee33c0c69a5faf01dbb4ecc14e6e3a3b3e4e587f9534",
				OpenSslCryptor.byteArrayToHex(keyIv[0], 0, 32));
		assertEquals("26275692f4021765e799cd660f0bf48b", OpenSslCryptor.byteArrayToHex(keyIv[1], 0, 16));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utilities.md5Hex(""));

		// a file written by that command, read as the store reads its registration files
		byte[] file = Base64.getDecoder().decode("U2FsdGVkX18AESIzRFVmdyG8dHW+/sXnSZ5sqF8jeHtCG7bIoDUK0350+RxMHbyu");
		InputStream in = OpenSslCryptor.openSslAesStreamDecrypt("s3cret", new ByteArrayInputStream(file), false);
		assertEquals("registration data \u00ff\u0080", new String(in.readAllBytes(), "ISO-8859-1"));
	}
}
