/*
 * Implements the RC4 stream cipher with two independent keystream states built from the same key,
 * one for encryption and one for decryption. Each call continues its stream from where the
 * previous call on that state stopped, so both ends must process the same bytes in the same order
 * to stay in step.
 */
package com.sina.push.utils;

public class RC4 {
    private TRc4key encryptRc4key;
    private TRc4key decryptRc4key;
    private byte[] key;
    
    public RC4(byte[] key) {
	this.key = key;
	encryptRc4key = new TRc4key();
	decryptRc4key = new TRc4key();
	prepareKey(encryptRc4key);
	prepareKey(decryptRc4key);
    }

    /**
     * Key scheduling fills state with 0..255, then for each i swaps state[i] with state[j], where
     * j = (j + state[i] + key[i mod key length]) mod 256.
     */
    private void prepareKey(TRc4key rc4key) {
	int klen = key.length;
	
	for( int i=0; i<256; i++ ) {
	    rc4key.state[i] = (byte) i;
	}

	rc4key.x = 0;
	rc4key.y = 0;
	int index1 = 0;
	int index2 = 0;
	for( int i=0; i<256; i++ ) {
	    //用指定的key打乱state
	    index2 = ((key[index1] & 0xFF) + ((int)rc4key.state[i] & 0xFF) + index2) % 256;
	    //swap
	    SwapByte(rc4key.state, i, index2);
	    index1++;
	    index1 %= klen;
        }
    }
    
    private void SwapByte(byte[] state, int i1, int i2) {
	byte temp = (byte) (state[i1]);
	state[i1] = (state[i2]);
	state[i2] = temp;
    }

    /**
     * out must hold at least data.length bytes; data itself is left unchanged.
     */
    public void rc4Encrypt(byte[] data, byte[] out) {
	int len = data.length;
        byte[] buffer = new byte[len];
	System.arraycopy(data, 0, buffer, 0, len);
	rc4(buffer, len, encryptRc4key);
        System.arraycopy(buffer, 0, out, 0, len);
    }
    
    public void rc4Decrypt(byte[] data, byte[] out) {
	int len = data.length;
        byte[] buffer = new byte[len];
	System.arraycopy(data, 0, buffer, 0, len);
	rc4(buffer, len, decryptRc4key);
        System.arraycopy(buffer, 0, out, 0, len);
    }
    
    private void rc4(byte[] data, int len, TRc4key key) {
        byte[] state = new byte[256];
        int x = key.x;
        int y = key.y;

        // Works on a copy, then writes state, x and y back at the end, so the next call resumes
        // the keystream.
        System.arraycopy(key.state, 0, state, 0, 256);
        for( int i=0; i<len; i++)
        {
            x++;
            x %= 256;
            y = (((int)state[x] & 0xFF) + y) % 256;
            SwapByte(state, x, y);
            
        	//和state[(state[x] + state[y]) % 256]进行异或
            int index = (((int)state[x] & 0xFF) + ((int)state[y] & 0xFF)) % 256;
            data[i] = (byte) ((int)state[index] ^ (int)data[i]);
        }
        
        System.arraycopy(state, 0, key.state, 0, 256);
        key.x = x;
        key.y = y;
    }
}
