package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {
  // Negresult values
  public static final int ACCEPT_COMPLETED = 0;

  public static final int ACCEPT_INCOMPLETE = 1;
  public static final int REJECT = 2;
  private boolean debugEnabled = TargNegToken.debug.on(Debug.OPTS_CAT_CONTEXT);
  private Integer negResult;
  private Oid supportedMech;
  private byte[] responseToken;
  private byte[] mechListMIC;
  private static Debug debug;
  private static HexDumpEncoder hexEncoder;
  private static final String[] strings;

  static {
    final String[] strs = new String[9];
    // Encoded literals, decoded by XOR with a repeating five-character key
    final String[] encoded = { "", "", "", "", "", "", "", "", "" };
    for (int n = 0; n < encoded.length; ++n) {
      final char[] charArray = encoded[n].toCharArray();
      for (int j = 0; j < charArray.length; ++j) {
        charArray[j] = (char)(charArray[j] ^ "|;\u0004\r\u0006".charAt(j % 5));
      }
      strs[n] = new String(charArray).intern();
    }
    strings = strs;
    TargNegToken.debug = new Debug();
    TargNegToken.hexEncoder = new HexDumpEncoder();
  }

  public TargNegToken(final Integer negResult, final Oid supportedMech, final byte[] responseToken, final byte[] mechListMIC) {
    this.negResult = negResult;
    this.supportedMech = supportedMech;
    if (responseToken != null) {
      this.responseToken = responseToken.clone();
    }
    if (mechListMIC != null) {
      this.mechListMIC = mechListMIC.clone();
    }
  }

  public TargNegToken(final DerInputStream derInputStream) throws IOException, GSSException {
    this.parse(derInputStream);
  }

  private void parse(final DerInputStream derInputStream) throws IOException, GSSException {
    final DerValue[] sequence = derInputStream.getSequence(3);
    if (sequence.length > 0) {
      for (int i = 0; i < sequence.length; ++i) {
        switch (sequence[i].getTag() & 0x1F) {
          case 0: {
            this.negResult = sequence[i].getData().getEnumerated().intValue();
            break;
          }
          case 1: {
            this.supportedMech = new Oid(sequence[i].getData().getOID().toString());
            break;
          }
          case 2: {
            this.responseToken = sequence[i].getData().getOctetString();
            break;
          }
          case 3: {
            if (GSSUtil.useMSInterop()) {
              break;
            }
            this.mechListMIC = sequence[i].getData().getOctetString();
            if (this.debugEnabled) {
              TargNegToken.debug.out(Debug.OPTS_CAT_CONTEXT, TargNegToken.strings[2] + this.toHexString(this.mechListMIC));
              break;
            }
            break;
          }
          default: {
            throw new IOException(TargNegToken.strings[1]);
          }
        }
      }
    }
  }

  public byte[] encode() throws IOException {
    final ArrayList<DerValue> list = new ArrayList<DerValue>();
    if (this.negResult != null) {
      final DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.putEnumerated(new BigInteger(this.negResult.toString()));
      list.add(new DerValue(DerValue.createTag((byte)(-128), true, (byte)0), derOutputStream.toByteArray()));
    }
    if (this.supportedMech != null) {
      final DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.putOID(new ObjectIdentifier(this.supportedMech.toString()));
      list.add(new DerValue(DerValue.createTag((byte)(-128), true, (byte)1), derOutputStream.toByteArray()));
    }
    if (this.responseToken != null) {
      final DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.putOctetString(this.responseToken);
      list.add(new DerValue(DerValue.createTag((byte)(-128), true, (byte)2), derOutputStream.toByteArray()));
    }
    if (this.mechListMIC != null) {
      final DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.putOctetString(this.mechListMIC);
      list.add(new DerValue(DerValue.createTag((byte)(-128), true, (byte)3), derOutputStream.toByteArray()));
    }
    else if (GSSUtil.useMSInterop() && this.responseToken != null) {
      if (this.debugEnabled) {
        TargNegToken.debug.out(Debug.OPTS_CAT_CONTEXT, TargNegToken.strings[0]);
      }
      final DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.putOctetString(this.responseToken);
      list.add(new DerValue(DerValue.createTag((byte)(-128), true, (byte)3), derOutputStream.toByteArray()));
    }
    final DerValue[] array = new DerValue[list.size()];
    list.toArray(array);
    final DerOutputStream derOutputStream = new DerOutputStream();
    derOutputStream.putSequence(array);
    return derOutputStream.toByteArray();
  }

  public Integer getNegResult() {
    return this.negResult;
  }

  public Oid getSupportedMech() {
    return this.supportedMech;
  }

  public byte[] getResponseToken() {
    return this.responseToken;
  }

  public byte[] getMechListMIC() {
    return this.mechListMIC;
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append(TargNegToken.strings[3]);
    if (this.negResult != null) {
      sb.append(TargNegToken.strings[4] + this.negResult.toString());
    }
    if (this.supportedMech != null) {
      sb.append(TargNegToken.strings[8] + this.supportedMech.toString());
    }
    if (this.responseToken != null) {
      sb.append(TargNegToken.strings[5] + this.toHexString(this.responseToken));
    }
    if (this.mechListMIC != null) {
      sb.append(TargNegToken.strings[7] + this.toHexString(this.mechListMIC));
    }
    sb.append(TargNegToken.strings[6]);
    return sb.toString();
  }

  private String toHexString(final byte[] array) {
    return TargNegToken.hexEncoder.encode(array);
  }
}
