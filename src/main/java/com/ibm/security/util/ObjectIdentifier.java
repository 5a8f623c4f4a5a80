/*
 * Wraps an Oid and turns its GSSException into an IOException, so DER readers and writers deal
 * with one exception type. The byte form is the full DER encoding, tag and length included, both
 * on input and from getDER.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * An ASN.1 object identifier; its DER encoding comes from {@link Oid}.
 */
public class ObjectIdentifier
{
    private final Oid oid;

    public ObjectIdentifier(String dotted) throws IOException {
        try {
            oid = new Oid(dotted);
        } catch (GSSException e) {
            throw new IOException(e);
        }
    }

    ObjectIdentifier(byte[] der) throws IOException {
        try {
            oid = new Oid(der);
        } catch (GSSException e) {
            throw new IOException(e);
        }
    }

    byte[] getDER() throws IOException {
        try {
            return oid.getDER();
        } catch (GSSException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        // Gives the Oid's own dotted text form.
        return oid.toString();
    }
}
