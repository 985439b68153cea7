/*
 * Parses bytes that begin with a sequence tag (48) into a fixed number of integer values. The
 * constructor checks the tag and length, then calls readBigInteger once per wanted value.
 * readBigInteger uses readLength, and both move the shared cursor pos forward through code.
 */
package net.solnetix.seer.tbcontrol;

import java.io.IOException;
import java.math.BigInteger;

/*
    Minimal ASN.1 reader: a sequence of integers, nothing more.
 */
class ASN1Sequence {
    int pos = 0;
    byte code[];
    BigInteger vals[];
    public static BigInteger[] getVals(byte data[], int count)
        throws IOException {
        return new ASN1Sequence(data, count).vals;
    }

    public ASN1Sequence(byte data[], int count) throws IOException {
        code = data;
        vals = new BigInteger[count];

        if (code[pos++] != 48) 
            throw new IOException("Not a sequence type");
        // The length read here is a byte count for the body, but it is compared with the number of
        // integers wanted, so it acts only as a lower bound.
        if (readLength() < count) 
            throw new IOException("Sequence is not long enough");
        for(int ii = 0; ii < count; ii++) 
            vals[ii] = readBigInteger();
    }

    /**
     * In short form, a byte below 0x80 is the length itself. In long form, the low seven bits say
     * how many following bytes hold the length, big-endian; for example 0x82 0x01 0x00 gives 256.
     */
    int readLength() {
        if ((code[pos] & 0x80) == 0x80) {
            int size = code[pos++] & 0x7f;
            int large = 0;
            for(int ii=0;ii < size;ii++)
                large = (large << 8) | (code[pos++] & 0xff);
            return large;
        } else {
            return code[pos++];
        }
    }
    BigInteger readBigInteger() throws IOException {
        if (code[pos] != 2)
            throw new IOException("encountered invalid integer tag: " + 
                                  code[pos]);
        pos++;
        int len = readLength();
        byte x[] = new byte[len];
        System.arraycopy(code,pos,x,0,len);
        pos += len;
        // BigInteger(byte[]) reads big-endian two's complement, so a leading 0x00 byte keeps a
        // value with its high bit set positive.
        return new BigInteger(x);
    }
}
