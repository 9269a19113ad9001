package com.valvaro.vstp;

import java.nio.ByteBuffer;

/********************************************************************
 *
 * @brief   This class extracts a Vstp packet from an array of bytes and
 *          returns the packet as a ByteBuffer.
 *
 *******************************************************************/
public class VstpFramer {

    private static final String TAG = "VstpFramer";

    private ByteBuffer frame = null;
    private boolean debug = false;
    private int packetLength = -1;

    private enum VstpFramerState {SEARCHING_FOR_MAGIC, READING_VERSION, READING_LENGTH,
        READING_DATA};

    private VstpFramerState state = VstpFramerState.SEARCHING_FOR_MAGIC;

    private static ByteBuffer magic = ByteBuffer.wrap(VstpPacket.MAGIC);
    private static ByteBuffer magicStart = ByteBuffer.wrap(VstpPacket.MAGIC_START);

    /*******************************************************************************************
     * @brief Continues decoding from the current state; returns a complete packet or null.
     ******************************************************************************************/
    public ByteBuffer decode(ByteBuffer vstpBuf) throws Exception {

        switch (state)
        {
            case SEARCHING_FOR_MAGIC:	return searchForMagic(vstpBuf);
            case READING_VERSION:		return readVersion(vstpBuf);
            case READING_LENGTH:		return readLength(vstpBuf);
            case READING_DATA:			return readData(vstpBuf);
            default: return null;
        }

    }

    private ByteBuffer searchForMagic(ByteBuffer vstpBuf) {
        if (debug) {
            System.out.println("searchForMagic");
        }

        int bytesBeforeMagic = indexOf(vstpBuf, magic);
        if (bytesBeforeMagic < 0)
        {
            return null;
        }

        vstpBuf.position(vstpBuf.position() + bytesBeforeMagic + magic.capacity());
        if (bytesBeforeMagic > 0) {
            System.out.println(String.format("Skipped %d bytes", bytesBeforeMagic));
        }
        state = VstpFramerState.READING_VERSION;
        return readVersion(vstpBuf);
    }

    private ByteBuffer readLength(ByteBuffer vstpBuf) {
        if (debug) {
            System.out.println("readLength");
        }

        // Make sure there are at least 2 bytes left
        if (vstpBuf.remaining() < 2) {
            return null;
        }


        // The length of the packet from this point to the end.
        packetLength = VstpPacket.readUnsignedShort(vstpBuf);
        if (debug) {
            System.out.println("pkt len = " + packetLength);
        }
        frame = ByteBuffer.allocate(packetLength);

        state = VstpFramerState.READING_DATA;
        return readData(vstpBuf);

    }

    private ByteBuffer readVersion(ByteBuffer vstpBuf) {
        if (debug) {
            System.out.println("readVersion");
        }

        // Make sure there are at lest 2 bytes left.
        if (vstpBuf.remaining() < 2) {
            return null;
        }

        // 2 bytes
        int versionNo1 = VstpPacket.readUnsignedByte(vstpBuf);
        int versionNo2 = VstpPacket.readUnsignedByte(vstpBuf);
        if (debug) {
            System.out.println("version = " + versionNo1 + "." + versionNo2);
        }
        state = VstpFramerState.READING_LENGTH;
        return readLength(vstpBuf);
    }

    private ByteBuffer readData(ByteBuffer vstpBuf) {

        int bytesBeforePattern = indexOf(vstpBuf, magicStart);
        if (debug) {
            System.out.println("readData:" + bytesBeforePattern);
        }
        // If bytesBeforePattern == -1
        // This buffer doesn't contain any data from the next packet
        if (bytesBeforePattern >= 0) {
            int actualPacketLength = frame.position() + bytesBeforePattern;

            // Make sure the payload isn't too long
            if (actualPacketLength > packetLength) {
                System.out.println(String.format(
                        "Packet is too long!\nExpected packet length: %d bytes\n" +
                                "Actual packet length: >= %d bytes", packetLength, actualPacketLength));
                System.out.println("All corrupt packets will be discarded");
                vstpBuf.position(vstpBuf.position() + bytesBeforePattern);

                frame = null;
                packetLength = -1;
                state = VstpFramerState.SEARCHING_FOR_MAGIC;
                return null;
            }

            // Case 1: This buffer contains the last piece of the frame. A pattern before the
            // declared end lies inside this packet's data, so the declared length tells where
            // the packet ends: wait until that many bytes are here
            if (actualPacketLength <= packetLength) {

                int missing = packetLength - frame.position();
                if (vstpBuf.remaining() < missing) {
                    return null;
                }
                System.out.println("get last piece: " + missing);
                if (bytesBeforePattern == 16) {
                	System.out.println();
                }
                byte[] temp = new byte[missing];
                vstpBuf.get(temp);
                frame.put(temp);
                state = VstpFramerState.SEARCHING_FOR_MAGIC;

                ByteBuffer packet = frame.duplicate();

                // Done with frame so set it to null
                frame = null;

                return packet;
            }

        } else {

            // Case 2: Need to continue buffering
            if (frame.position() + vstpBuf.remaining() == packetLength) {
                if (debug) {
                    System.out.println("No need to wait for the next packet");
                }
                frame.put(vstpBuf);

                ByteBuffer pkt = frame.duplicate();

                // Done with frame so set it to null
                frame = null;
                packetLength = -1;
                state = VstpFramerState.SEARCHING_FOR_MAGIC;
                return pkt;
            }

        }
        return null;

    }

    private int getUnsignedByte(ByteBuffer vstpBuf, int pos) {
        byte b = vstpBuf.get(pos);
        return b >= 0 ? b : 256 + b;

    }

    /**
     * Private method
     *
     * @brief   This method finds the start index of needle inside the remaining bytes of haystack.
     *
     * @param haystack
     * @param needle
     * @return -1 if needle is not found, otherwise its offset from the position of haystack
     */
    private static int indexOf(ByteBuffer haystack, ByteBuffer needle) {

        // Search through the remaining bytes in haystack
        for (int i = haystack.position(); i < haystack.limit(); ++i) {

            // Search for the pattern needle
            int needleIndex;
            int haystackIndex = i;
            for (needleIndex = 0; needleIndex < needle.capacity(); ++needleIndex, ++haystackIndex) {
                if (haystack.get(haystackIndex) != needle.get(needleIndex))
                    break;
                // If the end of haystack is reached before the whole pattern matched
                if ((haystackIndex+1) == haystack.limit() && (needleIndex != needle.capacity() - 1)) {
                    return -1;
                }
            }
            // If the inner for loop found the pattern return its offset
            if (needleIndex == needle.capacity())
                return i - haystack.position();

        }
        return -1;
    }
}
