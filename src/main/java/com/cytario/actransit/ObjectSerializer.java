/*
 * Turns a Serializable object into a string of lowercase letters and back again. It uses Java
 * serialization plus a two-letters-per-byte encoding so the result can be stored as plain text.
 */
package com.cytario.actransit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer
{
    public ObjectSerializer()
    {
    }

    public static String serialize(Serializable serializable)
        throws IOException
    {
        // A null object encodes to an empty string, which deserialize maps back to null.
        if (serializable == null)
            return "";
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        ObjectOutputStream objectoutputstream = new ObjectOutputStream(bytearrayoutputstream);
        objectoutputstream.writeObject(serializable);
        objectoutputstream.close();
        return encodeBytes(bytearrayoutputstream.toByteArray());
    }

    public static Object deserialize(String s)
        throws IOException, ClassNotFoundException
    {
        if (s == null || s.length() == 0)
            return null;
        ObjectInputStream objectinputstream = new ObjectInputStream(new ByteArrayInputStream(decodeBytes(s)));
        return objectinputstream.readObject();
    }

    // Each byte becomes two letters 'a'..'p', high nibble first
    private static String encodeBytes(byte bytes[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            stringbuffer.append((char)(97 + (bytes[i] >> 4 & 0xf)));
            stringbuffer.append((char)(97 + (bytes[i] & 0xf)));
        }

        return stringbuffer.toString();
    }

    private static byte[] decodeBytes(String s)
    {
        // Input must have even length, as encodeBytes produces; an odd length makes charAt(i + 1)
        // throw. Example: 'd','m' gives (3 << 4) + 12 = 60. 'p','p' gives (byte)240 + 15 = -1, so
        // negative bytes round-trip.
        byte bytes[] = new byte[s.length() / 2];
        int i = 0;
        do
        {
            if (i >= s.length())
                return bytes;
            char c = s.charAt(i);
            bytes[i / 2] = (byte)((c - 97) << 4);
            c = s.charAt(i + 1);
            bytes[i / 2] += c - 97;
            i += 2;
        } while (true);
    }
}
