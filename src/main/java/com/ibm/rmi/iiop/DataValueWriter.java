/*
 * Holds the per-stream state that a CORBA CDR output writer needs and leaves the actual byte
 * encoding to subclasses through abstract primitives. Negotiated values are resolved lazily from
 * the connection info or the ORB on first use and then cached in fields, using -1 or a checked
 * flag as "not yet known". These values are the partner ORB version, the code sets, the fragment
 * size, the interop level and several partner-dependent format choices. The GIOP version setters
 * derive the stream format and whether fragmentation is allowed. close() returns most fields to
 * their initial values so an instance can be reused. write_Object turns an object reference into
 * an IOR and writes it through the encoder stream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueOutputStream;

/**
 * Implementing PartnerVersion lets value-marshalling code ask this stream which partner ORB level
 * it is writing for.
 */
public abstract class DataValueWriter implements DataOutputStream,
                                                 ValueOutputStream,
                                                 PartnerVersion {

    /**
     * Passed as the class name on every trace and ffdc call made here.
     */
    private static final String CLASS = DataValueWriter.class.getName();

    // Boxed string value type code
    public static final TypeCodeImpl BOX_STRING_TC =
            new TypeCodeImpl( null,
                      TCKind._tk_value_box,
                      RepositoryId.createForJavaType(String.class),
                      "",
                      TypeCodeImpl.get_primitive_tc(TCKind._tk_wstring) );

    /**
     * Shared primitive TypeCode for abstract interfaces, built once per class load.
     */
    static final TypeCodeImpl ABSTRACT_INTERFACE_TC = TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface);


    //
    // Constants
    //
    static protected final byte PAD_BYTE = (byte) 0xBD;       // Marshalling pad byte

    /**
     * Example: with a fragment size of 1024 and the Channel Framework in use, bufferSize() returns
     * 1024 - 16 = 1008.
     */
    static final int CFW_FRAG_SIZE_OFFSET = 16;               // Amount to decrement output buffer size to leave room for IIOP header
    static final int DEFAULT_BUFFER_SIZE = 4096;


    // Buffer size used when not fragmenting and no size was requested
    private static final int NON_FRAGMENT_BUF_SIZE = 1024;

    static final String kWriteMethod = "write";

    /**
     * Cache for the codebases written to this stream.
     */
    Hashtable codebaseCache = null;

    /**
     * Additional information on serialized fields, keyed by the caller.
     */
    HashMap serializedFieldsInfo = null;

    /**
     * Specifies if the stream will be chunked or unchunked.
     */
    boolean mustChunk = false;

    /**
     * True while the stream is writing inside a block.
     */
    protected boolean inBlock = false;

    /**
     * Cleared by close(); it is not created in this class.
     */
    ValueHandlerImpl valueHandler = null;


     //
     // Offsets of the first null and string TypeCodes written to this stream.
     //
     int firstNullTc = -1;
     int firstStringTc = -1;


     /**
      * GIOP 1.2 is the default until setGIOPVersion changes it; close() restores it.
      */
     byte GIOPMajor = (byte)1;
     byte GIOPMinor = (byte)2;
    /**
     * True only for GIOP 1.0 and 1.1, which also turns fragmentation off.
     */
    boolean preGIOP12_CDR = false;
     boolean fragmentable = false;
     int addIndirectionBytes = 0;

    // -1 means the partner version has not yet been read from the connection
    short partnerMajor = -1;
    short partnerMinor = -1;
    short partnerExtended = -1;

    /**
     * Holds 1 or 2 when set through setGIOPVersion; setStreamFormatVersion itself stores any value
     * unchecked.
     */
    byte streamFormatVersion = (byte) 1;

    /**
     * The flags marked checked cache partner-dependent answers so the partner version is looked up
     * once per stream; close() clears them.
     */
    boolean checkedOptimisedTCVersion = false;
    boolean optimisedTCVersion;

    boolean checkedOldNullTC = false;
    boolean oldNullTC;

    /**
     * Tri-state cache for getOldSUID: -1 unknown, 0 false, 1 true.
     */
    int oldSUID = -1;

    /**
     * Mode values; getMode in this class always returns 1, which equals CDR.
     */
    public static final byte IDR=0;

    public static final byte CDR=1;

    boolean prevMustChunk = false;

    // The object currently being written on this stream
    Object currentObject = null;

    // Connection information, unconnected by default
    GIOPConnectionInfo connInfo = ConnectionInfoImpl.unconnected;

    // Strategy for write value transformations.  Determined at start based on the availability
    // of the sun.util.calendar.ZoneInfo class.
    static final WriteValueTransformerStrategy writeValueTransformer;

    /**
     * Stored by setCrossReferencePointer and reset to -1 by close(); it is not read in this class.
     */
    int crossReferencePointer = -1;
    boolean isCollocated;

    static {
          // Initialize the write value transformer based on the availability of sun.util.calendar.ZoneInfo.  If the class is
        // not available, use a no-op transformer.
        Class c = null;
        // The probe runs once per class load, so the transformer is fixed for the life of the JVM.
        try {
            c = Class.forName("sun.util.calendar.ZoneInfo");
        } catch(ClassNotFoundException e) {
              if (Trc.enabled()) Trc.warn("Could not load '", "sun.util.calendar.ZoneInfo", "'.", CLASS, "<clinit>:186");
             //ignore as this is expected on JDKs without this class.
          } finally {
            // The assignment sits in finally so the static final field is set on both the success
            // and the not-found path.
            writeValueTransformer =  null == c ? WriteNoopTransformer.INSTANCE : WriteZoneInfoTransformer.INSTANCE;
          }
    }

    /**
     * The write methods paired with a rewrite method return an Object handle, which the matching
     * rewrite method takes with a new value.
     */
    public abstract Object writePlaceHolderBoolean(boolean aBoolean);

    protected abstract void rewriteBoolean(boolean aBoolean, Object handle);

    protected abstract Object writePlaceHolderOctet(byte aByte);

    protected abstract void rewriteOctet(byte aByte, Object handle);

    protected abstract Object writePlaceHolderLong(int aLong);

    protected abstract void rewriteLong(int aLong, Object handle);

    protected abstract void write_long(                       // Writes the specified long
        int value,
        boolean swapBytes);

    /**
     * Every other constructor delegates here; useCFW is final and so is assigned in both branches.
     */
    public DataValueWriter(org.omg.CORBA.ORB orb,
                 boolean littleEndian,
                 int requestedBufLen,
                 EncoderOutputStream encoderStream) {
        this.orb = orb;
        this.littleEndian = littleEndian;
        this.requestedBufLen = requestedBufLen;
        this.initialOffset = 0;
        this.encoderStream = encoderStream ;

        // For an IBM ORB the stream is registered in ValueHandlerImpl's thread-local and the
        // Channel Framework setting is read. Otherwise interop is fixed now, so getInterop never
        // has to query the ORB.
        if (orb instanceof com.ibm.rmi.ORB) {
            ValueHandlerImpl.THREAD_LOCAL_PV.set(this);
            useCFW = ((com.ibm.rmi.ORB)orb).useChannelFramework();
        } else {
            interop = Interop.NO_IBM_ORB;
            useCFW = false;
        }
    }

    /**
     * Uses the default ORB from ORB.init(), big-endian order and no requested length, so
     * bufferSize() falls back to 1024 when not fragmenting.
     */
    public DataValueWriter(EncoderOutputStream os) {
        this(org.omg.CORBA.ORB.init(), false, 0, os);
    }

    /**
     * Fragmentation is disabled for streams built with an explicit GIOP version.
     */
    public DataValueWriter(org.omg.CORBA.ORB orb,
                          byte version_major,
                          byte version_minor,
                          EncoderOutputStream encoderStream) {
        this(orb, false, 0, encoderStream);
        setGIOPVersion(version_major, version_minor, false);
    }

    public DataValueWriter(org.omg.CORBA.ORB orb,
                          int cs,
                          int ws,
                          EncoderOutputStream encoderStream) {
        this(orb, false, 0, encoderStream);
        setCodeSets( cs, ws);
    }


    /**
     * Returns the shared static array holding the single DataOutputStream repository id.
     */
    public String[] _truncatable_ids() {
        return _ids;
    }

    private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0" ;
    private static String[] _ids = {_id};

    // Byte shift tables for swapped and unswapped byte order, indexed by size.
    private static final int[] SWAPBYTE_SHIFTS = { 0, 8, 16, 24, 32, 40, 48, 56 };
    /**
     * Indexed by numBytes / 4: a size of 2 selects {8, 0}, 4 selects {24, 16, 8, 0} and 8 selects
     * the eight-entry row. For swapped order, the one ascending table serves every size.
     */
    private static final int[][] NOSWAPBYTES_SHIFTS = { {8, 0},
                                             {24, 16, 8, 0},
                                             {56, 48, 40, 32, 24, 16, 8, 0} };

    protected static int[] getByteShifts(int numBytes, boolean swapBytes) {
        return swapBytes ? SWAPBYTE_SHIFTS : NOSWAPBYTES_SHIFTS[(numBytes / 4)];
    }

    /**
     * Until this is called, connInfo is the unconnected placeholder, and every lazy partner or
     * code set lookup goes to it.
     */
    void setConnectionInfo(GIOPConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    /**
     * The partner fields are set before setGIOPVersion because that method reads getPartnerMajor
     * and getPartnerMinor to choose the stream format. Setting them first also avoids a lookup
     * through connInfo.
     */
    public void setGIOPVersions(byte gv_major, byte gv_minor,
                   short pv_major, short pv_minor, short pv_extended,
                   byte streamFormat, boolean fragmentable) {
        partnerMajor = pv_major;
        partnerMinor = pv_minor;
        partnerExtended = pv_extended;
        setGIOPVersion(gv_major, gv_minor, fragmentable);

        // An explicit stream format of 1 or 2 overrides the one setGIOPVersion derived; 0 or any
        // other value keeps the derived one.
        if(streamFormat > 0 && streamFormat <= 2)
        {
            setStreamFormatVersion(streamFormat);

        }
    }

    public void setGIOPVersion(byte version_major, byte version_minor) {
        setGIOPVersion(version_major, version_minor, false);
    }

    /**
     * Accepts major version 1 with a minor version up to 2; for example, 1.3 or 2.0 is traced
     * through ffdc and rejected with BAD_PARAM.
     */
    public void setGIOPVersion(byte version_major, byte version_minor, boolean fragmentable) {

        if (version_major == (byte)1 && version_minor <= (byte)2) {
            GIOPMajor = version_major;
            GIOPMinor = version_minor;

            // For GIOP 1.0 and 1.1, fragSize is forced to 0 so fragmentSize() reports no
            // fragmenting without asking the ORB. For 1.2, fragSize is left as it was.
            if (version_major == (byte)1 && version_minor <= (byte)1) {
                preGIOP12_CDR = true;
                this.fragmentable = false;
                fragSize = 0;
            } else {
                preGIOP12_CDR = false;
                this.fragmentable = fragmentable;
            }

            if(version_major == (byte)1 && version_minor <= (byte)2) {
                // Stream format 2 is used only when the partner version allows it. This may
                // trigger the lazy partner lookup through connInfo.
                if(PartnerVersionUtil.useStreamFormat2(getPartnerMajor(), getPartnerMinor())) {
                    setStreamFormatVersion( (byte)2);
                } else {
                    setStreamFormatVersion( (byte)1);
                }
            } else {
                setStreamFormatVersion( (byte)2);
            }

        } else {
            BAD_PARAM bp = new BAD_PARAM("Invalid GIOP level: " + version_major + "." + version_minor);
            Trc.ffdc(bp, CLASS, "setGIOPVersion:292");

            throw bp;
        }
    }

    public byte getGIOPMajor() {

        return GIOPMajor;
    }

    public byte getGIOPMinor() {

        return GIOPMinor;
    }

    protected final boolean isPreGiop12() {

        return preGIOP12_CDR;
    }

    /**
     * Sets the stream format version.
     */
    public void setStreamFormatVersion(byte v) {
        // No range check is done here; the value is only traced at level 5.
        streamFormatVersion = v ;

        if (Trc.enabled(5)) {
            Trc.info(Trc.FINEST,"custom stream format=", Trc.str(streamFormatVersion), CLASS, "setStreamFormatVersion:347");

        }
    }

    /**
     * Lazy lookup with -1 as the unknown marker. If the connection also reports -1, the query is
     * repeated on the next call.
     */
    public short getPartnerMajor() {
        if (partnerMajor == -1) {
            partnerMajor = connInfo.getPartnerMajor();
        }
        return partnerMajor;
    }

    public short getPartnerMinor() {
        if (partnerMinor == -1) {
            partnerMinor = connInfo.getPartnerMinor();
        }
        return partnerMinor;
    }

    public short getPartnerExtended() {
        if (partnerExtended == -1) {
            partnerExtended = connInfo.getPartnerExtended();
        }
        return partnerExtended;
    }

    /**
     * The cached converters are dropped so that no converter built for the previous code sets
     * stays in use.
     */
    public void setCodeSets(int cs, int ws) {
        tcsChar = cs;
        tcsWChar = ws;
        tcsCConverter = null;
        tcsWConverter = null;
    }

    /**
     * Only the major and minor parts are unpacked; partnerExtended keeps its value.
     */
    public void setPartnerVersion(int pv) {
        partnerMajor = PartnerVersionUtil.unpackMajor(pv);
        partnerMinor = PartnerVersionUtil.unpackMinor(pv);
    }

    public final byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    public int getCharCodeSet() {
        return tcsChar;
    }

    public int getWCharCodeSet() {
        return tcsWChar;
    }

    /**
     * A flag only; what a pending pad means is decided by the subclasses through checkPadding.
     */
    void setPaddingPending() {
        paddingPending = true;
    }
    void clearPaddingPending() {
        paddingPending = false;
    }
    boolean isPaddingPending() {
        return paddingPending;
    }

    /**
     * Encodes a boolean as octet 1 or 0.
     */
    static protected byte booleanToByte(boolean aBoolean) {

        return aBoolean ? (byte)1 : (byte)0;
    }

    protected abstract void checkPadding();

    protected abstract void align(int v);              // Aligns on the specified byte boundary:
    protected abstract int alignAndReserve(int alignment, int v);   // Alligns and reserves the specified bytes

    protected abstract void pad(int nBytes);                          // Writes the specified padding

    protected abstract void completeFragment(int fragDataSize);

    protected abstract void rememberBlockSizePosition();

    protected abstract void forgetBlockSizePosition();

    /**
     * @param nb (number of bytes)
     */
    protected abstract void writeBlockSizeHere(int nb);

    protected abstract void clearEndFlagMarker();

    protected abstract void allocateBuffer();

    
    /**
     * Writes the byte order flag through the encoder stream: true for little-endian, false for
     * big-endian.
     */
    public final void putEndian()  throws SystemException {
        encoderStream.write_boolean(littleEndian);
    }

    public final boolean littleEndian() {
        return this.littleEndian;
    }

    protected abstract void checkChunkStart();
    
    protected abstract void writeBoolean(boolean aBoolean);                  // Writes the specified boolean
    
    protected abstract void writeShort(int aShort, boolean swapBytes);    // Writes the specified short
    
    protected abstract void writeLong(int aLong, boolean swapBytes);    // Writes the specified long
    
    protected abstract void writeLongLong(long aLong, boolean swapBytes);    // Writes the specified long long
    
    protected abstract void write_octet_array(byte aByteSeq[], int position, int length, boolean optimize); // Writes a sequence of bytes

    protected abstract void writeOctetArrayPiece(byte aByteSeq[], int position, int length, boolean optimize, int pieceLength);

    abstract void write_Principal( Principal p ) ;

    /**
     * This write any's out using optimized logic.
     * @param any the any to be written out
     */
    abstract void writeAnyOpt(Object any) ;

    /**
     * This method gives access to _write_Any without
     * any setup so that Anys can be written fast.
     * @param any the any to be written out
     */
    abstract Object fast_writeAnyOpt(Object any);

    abstract void writeIndirection( int posIndirectedTo );

    abstract void write_abstract_interface (Object obj);
    abstract Object fast_write_abstract_interface (Object obj);

    abstract void write_value(Serializable value, Class clz);
    abstract void write_value(Serializable value, String repository_id);
    abstract void write_value(Serializable value);

    abstract void postFastWriteVal(boolean callEnd);
    abstract Object fastWriteVal(Serializable value);
    abstract void write_value(Serializable value,
                              BoxedValueHelper factory);

    /**
     * The no-argument form always passes bytesWantedOnly as false.
     */
    public int get_offset() {
        return get_offset(false);
    }


    abstract void start_block();

    public final org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    /**
     * An ORB configured to always use OMG 4796 answers true without consulting the partner.
     * Otherwise the partner version decides. Either way the answer is cached until close().
     */
    public final boolean isOptimisedTCVersion() {
         if (!checkedOptimisedTCVersion) {
             //check to see if alwaysUseOMG4796 before looking at partner
             boolean check = false;
             if (orb instanceof ORB) {
                 check = ((ORB)orb).getAlwaysUseOMG4796();
             }
             if (check) {
                 optimisedTCVersion = true;
             } else {
                 optimisedTCVersion = PartnerVersionUtil.isOptimisedTCVersion(getPartnerMajor(),
                                          getPartnerMinor());
            }
            checkedOptimisedTCVersion = true;
        }
        return optimisedTCVersion;
    }


    /**
     * Returns whether the partner needs the old null TypeCode form,
     * checked once per stream.
     */
    protected final boolean useOldNullTC() {
        // Same cache pattern as isOptimisedTCVersion, without an ORB override.
        if (!checkedOldNullTC) {
            oldNullTC = PartnerVersionUtil.useOldNullTC(getPartnerMajor(),
                                                            getPartnerMinor());
            checkedOldNullTC = true;
        }
        return oldNullTC;
    }

    abstract void write_string_array(String[] value,
                             int offset,
                             int length);

    protected boolean fragmenting() {
        return fragmentSize() > 0;
    }

    /**
     * fragSize -1 means "not computed". The first call settles it to 0 unless the stream is
     * fragmentable and the ORB is the IIOP ORB, in which case the configured size is used.
     */
    protected int fragmentSize() {
        if (fragSize == -1) {
            fragSize = 0;
            if (isFragmentable() && orb instanceof ORB) {
                fragSize = ((ORB)orb).getFragmentSize();
                // A negative configured size is treated as no fragmenting.
                if (fragSize < 0)
                    fragSize = 0;
            }
        }
        return fragSize;
    }

    /**
     * Returns the buffer size.
     */
    public int bufferSize() {
        // Examples: fragmenting at 2048 gives 2048, or 2032 with the Channel Framework. Not
        // fragmenting with requestedBufLen 8192 gives 8192. Not fragmenting with requestedBufLen 0
        // gives 1024.
        if (fragmentSize() > 0)
            return useCFW ? fragSize - CFW_FRAG_SIZE_OFFSET : fragSize;
        else
            return requestedBufLen > 0 ? requestedBufLen
                                       : NON_FRAGMENT_BUF_SIZE;
    }

    /**
     * Returns the TCS-C to be used in this stream.
     */
    protected final int getTcsC() {
        // Reads the char code set from the connection on first use. Unlike getTcsW, it has no
        // fallback when the connection reports 0.
        if (tcsChar == -1) {
            tcsChar = connInfo.getCharCodeSet();
        }

        return tcsChar;
    }

    /**
     * Returns the TCS-W to be used in this stream.
     */
    protected final int getTcsW() {
        // A value of 0 from the connection counts as "not negotiated" and falls back first to the
        // ORB's default, then to the fixed UCS-2 value. The first non-zero result is cached.
        if (tcsWChar == -1) {
            tcsWChar = connInfo.getWCharCodeSet();
            if (tcsWChar == 0 && orb instanceof ORB) {
                tcsWChar = ((ORB)orb).getWCharDefault();
            }
            if (tcsWChar == 0) {
                tcsWChar = 65792;   // 0x00010100, UCS-2 level 1
            }
        }

        return tcsWChar;
    }

    abstract void reset();

    public final boolean getPrevMustChunk() {
        return prevMustChunk;
    }

    /**
     * The cast throws ClassCastException if the stored object is not Serializable; it returns null
     * when none is set.
     */
    public final Serializable getCurrentObject() {
        return (Serializable)currentObject;
    }

    /**
     * Resolved once from the partner version and stored as 0 or 1 in oldSUID.
     */
    public final boolean getOldSUID() {
        if (oldSUID == -1) {
            if (PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor())) {
                oldSUID = 1;
            } else {
                oldSUID = 0;
            }
        }
        return oldSUID == 1;
    }

    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }

    public void setCrossReferencePointer(int pointer) {
        this.crossReferencePointer = pointer;
    }

    protected abstract void printBuffer();

    protected boolean haveCheckedOldNestingDepths = false;
    protected boolean useOldNestingDepths = false;
    /**
     * Cached per stream from the partner version; close() clears both flags.
     */
    protected boolean useOldNestingDepths() {
        if (!haveCheckedOldNestingDepths) {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(), getPartnerMinor());
            haveCheckedOldNestingDepths = true;
        }

        return useOldNestingDepths;
    }

    public final boolean isFragmentable() {
        return fragmentable;
    }

    /**
     * Restores the field defaults so the instance can be reused. The ORB, encoder stream, byte
     * buffer and useCFW keep their values.
     */
    void close() {
        littleEndian = false;
        initialOffset = 0;
        tcsChar = -1;
        tcsWChar = -1;
        tcsCConverter = null;
        tcsWConverter = null;
        // A null interop makes getInterop recompute it on its next call, even for a non-IBM ORB.
        interop = null;
        end_flag = 0;
        requestedBufLen = 0;
        fragSize = -1;
        paddingPending = false;
        typeMap = null;
        codebaseCache = null;
        serializedFieldsInfo = null;
        mustChunk = false;
        inBlock = false;
        valueHandler = null;
        firstNullTc = -1;
        firstStringTc = -1;

        GIOPMajor = (byte)1;
        GIOPMinor = (byte)2;
        preGIOP12_CDR = false;

        fragmentable = false;
        addIndirectionBytes = 0;

        partnerMajor = -1;
        partnerMinor = -1;
        partnerExtended = -1;

        streamFormatVersion = (byte) 1;
        checkedOptimisedTCVersion = false;
        optimisedTCVersion = false;
        checkedOldNullTC = false;
        oldNullTC = false;
        haveCheckedOldNestingDepths = false;
        useOldNestingDepths = false;

        oldSUID = -1;

        prevMustChunk = false;
        currentObject = null;

        // Back to the unconnected placeholder, so later partner and code set lookups go to it
        // until setConnectionInfo is called again.
        connInfo = ConnectionInfoImpl.unconnected;

        crossReferencePointer = -1;

        isCollocated = false;
    }

    abstract void writeSpecialPadding(int aSize);

    /**
     * The map is created on first use, and a repeated key replaces the earlier value.
     */
    public void setSerializedFieldsInfo(Object key, Object value) {
        if (null == serializedFieldsInfo) {
            serializedFieldsInfo = new HashMap();
        }
        serializedFieldsInfo.put(key, value);
    }

    /**
     * Returns null if nothing was ever stored.
     */
    public HashMap getSerializedFieldsInfo() {
        return serializedFieldsInfo;
    }

    protected abstract int get_offset(boolean bytesWantedOnly);

    protected boolean littleEndian;                            // Indicates whether data is interpreted low-order-byte first
    /**
     * Set by setInitialOffset and reset to 0 by close().
     */
    protected int initialOffset;
    protected int tcsChar = -1;                                    // Contains the code set id for TCS-C as specified in CORBA V2.3;
                                                         // if it is -1, the connection information will be consulted
    protected int tcsWChar = -1;                                   // Contains the code set id for TCS-W as specified in CORBA V2.3
                                                         // if it is -1, the connection information will be consulted

    protected CharToTcsConverter tcsCConverter = null;       // code set converter, per stream
    /**
     * Both converters are cleared whenever the code sets change and on close().
     */
    protected CharToTcsConverter tcsWConverter = null;

    /**
     * Null until getInterop first determines it, except for a non-IBM ORB, where the constructor
     * sets it.
     */
    public Interop interop;

    protected int end_flag = 0;

    /**
     * Fixed at construction from the ORB's Channel Framework setting; it is false for a non-IBM
     * ORB and survives close().
     */
    protected final boolean useCFW;                          // True if the Channel Framework is being used
    /**
     * Stored through setByteBuffer; this class does not release it.
     */
    protected ByteBuffer byteBuf;                    // A byte buffer containing the marshalled data

    int requestedBufLen;                                     // Default buf size set at creation time
    int fragSize = -1;                                  // Fragment size, -1 until determined

    /**
     * Read and written only through the three padding accessors above.
     */
    boolean paddingPending = false;

    /**
     * Maps TypeCodes to the stream positions they were written at; it is created lazily and
     * dropped by close().
     */
    Hashtable typeMap = null;

    /**
     * The position is autoboxed into the Hashtable, and a second call for the same TypeCode
     * replaces the stored position. Hashtable throws NullPointerException for a null TypeCode.
     */
    public void addTypePosition(TypeCodeImpl tc, int position) {
        if (typeMap == null) {
            typeMap = new Hashtable(16);
        }
        typeMap.put(tc, position);
    }

    /**
     * Returns -1 both when no map exists yet and when the TypeCode was never recorded.
     */
    public int getTypePosition(TypeCodeImpl tc) {
        if (typeMap == null) {
            return -1;
        }
        Object position = typeMap.get(tc);
        if (position != null) {
            return (Integer) position;
        }
        return -1;
    }

    protected abstract void releaseBuffer();

    /**
     * Unlike the typeMap field, this never returns null, because it creates the map on first use.
     */
    Hashtable getTypeMap(){
        if (typeMap == null)
        {
            typeMap = new Hashtable(16);
        }

        return typeMap;
    }


    /**
     * The base version always throws RuntimeException.
     */
    protected ByteBuffer getByteBuffer() {
    // No implementation here, subclasses provide it.
    throw new RuntimeException("Method must be implemented");
    }

    abstract boolean getStartNewChunk();

    abstract void setStartNewChunk(boolean v);

    protected void setByteBuffer(ByteBuffer bb) {
        byteBuf=bb;
    }


    void setInitialOffset(int v) {
        initialOffset=v;
    }

    int getInitialOffset() {
        return initialOffset;
    }

    protected abstract void writeOctetSequenceTo(OutputStream s);

    protected abstract void writeTo(java.io.OutputStream s) throws IOException;

    boolean isUseCFW() {
        return useCFW;
    }

    /**
     * The answer is cached, so setIsCollocated must be called before the first call to take
     * effect. The collocated check comes first, so a collocated stream gets SPECIAL_IBM_ORB even
     * with an IBM ORB.
     */
    Interop getInterop() {
        // interop = null means it has not been determined yet.
        if(null == interop) {
            if (isCollocated) {
                interop = Interop.SPECIAL_IBM_ORB;
            } else if (orb instanceof com.ibm.rmi.ORB) {
                interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
            } else {
                interop = Interop.NO_IBM_ORB;
            }
        }

        return interop;
    }

    /**
     * ObjectOutputStream calls this private hook when serializing this class, and it always
     * throws, so serializing any instance fails.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException {
            NotSerializableException notser = new NotSerializableException(this.getClass().getName());
            Trc.ffdc(notser, CLASS, "writeObject:894");
            throw notser;
    }

    /**
     * The base versions of these three methods throw NO_IMPLEMENT naming the runtime class.
     */
    void end_block(int context) {
        throw new NO_IMPLEMENT("Not implemented for " +this.getClass().getName());
    }

    public BufferHandler getBufferHandler() {
           throw new NO_IMPLEMENT("Not implemented for " +this.getClass().getName());
    }

    boolean writeValueTagAndUpdateIndirectionForSchema (Object obj, byte mode) {
        throw new NO_IMPLEMENT("Not implemented for " +this.getClass().getName());
    }

    protected abstract InputStream create_input_stream();
    protected abstract int getSize();
    protected abstract WsByteBuffer[] toByteBuffer();
    protected abstract byte[] getBuffer();
    /**
     * Returns the marshalled data as a byte array.
     */
    protected abstract byte[] toByteArray();
    com.ibm.rmi.io.IIOPOutputStream getIOOutputStream() {
        throw new NO_IMPLEMENT("Not implemented for " +this.getClass().getName());
    }

    /**
     * The base version writes the plain fixed-width value; no variable-length encoding happens
     * here.
     */
    void write_longInVarint(int value){
        write_long(value);
    }
    void write_longlongInVarint(long value){
        write_longlong(value);
    }

    /**
     * A no-op here, so getMode keeps returning 1 (CDR).
     */
    public void setMode(byte mode) {
    }
    protected byte getMode() {
        return (byte)1;
    }

    /**
     * A no-op; getPreviousOSC always returns null in this class.
     */
    void setOSC(ObjectStreamClass value) {
    }
    ObjectStreamClass getPreviousOSC() {
        return null;
    }
    /**
     * Traced flow: null is written as the null IOR. A LocalObject is refused with MARSHAL. A
     * DynamicStub is unwrapped to its stub. Otherwise the IOR comes from the delegate's
     * ClientSubcontract, connecting the object first when it has none.
     */
    public void write_Object(org.omg.CORBA.Object value) {
        // write the special null IOR and return if null
        if (value == null) {
                IOR.NULL.write(encoderStream) ;
                return;
        }

        if (value instanceof LocalObject) {
            throw new MARSHAL(value.getClass() +
                " is a LocalObject and " +
                "cannot be marshalled",
                1330446340,
                CompletionStatus.COMPLETED_MAYBE);
        }
        org.omg.CORBA.Object theObject = value;

        // Only the unwrapped stub is used from here on, including the cast to ObjectImpl, which
        // throws ClassCastException for non-ObjectImpl references.
        if (value instanceof DynamicStub) {
                theObject = ((DynamicStub)value).getStub();
        }
        ObjectImpl target =
                (ObjectImpl)theObject;

        ClientSubcontract subcontract = null;
        com.ibm.CORBA.iiop.IOR IIOPIor = null;

        // Exceptions other than BAD_OPERATION are logged through ffdc and do not stop marshalling.
        // If marshal() fails here, the IOR is built again further down.
        try {
            Delegate d = target._get_delegate();
            if( d instanceof ClientSubcontract ) {
                    subcontract = (ClientSubcontract)d;
                    IIOPIor = subcontract.marshal();
            }
            else {
                if (Trc.enabled(1))
                    if (!(d instanceof DisconnectedDelegate) )
                        Trc.info(Trc.FINEST, "received non-IBM delegate of type", Trc.clz(d), CLASS, "write_Object:978");
            }
        } catch (BAD_OPERATION bo) {
            // The target has no delegate yet; it is connected below.
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "write_Object:984");
        }

        // When there is no ClientSubcontract, an RMI-IIOP Stub is connected through its own
        // connect method. Any other object is connected through the ORB, which must then be a
        // com.ibm.rmi.corba.ORB.
        if(subcontract == null) {
            if( target instanceof Stub ) {
                Stub stub = (Stub)target;
                try {
                    // A stub must be connected to an ORB before it can be marshalled
                    stub.connect(this.orb);
                }
                catch(RemoteException r) {
                                Trc.ffdc(r, CLASS, "write_Object:995");
                    MARSHAL marshal = new MARSHAL( (theObject.getClass() +
                        " is a CORBA Stub, no IOR: servant was not connected to ORB"),
                        1229125797,
                        CompletionStatus.COMPLETED_MAYBE);
                    marshal.initCause(r);
                    throw marshal;
                }
            }
            else
            {
                com.ibm.rmi.corba.ORB theORB = (com.ibm.rmi.corba.ORB)orb;
                theORB.internalConnect(theObject);
            }

            // After connecting, the delegate is expected to be a ClientSubcontract; any other
            // delegate throws ClassCastException here.
            subcontract = (ClientSubcontract) target._get_delegate();
        }

        // Reached when the first marshal() was skipped or failed. Only on this path is a client
        // callback asked for an IOR built from the connection's local host and port.
        if (IIOPIor == null)
        {
            if (subcontract.isClientCallback()) {
                // Client callback: build the IOR from the local endpoint.
                IIOPIor = subcontract.getCallbackIOR(connInfo.getLocalHost(),
                                                     connInfo.getLocalPort());
            } else {
                IIOPIor = subcontract.marshal();
            }
        }
        // The IOR is written through the encoder stream, not directly into this writer's buffer.
        IIOPIor.write(encoderStream);
    }

    /**
     * Replaces the ORB only. Cached values such as useCFW and interop are not recomputed.
     */
    public void setOrb(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    // Fields which are common between the two ValueWriter implementations

    protected org.omg.CORBA.ORB orb;
    /**
     * All higher-level writes in this class, such as putEndian and write_Object, go through this
     * stream.
     */
    protected EncoderOutputStream encoderStream;

    private static final long serialVersionUID = 0;

}
