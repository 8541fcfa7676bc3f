/*
 * Represents a two-state choice in which state 0 carries raw bytes and state 3 carries a NameValue
 * payload. readFrom picks the state from the tag number of a decoded TaggedValue. toSequence
 * encodes the state 0 bytes under a tag whose tag number is 0. The copy constructor copies
 * whichever field the state selects.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.TaggedValue;

public class Choice {
    public static final int STATE_IDLE = 0;

    public static final int STATE_ACTIVE = 3;

    /**
     * Expected to be STATE_IDLE or STATE_ACTIVE; any other value is still copied but selects
     * neither field.
     */
    public int state;

    public byte bytes[];

    public NameValue payload;

    public Choice(Choice choice) {
        bytes = null;
        payload = null;
        state = choice.state;
        choice:
            switch(state) {
                case Choice.STATE_IDLE:
                    // State 0 requires choice.bytes to be non-null, and the array is copied so the
                    // two Choices do not share it.
                    bytes = new byte[choice.bytes.length];
                    System.arraycopy(choice.bytes, 0, bytes, 0, choice.bytes.length);
                    break;

                case Choice.STATE_ACTIVE:
                    payload = new NameValue(choice.payload);
                    break;

                default:
                    break choice;
            }
    }

    public Choice() {
        bytes = null;
        payload = null;
    }

    public void readFrom(CodecBase sequence) {
        TaggedValue sequence2 = (TaggedValue)sequence;
        // Masking with 0x1f keeps the low five bits, which hold the tag number; for example an
        // identifier of 0x83 gives 3. Only tags 0 and 3 change the state, and neither branch fills
        // bytes or payload.
        switch(sequence2.getTag() & 0x1f) {
            case 0:
                if(PMConf.debugEnabled) {
                    System.out.println(xorChars(""));
                }
                state = 0;
                break;

            case 3:
                state = 3;
                break;
        }
    }

    public CodecBase toSequence() {
        TaggedValue sequence = null;
        switch(state) {
            case 0:
                OctetString sequence2 = new OctetString(bytes);
                // 128 is 0x80, whose low five bits are 0, so this matches case 0 in readFrom; for
                // any other state the method returns null.
                sequence = new TaggedValue(128,sequence2,true);
                break;
        }
        return sequence;
    }

    // Decodes an obfuscated string literal.
    private static String xorChars(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        // Each character is XORed with one of five key characters chosen by its index modulo 5;
        // for example index 7 uses the case 2 key.
        for(int j = 0; j < i; j++) {
            char c;
            switch(j % 5) {
                case 0:
                    c = 'I';
                    break;

                case 1:
                    c = ':';
                    break;

                case 2:
                    c = '4';
                    break;

                case 3:
                    c = '\'';
                    break;

                default:
                    c = '2';
                    break;
            }
            ac[j] = (char)(ac[j] ^ c);
        }
        return new String(ac);
    }

}
