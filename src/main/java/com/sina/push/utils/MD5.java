/*
 * Computes MD5 digests and renders them as lowercase hex text, from a String, a byte array, or a
 * MessageDigest the caller has already fed. hexdigest16 cuts the middle 16 characters out of the
 * String form. Each method returns null instead of throwing when hashing fails.
 */
package com.sina.push.utils;

import java.security.MessageDigest;

public class MD5
{
	public static String hexdigest(String data)
	{
		String out = null;
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try
		{
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same text can hash differently
			// under another charset. A null data throws here, and the catch below turns that into
			// a null result.
			digester.update(data.getBytes());
			byte[] digest = digester.digest();
			char chars[] = new char[32];
			int index = 0;
			for (int b : digest)
			{
				// The byte is sign-extended into the int, so the mask is needed: byte 0xF0 arrives
				// as -16, becomes 240, and encodes as "f0".
				b &= 0xff;
				chars[index++] = hexChars[b >>> 4 & 0xf];
				chars[index++] = hexChars[b & 0xf];
			}

			out = new String(chars);

		} catch (Exception e)
		{
		}

		return out;
	}

	public static String hexdigest16(String data)
	{
		try
		{
			// Keeps characters 8 to 23 of the 32-character hex string, which are digest bytes 4
			// through 11.
			return hexdigest(data).substring(8, 24);
		} catch (NullPointerException e)
		{
			return null;
		} catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	public static String hexdigest(byte[] datas)
	{
		String out = null;

		if (datas == null)
			return null;

		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try
		{
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(datas);
			byte[] digest = digester.digest();
			char chars[] = new char[32];
			int index = 0;
			for (int b : digest)
			{
				b &= 0xff;
				chars[index++] = hexChars[b >>> 4 & 0xf];
				chars[index++] = hexChars[b & 0xf];
			}

			out = new String(chars);

		} catch (Exception e)
		{
		}

		return out;
	}
	
	public static String hexdigest(MessageDigest digester)
	{
		String out = null;

		if (digester == null)
			return null;

		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try
		{
			// digest() completes and resets the caller's digester, so its accumulated input is
			// consumed. A digest shorter than 16 bytes throws inside the loop, and null is
			// returned.
			byte[] digest = digester.digest();
			char chars[] = new char[32];
			int index = 0;
			// only the first 16 bytes of the digest are encoded
			for (int i = 0; i < 16; i++)
			{
				int b = digest[i] & 0xff;
				chars[index++] = hexChars[b >>> 4 & 0xf];
				chars[index++] = hexChars[b & 0xf];
			}

			out = new String(chars);

		} catch (Exception e)
		{
		}

		return out;
	}
}
