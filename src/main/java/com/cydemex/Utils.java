package com.cydemex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helpers shared by the connection code.
 */
public class Utils {

	// Convert from host order to a byte array in network order, the reverse of
	// TcpClient.networkToHostOrder, e.g. 256 with a length of 4 gives 00 00 01 00.
	public static byte[] intToNetworkByteOrder(int iValue, int iLength) {
		// putInt writes four bytes: an iLength under 4 throws BufferOverflowException, and one
		// over 4 leaves zeros after them.
		ByteBuffer oByteBuffer = ByteBuffer.allocate(iLength);
		oByteBuffer.order(ByteOrder.BIG_ENDIAN);
		oByteBuffer.putInt(iValue);

		return oByteBuffer.array();
	}
}
