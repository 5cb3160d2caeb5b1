package standin.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for an ISO 15693 tag (a device that isn't here): a Robolectric shadow of NfcV whose
 * transceive answers each frame from the memory of the tag with that UID, as the chip does.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    public static final int BLOCKS = 64;
    public static final int BLOCK_SIZE = 4;
    public static final int HELP_BLOCKS = 14;
    private static final Map<String, Memory> TAGS = new HashMap<>();
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    @RealObject
    private NfcV realNfcV;

    /** A tag's memory: its blocks and their locks, its IC reference byte, its secret and help data. */
    public static class Memory {
        public final byte[] uid;
        public final byte[][] blocks = new byte[BLOCKS][BLOCK_SIZE];
        public final boolean[] locked = new boolean[BLOCKS];
        public byte icReference = 0x01;
        private final byte[] secret = new byte[16];
        private final byte[] helpData = new byte[HELP_BLOCKS * BLOCK_SIZE];

        Memory(byte[] uid) {
            this.uid = uid;
            SecureRandom random = new SecureRandom();
            random.nextBytes(secret);
            random.nextBytes(helpData);
        }

        byte[] answer(byte[] frame) throws IOException {
            int command = frame[1] & 0xFF;
            int i = command >= 0xA0 ? 3 : 2; // custom commands carry the IC manufacturer code
            if ((frame[0] & 0x20) != 0) {
                // An addressed frame is answered by the tag with that UID alone.
                if (!Arrays.equals(Arrays.copyOfRange(frame, i, i + uid.length), uid)) {
                    throw new IOException("Transceive failed");
                }
                i += uid.length;
            }
            int block = frame.length > i ? frame[i] & 0xFF : 0;
            switch (command) {
                case 0x20: // read single block
                    return block < BLOCKS ? ok(blocks[block]) : error(0x10);
                case 0x21: // write single block
                    if (block >= BLOCKS) return error(0x10);
                    if (locked[block]) return error(0x12);
                    if (frame.length - i - 1 != BLOCK_SIZE) return error(0x0F);
                    System.arraycopy(frame, i + 1, blocks[block], 0, BLOCK_SIZE);
                    return ok(new byte[0]);
                case 0x22: // lock block
                    if (block >= BLOCKS) return error(0x10);
                    if (locked[block]) return error(0x11);
                    locked[block] = true;
                    return ok(new byte[0]);
                case 0x2B: { // get system information: info flags, UID, DSFID, AFI, memory size, IC reference
                    byte[] info = new byte[uid.length + 6];
                    info[0] = 0x0F;
                    System.arraycopy(uid, 0, info, 1, uid.length);
                    info[uid.length + 3] = (byte) (BLOCKS - 1);
                    info[uid.length + 4] = (byte) (BLOCK_SIZE - 1);
                    info[uid.length + 5] = icReference;
                    return ok(info);
                }
                case 0xB2: // activation: the chip's answer to the challenge, keyed by its secret
                    return ok(Arrays.copyOf(digest(Arrays.copyOfRange(frame, i, i + 4)), 8));
                case 0xD6: { // help data: block, block count less one, then the challenge that masks it
                    int count = (frame[i + 1] & 0xFF) + 1;
                    if (block + count > HELP_BLOCKS) return error(0x10);
                    byte[] data = Arrays.copyOfRange(helpData, block * BLOCK_SIZE, (block + count) * BLOCK_SIZE);
                    for (int k = 0; k < data.length; k++) {
                        data[k] ^= frame[i + 2 + k % 4];
                    }
                    return ok(data);
                }
                default:
                    return error(0x01);
            }
        }

        private byte[] digest(byte[] challenge) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(secret);
                sha.update(uid);
                return sha.digest(challenge);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private static byte[] ok(byte[] data) {
            byte[] response = new byte[data.length + 1];
            System.arraycopy(data, 0, response, 1, data.length);
            return response;
        }

        private static byte[] error(int code) {
            return new byte[]{0x01, (byte) code};
        }
    }

    /** A new tag with this UID (hex), brought into the reader's field. */
    public static Tag present(String uidHex) {
        byte[] uid = HEX.parseHex(uidHex);
        TAGS.put(HEX.formatHex(uid), new Memory(uid));
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0L);
    }

    public static Memory memory(Tag tag) {
        return TAGS.get(HEX.formatHex(tag.getId()));
    }

    /** The tag leaves the field: frames sent to it are lost. */
    public static void remove(Tag tag) {
        TAGS.remove(HEX.formatHex(tag.getId()));
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        Memory memory = memory(realNfcV.getTag());
        if (memory == null) {
            throw new TagLostException("Tag was lost.");
        }
        return memory.answer(data);
    }
}
