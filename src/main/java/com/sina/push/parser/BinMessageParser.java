/*
 * Turns one binary push-channel message into a typed response packet. parse reads the message
 * type, creates the matching Packet subclass and hands the body bytes to one deal method, which
 * walks the body with a running offset. Variable-length strings are read in two steps:
 * getFlagLength and getDataLength decode a length prefix, then getStringData reads the bytes.
 * Fixed-width numbers go through getIntData. Both readers check the requested length against what
 * remains of the body and throw PushParseException when it does not fit, so a short body fails
 * during parsing instead of yielding a half-filled packet.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.SinaPushUtil;

/**
 * 推送通道二进制消息解析
 */
public class BinMessageParser {

	/**
	 * Selects the top two bits of a length prefix's first byte; they hold the number of extra
	 * prefix bytes.
	 */
	private static final char FLAG_MASK = (char) 0xC0;

	private static final int MSGTYPE_CONNECTRESULT = 0x0B;
	private static final int MSGTYPE_AUTHRESULT = 0x0D;
	private static final int MSGTYPE_LOGINRESULT = 0x0F;
	private static final int MSGTYPE_HEARTBEATRESULT = 0x11;
	private static final int MSGTYPE_PUSHMSG = 0x13;
	private static final int MSGTYPE_DISCONNECTMSG = 0x14;
	private static final int MSGTYPE_CLICKRESULT = 0x17;
	private static final int MSGTYPE_ACTIONPACKET = 0x1B;

	public BinMessageParser() {
	}

	/**
	 * Returns null for any message type not listed below, so callers must check the result. Only
	 * heartbeat, push and action packets copy the message size from binMsg.
	 */
	public static Packet parse(BinMessage binMsg) throws PushParseException {
		Packet packet = null;
		int messageType = binMsg.getMsgType();
		byte[] msgData = binMsg.getBody();
		switch (messageType) {
		case MSGTYPE_CONNECTRESULT:
			packet = new ConnectPacket();
			dealConnectPacket((ConnectPacket) packet, msgData);
			break;
		case MSGTYPE_AUTHRESULT:
			packet = new AuthPacket();
			dealAuthPacket((AuthPacket) packet, msgData);
			break;
		case MSGTYPE_LOGINRESULT:
			packet = new LoginPacket();
			dealLoginPacket((LoginPacket) packet, msgData);
			break;
		case MSGTYPE_HEARTBEATRESULT:
			packet = new HeartBeatPacket();
			packet.setSize(binMsg.getSize());
			dealHeartBeatPacket((HeartBeatPacket) packet, msgData);
			break;
		case MSGTYPE_PUSHMSG:
			packet = new PushMsgPacket();
			packet.setSize(binMsg.getSize());
			dealMsgPacket((PushMsgPacket) packet, msgData);
			break;
		case MSGTYPE_DISCONNECTMSG:
			packet = new DisconnectPacket();
			dealDisPacket((DisconnectPacket) packet, msgData);
			break;
		case MSGTYPE_CLICKRESULT:
			packet = new ClickMsgPacket();
			dealClickPacket((ClickMsgPacket) packet, msgData);
			break;
		case MSGTYPE_ACTIONPACKET:
			packet = new ActionPacket();
			packet.setSize(binMsg.getSize());
			dealActionPacket((ActionPacket) packet, msgData);
			break;
		default:
			break;
		}
		return packet;
	}

	/**
	 * 点击确认消息应答
	 * 
	 * @param packet
	 * @param msgData
	 * @throws PushParseException
	 */
	private static void dealClickPacket(ClickMsgPacket packet, byte[] msgData)
			throws PushParseException {
		packet.setPacketType("ClickResult");
		int position = 0;
		int flagLength = getFlagLength(msgData, position);
		int dataLength = getDataLength(msgData, position, flagLength);
		packet.setMsgID(getStringData(msgData, position + flagLength,
				dataLength));
		// The result is taken from the last byte of the body, not from the position after the
		// message ID, so any bytes between them are skipped.
		packet.setResult(msgData[msgData.length - 1]);
	}

	/**
	 * 断开链接应答
	 * 
	 * @param packet
	 * @param msgData
	 * @throws PushParseException
	 */
	private static void dealDisPacket(DisconnectPacket packet, byte[] msgData)
			throws PushParseException {
		packet.setPacketType("Disconnect");
		// Fixed layout: a one-byte reason at offset 0, a two-byte close wait at offset 1 and a
		// two-byte reconnect wait at offset 3. A body shorter than five bytes makes getIntData
		// throw.
		packet.setReason(getIntData(msgData, 0, 1));
		packet.setCloseWait(getIntData(msgData, 1, 2));
		packet.setReconnectWait(getIntData(msgData, 3, 2));
	}

	/**
	 * 推送消息包应答
	 * 
	 * @param packet
	 * @param msgData
	 * @throws PushParseException
	 */
	private static void dealMsgPacket(PushMsgPacket packet, byte[] msgData)
			throws PushParseException {
		packet.setPacketType("PushMsg");
		int position = 0;

		int flagLength = getFlagLength(msgData, position);
		int dataLength = getDataLength(msgData, position, flagLength);
		packet.setMsgID(getStringData(msgData, position + flagLength,
				dataLength));

		// Moves past the first prefix and the ID so the second length prefix is read where the
		// message data starts.
		position = position + flagLength + dataLength;

		flagLength = getFlagLength(msgData, position);
		dataLength = getDataLength(msgData, position, flagLength);
		packet.setMsgData(getStringData(msgData, position + flagLength,
				dataLength));

		// Feedback is the final byte of the body, wherever the message data ended.
		packet.setFeedBack(msgData[msgData.length - 1]);
	}

	/**
	 * 心跳包应答
	 * 
	 * @param packet
	 * @param msgData
	 * @throws PushParseException
	 */
	private static void dealHeartBeatPacket(HeartBeatPacket packet,
			byte[] msgData) throws PushParseException {
		packet.setPacketType("HeartBeat");
		int position = 0;
		int dataLength = 2;
		packet.setHeartBeatTime(getIntData(msgData, position,
				dataLength));
	}

	private static void dealLoginPacket(LoginPacket packet, byte[] msgData) {
		packet.setPacketType("LoginResult");
		// Reads only the first byte. An empty body throws ArrayIndexOutOfBoundsException, which is
		// not wrapped in PushParseException.
		packet.setResult(msgData[0]);
	}

	private static void dealAuthPacket(AuthPacket packet, byte[] msgData)
			throws PushParseException {
		packet.setPacketType("AuthResult");

		int position = 0;
		// Layout: result byte, length-prefixed aid, close byte, length-prefixed gateway IP, then a
		// two-byte port. position always points at the next unread byte.
		packet.setResult(msgData[position]);

		position++;
		int flagLength = getFlagLength(msgData, position);
		int dataLength = getDataLength(msgData, position, flagLength);

		position += flagLength;
		packet.setAid(getStringData(msgData, position, dataLength));

		position += dataLength;
		packet.setClose(msgData[position]);

		position++;
		flagLength = getFlagLength(msgData, position);
		dataLength = getDataLength(msgData, position, flagLength);

		position += flagLength;
		packet.setGatewayIp(getStringData(msgData, position,
				dataLength));

		position += dataLength;
		packet.setGatewayPort(getIntData(msgData, position, 2));
	}

	private static void dealConnectPacket(ConnectPacket packet, byte[] msgData)
			throws PushParseException {
		packet.setPacketType("ConnectResult");

		int position = 0;
		// Layout: result, needAuth and close as single bytes at offsets 0 to 2, then a
		// length-prefixed server IP and a two-byte port.
		packet.setResult(msgData[position]);

		position++;
		packet.setNeedAuth(msgData[position]);

		position++;
		packet.setClose(msgData[position]);

		position++;
		int flagLength = getFlagLength(msgData, position);
		int dataLength = getDataLength(msgData, position, flagLength);

		position += flagLength;
		packet.setServerIp(getStringData(msgData, position, dataLength));

		position += dataLength;
		packet.setServerPort(getIntData(msgData, position, 2));
	}

	private static void dealActionPacket(ActionPacket packet, byte[] msgData)
			throws PushParseException {
		packet.setPacketType("ActionPacket");

		int position = 0;
		// Two two-byte fields back to back: type at offset 0 and value at offset 2.
		packet.setType(getIntData(msgData, position, 2));
		
		position+=2;
		packet.setValue(getIntData(msgData, position, 2));
	}

	private static String getStringData(byte[] byteData, int position,
			int dataLength) throws PushParseException {
		// Lengths above 100 KB are rejected before anything is allocated. The second check keeps
		// arraycopy inside the body.
		if (dataLength > 100 * 1024) {
			throw new PushParseException(
					"BinMessageParser.getStringData:read length overflow");
		}
		if (dataLength > byteData.length - position) {
			throw new PushParseException(
					"BinMessageParser.getStringData: server data error");
		}
		byte[] data = new byte[dataLength];

		System.arraycopy(byteData, position, data, 0, dataLength);
		// Decodes with the platform default charset, since no charset is passed.
		return new String(data);
	}

	private static int getIntData(byte[] byteData, int position, int dataLength)
			throws PushParseException {
		if (dataLength > 100 * 1024) {
			throw new PushParseException(
					"BinMessageParser.getStringData:read length overflow");
		}
		if (dataLength > byteData.length - position) {
			throw new PushParseException(
					"BinMessageParser.getStringData: server data error");
		}
		byte[] data = new byte[dataLength];
		System.arraycopy(byteData, position, data, 0, dataLength);
		// The bytes pass the same bounds checks as in getStringData before SinaPushUtil.byte2Int
		// converts them.
		return SinaPushUtil.byte2Int(data);
	}

	private static int getFlagLength(byte[] msgData, int position) {
		// Gives the prefix width in bytes, from 1 to 4: the top two bits plus one. For a first
		// byte of 0x41, (0x41 & 0xC0) >> 6 is 1, so the width is 2.
		return ((msgData[position] & FLAG_MASK) >> 6 & 3) + 1;
	}

	private static int getDataLength(byte[] msgData, int position,
			int flagLength) {
		int dataLength = 0;
		for (int i = 0; i < flagLength; i++) {
			// The first byte contributes its low six bits, and each later byte is shifted in below
			// them. With bytes 0x41 0x02 and width 2, step 0 gives 0x01 and step 1 gives (0x01 <<
			// 8) | 0x02 = 258. The & 0xFF keeps a negative byte from sign-extending into the
			// result.
			dataLength = (i == 0) ? (0x3F & msgData[position]) : ((dataLength << 8) | (0xFF & msgData[i + position]));
		}
		return dataLength;
	}
}
