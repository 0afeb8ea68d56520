/*
 * Opens a TCP connection to a push server, runs a version handshake that may agree on an RC4
 * session key, and then sends and receives length-framed BinMessage packets. Each frame starts
 * with a byte whose top two bits give how many header bytes (1 to 4) hold the body length. Both
 * constructors connect and then call handshake. After the handshake, mStatus decides whether
 * sendMessageOnly encrypts and handleMessage decrypts. Request-reply calls arm a Timer that closes
 * the socket if no reply arrives in time, which makes the blocked read fail. serial and flag are
 * static, so every instance shares them.
 */
package com.sina.push.socket;

import android.content.Context;

import com.sina.push.message.C2SRC4KeyMessage;
import com.sina.push.message.VersionMessage;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.Timer;
import java.util.TimerTask;

public final class SocketManager {

	/**
	 * After this delay the timeOutTimer task closes the socket, so a read still waiting on a reply
	 * throws.
	 */
	private static final long TIMEOUT_DELAY = 10 * 1000;// ms
	/**
	 * A status of HANDSHAKE_FAILED makes handleBinMessage throw, and the handshake is then
	 * aborted.
	 */
	private static final int HANDSHAKE_FAILED = 0;
	private static final int HANDSHAKE_PLAIN = 1;
	/**
	 * Both encryption states turn on RC4 for outgoing and incoming frames, using the same raw key.
	 */
	private static final int HANDSHAKE_ENCRYPTION_RSA = 2;
	private static final int HANDSHAKE_ENCRYPTION_RC4 = 3;
	/**
	 * Selects the top two bits of a frame's first byte, which store the header length minus one.
	 */
	private static final char FLAG_MASK = 0xC0;
	private static final int SOCKET_CONN_TIMEOUT = 5000;
	/**
	 * Set back to HANDSHAKE_PLAIN at the start of each handshake, so the version and key messages
	 * go out unencrypted.
	 */
	private int mStatus = HANDSHAKE_PLAIN;

	private Socket mSocket = null;
	private OutputStream mSocketOut = null;
	private BufferedInputStream mSocketIn = null;
	/**
	 * Null until sendRC4Key runs. This unencrypted key is used for encryption and decryption, even
	 * when an RSA-wrapped copy was sent.
	 */
	private byte[] mRC4KeyRaw;
	/**
	 * 服务端最大响应数据长度，用于限制预分配的buffer大小，防止异常数据导致OOM
	 */
	public static final int MAX_RESPONEDATA_LENGTH = 100 * 1024;// 100KB
	/**
	 * Static and shared by every instance, and reset to zero by each constructor. handleBinMessage
	 * sets flag to 1 once encryption has been agreed.
	 */
	public static int serial = 0x0000;
	public static int flag = 0x0000;
	private Context mContext;

	/**
	 * 新的Socket连接
	 * 
	 * @param host
	 *            服务器主机IP地址
	 * @param port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public SocketManager(String host, int port) throws UnknownHostException, IOException {
		// Fails before any socket is created when the network state is UNKNOW.
		if (NetworkState.netStatus == NetworkState.NetStatus.UNKNOW) {
			throw new IOException("NoSignalException");
		}
		serial = 0x0000;
		flag = 0x0000;
		this.mSocket = new Socket();
		// A value of 0 makes reads block with no limit, so the only bound on waiting is the Timer
		// in sendMessageWithResp.
		this.mSocket.setSoTimeout(0);
		this.mSocket.connect(new InetSocketAddress(host, port), SOCKET_CONN_TIMEOUT);

		this.mSocketOut = mSocket.getOutputStream();
		this.mSocketIn = new BufferedInputStream(mSocket.getInputStream());
		// On any failure handshake closes the socket and throws, so a constructed instance has
		// always finished the handshake.
		handshake();
	}

	/**
	 * 新建一个Socket连接用于通知用户，离线通知
	 * 
	 * @param host
	 * @param port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public SocketManager(String host, int port, Context context) throws UnknownHostException, IOException {
		if (NetworkState.netStatus == NetworkState.NetStatus.UNKNOW) {
			throw new IOException("NoSignalException");
		}
		serial = 0x0000;
		flag = 0x0000;
		this.mSocket = new Socket();
		this.mSocket.setSoTimeout(0);
		this.mSocket.connect(new InetSocketAddress(host, port), SOCKET_CONN_TIMEOUT);
		LogUtil.debug("Establish socket: host=" + host + ", port=" + port);

		this.mSocketOut = mSocket.getOutputStream();
		this.mSocketIn = new BufferedInputStream(mSocket.getInputStream());
		mContext = context;
		handshake();
	}

	/**
	 * Turns a missing or empty reply into an IOException, then parses the frame and decrypts it if
	 * needed.
	 */
	public BinMessage sendMessageWithResponse(BinMessage msg) throws IOException {
		byte[] raw = sendMessageWithResp(msg);
		if (null != raw && raw.length > 0) {
			SinaPushUtil.printByte2HexString("c2l_link response", raw);
			return handleMessage(raw);
		} else {
			throw new IOException("sendMessageWithResponse raw is null");
		}
	}

	/**
	 * Swallows IOException and returns null. If the timer fires first, the closed socket makes the
	 * read throw, and null comes back. The finally block cancels the timer whether or not a reply
	 * came.
	 */
	public byte[] sendMessageWithResp(BinMessage msg) {
		byte[] result = null;
		Timer timer = timeOutTimer();
		try {
			sendMessageOnly(msg);
			result = getResponseData();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			cancelTimer(timer);
		}

		return result;
	}

	public void sendMessageOnly(BinMessage msg) throws IOException {
		LogUtil.verbose("head.type=" + msg.getMsgType() + " head.size=" + msg.getSize());
		SinaPushUtil.printByte2HexString("sendBinMessage pre encrypt", msg.getAllData());
		// Only the encrypted states encrypt here, so handshake traffic leaves in plaintext.
		if (HANDSHAKE_ENCRYPTION_RSA == mStatus || HANDSHAKE_ENCRYPTION_RC4 == mStatus) {
			this.encryptData(msg);
			SinaPushUtil.printByte2HexString("sendBinMessage after encrypt", msg.getAllData());
		}
		byte[] data = msg.getAllData();

		// Null or empty data is dropped and nothing is sent.
		if (null != data && data.length > 0) {
			LogUtil.verbose("socket->send: data.size=" + data.length);
			mSocketOut.write(data);
			mSocketOut.flush();
		}
	}

	/**
	 * Reads one frame without sending anything, and no timeout timer guards this read.
	 */
	public BinMessage readBinMessage() throws IOException {
		byte[] raw = getResponseData();
		if (raw.length <= 0) {
			throw new IOException("readBinMessage raw is null");
		}
		SinaPushUtil.printByte2HexString("readBinMessage", raw);
		return handleMessage(raw);
	}

	/**
	 * Synchronized because the timer thread and the caller can both call it. Clearing mSocket
	 * makes later calls do nothing.
	 */
	public synchronized void shutDownConnection() {
		if (this.mSocket != null) {
			try {
				this.mSocket.shutdownInput();
				this.mSocket.shutdownOutput();
				this.mSocket.close();
				this.mSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads one whole frame, header included. For example, first byte 0x81 gives sizeLength 3, and
	 * with the next bytes 0x00 0x10 the body length is ((1<<8|0)<<8)|0x10 = 65552, which exceeds
	 * the cap and throws.
	 */
	private byte[] getResponseData() throws IOException {
		ByteArrayOutputStream responseData = new ByteArrayOutputStream();
		byte[] buff = new byte[4];
		int size = this.mSocketIn.read(buff, 0, 1);
		if (-1 == size) {
			throw new IOException("getResponseData reach end");
		}
		int sizeLength = getSizeLength(buff[0]);
		// A single read may return fewer bytes than asked for, so this loop repeats until the
		// whole header is in.
		while (size < sizeLength) {
			int read = this.mSocketIn.read(buff, size, sizeLength - size);
			if (read == -1) {
				throw new IOException("getResponseData reach end");
			}
			size += read;
		}
		responseData.write(buff, 0, size);
		int dataLength = getDataLength(buff, 0, sizeLength);
		// At this point size equals sizeLength, so this is just the body length.
		int bufferLength = sizeLength + dataLength - size;
		LogUtil.verbose("getResponseData------sizeLength=" + sizeLength);
		LogUtil.verbose("getResponseData------dataLength=" + dataLength);
		LogUtil.verbose("getResponseData------buffer Length=" + bufferLength);
		// Checked before allocating, so a bad length field cannot force a large allocation.
		if (bufferLength > MAX_RESPONEDATA_LENGTH) {
			throw new IOException("getResponseData overload");
		}
		byte[] buffer = new byte[bufferLength];
		int offset = 0;
		int remaining = bufferLength;
		while (remaining > 0) {
			int read = this.mSocketIn.read(buffer, offset, remaining);
			if (read == -1) {
				throw new IOException("getResponseData reach end");
			}
			LogUtil.verbose("getResponseData.read------offset=" + offset);
			LogUtil.verbose("getResponseData.read------read size=" + read);
			responseData.write(buffer, offset, read);
			offset += read;
			remaining = bufferLength - offset;
			LogUtil.verbose("getResponseData.read------remaining size=" + remaining);
		}
		responseData.flush();
		LogUtil.verbose("socket->recv: data.size=" + responseData.size());
		return responseData.toByteArray();
	}

	private byte[] sendVersion() throws IOException {
		VersionMessage versionMsg = new VersionMessage();
		LogUtil.debug("socket->send: " + versionMsg);
		return sendMessageWithResp(versionMsg.getBinMessage());
	}

	/**
	 * 
	 * @param rsaKeyN
	 * @param rsaKeyE
	 * @return
	 * @throws IOException
	 */
	private boolean sendRC4Key(byte[] rsaKeyN, byte[] rsaKeyE) throws IOException {
		// Makes a fresh key on each call, replacing mRC4KeyRaw. When n or e is null, the key is
		// sent without RSA wrapping.
		this.mRC4KeyRaw = CipherHelper.generateRC4Key();
		byte[] key = this.mRC4KeyRaw;
		if (null != rsaKeyN && null != rsaKeyE) {
			PublicKey publicKey = CipherHelper.generateRsaPublicKey(rsaKeyN, rsaKeyE);
			key = CipherHelper.rsaEncrypt(this.mRC4KeyRaw, publicKey);
			SinaPushUtil.printByte2HexString("rc4key", key);
		}

		C2SRC4KeyMessage c2sRC4 = new C2SRC4KeyMessage(key);
		LogUtil.debug("socket->send: " + c2sRC4);
		BinMessage keyMessage = c2sRC4.getBinMessage();

		SinaPushUtil.printByte2HexString("all", keyMessage.getAllData());

		byte[] raw = sendMessageWithResp(keyMessage);
		// Success only means that some reply arrived; its content is not checked.
		if (null == raw) {
			LogUtil.error("send rc4key Err!");
			return false;
		} else {
			LogUtil.debug("socket->recv: rc4key ok");
			return true;
		}
	}

	/**
	 * Returns null for a null or empty reply. Otherwise it decrypts only when an encrypted state
	 * is set.
	 */
	private BinMessage handleMessage(byte[] response) {
		BinMessage binMessage = null;
		if (null != response && response.length > 0) {
			int sizeLength = getSizeLength(response[0]);
			int dataLength = getDataLength(response, 0, sizeLength);
			binMessage = new BinMessage(response, sizeLength, dataLength);
			if (HANDSHAKE_ENCRYPTION_RSA == mStatus || HANDSHAKE_ENCRYPTION_RC4 == mStatus) {
				this.decryptData(binMessage);
				SinaPushUtil.printByte2HexString("decrytData", binMessage.getAllData());
			}
		}
		return binMessage;
	}

	/**
	 * 处理初始协议返回的数据
	 * 
	 * @param response
	 *            .[0] 1 1表示1B固定字节表示剩余字节，后面4个表示有3B表示长度，并不加密， [B7...B6] size length flag bit
	 *            (2b)
	 * @throws IOException
	 */
	private void handshakeResponseData(byte[] response) throws IOException {
		int sizeLength = getSizeLength(response[0]);
		int dataLength = getDataLength(response, 0, sizeLength);
		BinMessage binMessage = new BinMessage(response, sizeLength, dataLength);// data.size
		handleBinMessage(binMessage);
	}

	/**
	 * Joins two ASCII hex digit bytes into one byte, with src0 as the high nibble. For example,
	 * '3' and 'A' give 0x3A. A non-hex byte makes Byte.decode throw NumberFormatException.
	 */
	private static byte uniteBytes(byte src0, byte src1) {
		byte high = Byte.decode("0x" + new String(new byte[] { src0 })).byteValue();
		high = (byte) (high << 4);
		byte low = Byte.decode("0x" + new String(new byte[] { src1 })).byteValue();
		return (byte) (high ^ low);
	}

	/**
	 * Type 1 fails the handshake. Type 2 with a 6-byte body chooses the encryption mode. Any other
	 * type, body length or mode leaves mStatus at HANDSHAKE_PLAIN without error.
	 */
	private void handleBinMessage(BinMessage msg) throws IOException {
		int type = msg.getMsgType();
		LogUtil.verbose("通知协议版本 MsgType = " + type);
		switch (type) {
			case 1:
				LogUtil.warning("通知协议不兼容 ");
				mStatus = HANDSHAKE_FAILED;
				break;
			case 2:
				byte[] data = msg.getBody();
				// body: 4B version, 1B encrypt mode, 1B compress mode
				if (data.length == 6) {
					byte[] versionBytes = new byte[4];
					System.arraycopy(data, 0, versionBytes, 0, versionBytes.length);
					int version = SinaPushUtil.byte2Int(versionBytes);
					byte encrytMode = data[4];
					byte compressMode = data[5];
					LogUtil.debug("socket->recv: [version=" + version + " encrytmode=" + encrytMode
							+ " compressmode=" + compressMode + "]");
					switch (encrytMode) {
						// The second frame's body holds two fields, n then e. Each field has the
						// same length header as a frame.
						case 0:
							// server sends its RSA public key (n, e) in a second message
							byte[] raw = this.getResponseData();

							int sizeLength = getSizeLength(raw[0]);
							int dataLength = getDataLength(raw, 0, sizeLength);

							BinMessage rsaKeyMessage = new BinMessage(raw, sizeLength, dataLength);// data.size
							raw = rsaKeyMessage.getBody();
							int offset = 0;
							sizeLength = getSizeLength(raw[offset]);
							dataLength = getDataLength(raw, offset, sizeLength);
							byte[] rsaKeyN = null;
							if (dataLength > 0) {
								rsaKeyN = new byte[dataLength];
								System.arraycopy(raw, offset + sizeLength, rsaKeyN, 0, rsaKeyN.length);
								SinaPushUtil.printByte2HexString("rsakey n", rsaKeyN);
							}
							// Skips past the n field to the header of the e field.
							offset += (sizeLength + dataLength);
							sizeLength = getSizeLength(raw[offset]);
							dataLength = getDataLength(raw, offset, sizeLength);
							byte[] rsaKeyE = null;
							if (dataLength > 0) {
								rsaKeyE = new byte[dataLength];
								System.arraycopy(raw, offset + sizeLength, rsaKeyE, 0, rsaKeyE.length);
								SinaPushUtil.printByte2HexString("rsakey e", rsaKeyE);
							}

							if (this.sendRC4Key(rsaKeyN, rsaKeyE)) {
								mStatus = HANDSHAKE_ENCRYPTION_RSA;
								flag = 1;
							} else {
								mStatus = HANDSHAKE_FAILED;
							}
							break;
						case 1:
							if (this.sendRC4Key(null, null)) {
								mStatus = HANDSHAKE_ENCRYPTION_RC4;
								flag = 1;
							} else {
								mStatus = HANDSHAKE_FAILED;
							}
							break;
						// The server wants plaintext, so mStatus stays HANDSHAKE_PLAIN and flag is
						// cleared.
						case 2:
							flag = 0;
							break;
					}
				}
				break;
		}

		if (HANDSHAKE_FAILED == mStatus) {
			throw new IOException("handshake failed");
		}
	}

	/**
	 * The first byte keeps only its low 6 bits, and each following byte shifts in 8 more bits. For
	 * example, bytes 0x41 0x02 with sizeLength 2 give (0x01<<8)|0x02 = 258.
	 */
	private int getDataLength(byte[] buffer, int offset, int sizeLength) {
		int dataLength = 0;
		for (int i = offset; i < offset + sizeLength; i++) {
			if (i == offset) {
				dataLength = (buffer[i] & 0x3F);
			} else {
				dataLength = dataLength << 8 | (buffer[i] & 0xFF);
			}
		}
		return dataLength;
	}

	/**
	 * For example, 0x40 gives 1+1 = 2 header bytes, and 0xC0 gives 4.
	 */
	private int getSizeLength(byte b) {
		int i = (b & FLAG_MASK) >> 6;
		return (i & 3) + 1;
	}

	/**
	 * Catches every exception, runtime ones included, closes the socket and rethrows it as one
	 * IOException.
	 */
	private void handshake() throws IOException {
		this.mStatus = HANDSHAKE_PLAIN;
		try {
			byte[] responseData = sendVersion();
			if (responseData != null && responseData.length > 0) {
				handshakeResponseData(responseData);
			} else {
				LogUtil.error("handshake responseData Null");
				throw new IOException("handshake responseData Null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			shutDownConnection();
			throw new IOException("HandShakeException");
		}
	}

	/**
	 * Replaces only the region from getCipherDataStart onward, so the length header stays
	 * readable. The copy happens only when the lengths fit exactly; otherwise the data is left as
	 * it was.
	 */
	private void encryptData(BinMessage msg) {
		byte[] cipherData = msg.getCipherData();
		byte[] encryptedData = CipherHelper.rc4Encrypt(cipherData, this.mRC4KeyRaw);
		int cipherOffset = msg.getCipherDataStart();
		byte[] allData = msg.getAllData();
		if (allData.length == (cipherOffset + encryptedData.length)) {
			System.arraycopy(encryptedData, 0, allData, cipherOffset, encryptedData.length);
		}
	}

	/**
	 * Mirrors encryptData with the same raw key, so the region from getCipherDataStart is turned
	 * back into plaintext.
	 */
	private void decryptData(BinMessage response) {
		byte[] cipherData = response.getCipherData();
		byte[] decryptData = CipherHelper.rc4Decrypt(cipherData, this.mRC4KeyRaw);
		int cipherOffset = response.getCipherDataStart();
		byte[] allData = response.getAllData();
		if (allData.length == cipherOffset + decryptData.length) {
			System.arraycopy(decryptData, 0, allData, cipherOffset, decryptData.length);
		}
	}

	/**
	 * Each call starts a new Timer thread. It returns null if scheduling fails, and cancelTimer
	 * accepts null.
	 */
	private Timer timeOutTimer() {
		LogUtil.verbose("timeOutTimer");
		try {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					LogUtil.verbose("TimerTask run");
					shutDownConnection();
				}
			}, TIMEOUT_DELAY);
			return timer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void cancelTimer(Timer timer) {
		LogUtil.verbose("cancelTimer");
		if (timer != null) {
			timer.cancel();
		}
	}
}
