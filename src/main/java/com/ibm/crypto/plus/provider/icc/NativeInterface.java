package com.ibm.crypto.plus.provider.icc;

import com.ibm.misc.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProviderException;

final class NativeInterface {

    private static final String decodedName = decode("");
    private static final String[] strings = new String[] {
            decode(""),                                //   0
            decode(""),                                //   1
            decode(""),                                //   2
            decode(""),                                //   3
            decode(""),                                //   4
            decode(""),                                //   5
            decode(""),                                //   6
            decode(""),                                //   7
            decode(""),                                //   8
            decode(""),                                //   9
            decode(""),                                //  10
            decode(""),                                //  11
            decode(""),                                //  12
            decode(""),                                //  13
            decode(""),                                //  14
            decode(""),                                //  15
            decode(""),                                //  16
            decode(""),                                //  17
            decode(""),                                //  18
            decode(""),                                //  19
            decode(""),                                //  20
            decode(""),                                //  21
            decode(""),                                //  22
            decode(""),                                //  23
            decode(""),                                //  24
            decode(""),                                //  25
            decode(""),                                //  26
            decode(""),                                //  27
            decode(""),                                //  28
            decode(""),                                //  29
            decode(""),                                //  30
            decode(""),                                //  31
            decode(""),                                //  32
            decode(""),                                //  33
            decode(""),                                //  34
            decode(""),                                //  35
            decode(""),                                //  36
            decode(""),                                //  37
            decode(""),                                //  38
            decode(""),                                //  39
            decode(""),                                //  40
            decode(""),                                //  41
            decode(""),                                //  42
            decode(""),                                //  43
            decode(""),                                //  44
            decode(""),                                //  45
            decode(""),                                //  46
            decode(""),                                //  47
            decode(""),                                //  48
            decode(""),                                //  49
            decode("")                                 //  50
    };
    private static final boolean TRACE = false;
    private static final boolean VERBOSE = true;
    private static Debug debug;
    private static boolean requireLibrary;

    static {
        debug = Debug.getInstance(decode(""));
        requireLibrary = true;
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                loadLibrary();
                return null;
            }
        });
    }

    // Reverses the XOR masking applied to the embedded string literals.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static String getInstallPath() {
        return System.getProperty(strings[0]) + File.separator +
                strings[1] + File.separator + strings[2];
    }

    static void loadLibrary() {
        String os = System.getProperty(strings[24]);
        String arch = System.getProperty(strings[42]);
        String libHome = getInstallPath();
        File file = null;
        if (os.startsWith(strings[27])) {
            if (arch.equals(strings[26])) {
                file = new File(libHome, strings[37]);
            } else {                file = new File(libHome, strings[36]);            }
        }
        else if (os.equals(strings[10])) {
            if (arch.equals(strings[23])) {
                file = new File(libHome, strings[17]);
            }
            else if (arch.equals(strings[39]) ||
                     arch.equals(strings[40])) {
                file = new File(libHome, strings[11]);
            }
            else if (arch.equals(strings[28])) {
                file = new File(libHome, strings[20]);
            }
            else if (arch.equals(strings[16])) {
                file = new File(libHome, strings[29]);
            }
            else if (arch.equals(strings[41])) {
                file = new File(libHome, strings[43]);
            }
            else if (arch.equals(strings[15])) {
                file = new File(libHome, strings[14]);
            }
            else if (arch.equals(strings[32])) {
                file = new File(libHome, strings[25]);
            }
        }
        else if (os.equals(strings[21])) {
            if (arch.equals(strings[18])) {
                file = new File(libHome, strings[33]);
            }
            else if (arch.equals(strings[13])) {
                file = new File(libHome, strings[44]);
            }
        }
        else if (os.equals(strings[12])) {
            requireLibrary = false;
            if (arch.equals(strings[31])) {
                file = new File(libHome, strings[30]);
            }
        }

        if (file != null) {
            if (!tryLoad(file)) {
                String msg = strings[35];
                if (debug != null)
                    msg = strings[22] + os + strings[19] + arch;
                if (requireLibrary)
                    throw new ProviderException(msg);
            }
        } else { // Unknown platform.
            if (requireLibrary)
                throw new ProviderException(strings[34] + os + strings[38] + arch);
        }
    }

    private static boolean tryLoad(File file) {
        String path = file.getAbsolutePath();
        if (file.exists()) {
            try {
                System.load(path);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    static void checkInstallPath(ICCContext context)
        throws ProviderException, ICCException {
        if (!requireLibrary) {
            return;
        }

        try {
            String libInstallPath = new File(getInstallPath()).getCanonicalPath();
            String iccInstallPath = new File(context.getICCInstallPath()).getCanonicalPath();
            if (!iccInstallPath.startsWith(libInstallPath)) {
                String errorMsg = strings[47];
                if (debug != null) {
                    errorMsg = strings[46] + iccInstallPath;
                }
                throw new ProviderException(errorMsg);
            }
        } catch (IOException e) {
            throw new ProviderException(strings[45], e);
        }
    }

    static void checkVersion(ICCContext context)
            throws ProviderException, ICCException {
        if (!requireLibrary)
            return;
        String expectedVersion = readVersion(context);
        String actualVersion = context.getICCVersion();
        if (expectedVersion == null)
            throw new ProviderException(strings[50]);
        if (!expectedVersion.equals(actualVersion)) {
            throw new ProviderException(strings[48] + expectedVersion + strings[49] + actualVersion);
        }
    }

    private static String readVersion(ICCContext context) {
        String libHome = getInstallPath();
        String osObjectPath = "";
        String strFile = null;
        if (context.isFIPS()) {
            strFile = libHome + File.separator + osObjectPath + File.separator + strings[9] + File.separator + strings[3] + File.separator + strings[6];
        } else {
            strFile = libHome + File.separator + osObjectPath + File.separator + strings[8] + File.separator + strings[5] + File.separator + strings[7];
        }
        BufferedReader reader = null;
        String line;
        try {
            String key = strings[4];
            reader = new BufferedReader(new FileReader(strFile));
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key)) {
                    return line.substring(key.length()).trim();
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        }
        return null;
    }

    public static native String getLibraryBuildDate();

    public static native long initializeICC(boolean fips)
        throws ICCException;

    public static native String CTX_getValue(long ctx, int type)
        throws ICCException;

    static native long getByteBufferPointer(ByteBuffer buf);

    public static native void RAND_nextBytes(long ctx, byte[] bytes)
        throws ICCException;

    public static native void RAND_setSeed(long ctx, byte[] seed)
        throws ICCException;

    public static native void RAND_generateSeed(long ctx, byte[] seed)
        throws ICCException;

    public static native long EXTRAND_create(long ctx, String algo)
        throws ICCException;

    public static native void EXTRAND_nextBytes(long ctx, long extrand, byte[] bytes)
        throws ICCException;

    public static native void EXTRAND_setSeed(long ctx, long extrand, byte[] seed)
        throws ICCException;

    public static native void EXTRAND_delete(long ctx, long extrand)
        throws ICCException;

    public static native long CIPHER_create(long ctx, String algo)
        throws ICCException;

    public static native void CIPHER_init(long ctx, long cipher, int mode, byte[] key, byte[] iv)
        throws ICCException;

    public static native void CIPHER_clean(long ctx, long cipher)
        throws ICCException;

    public static native void CIPHER_setPadding(long ctx, long cipher, int paddingType)
        throws ICCException;

    public static native int CIPHER_getBlockSize(long ctx, long cipher)
        ;

    public static native int CIPHER_getKeyLength(long ctx, long cipher)
        ;

    public static native int CIPHER_getIVLength(long ctx, long cipher)
        ;

    public static native int CIPHER_getOID(long ctx, long cipher)
        ;

    public static native int CIPHER_encryptUpdate(long ctx, long cipher,
                                                 byte[] in, int inOffset, int inLength,
                                                 byte[] out, int outOffset)
        throws ICCException;

    public static native int CIPHER_decryptUpdate(long ctx, long cipher,
                                                 byte[] in, int inOffset, int inLength,
                                                 byte[] out, int outOffset)
        throws ICCException;

    public static native int CIPHER_encryptFinal(long ctx, long cipher,
                                                byte[] in, int inOffset, int inLength,
                                                byte[] out, int outOffset)
        throws ICCException;

    public static native int CIPHER_decryptFinal(long ctx, long cipher,
                                                byte[] in, int inOffset, int inLength,
                                                byte[] out, int outOffset)
        throws ICCException;

    public static native void CIPHER_delete(long ctx, long cipher)
        throws ICCException;

    public static native int do_GCM_encryptFastJNI(long ctx, int keySize, int ivLength,
                                              int inLength, int aadLength, int tagBits,
                                              int encrypt,
                                              long keyAddr, long ivAddr, long dest)
        throws ICCException;

    public static native int do_GCM_decryptFastJNI(long ctx, int keySize, int ivLength,
                                              int inLength, int aadLength, int tagBits,
                                              int encrypt,
                                              long keyAddr, long ivAddr, long dest)
        throws ICCException;

    public static native int do_GCM_encrypt(long ctx, byte[] key, int keyOffset,
                                           byte[] iv, int ivOffset,
                                           byte[] aad, int aadOffset, int aadLength,
                                           byte[] in, int inOffset,
                                           byte[] out, int outOffset,
                                           byte[] tag, int tagOffset)
        throws ICCException;

    public static native int do_GCM_decrypt(long ctx, byte[] key, int keyOffset,
                                           byte[] iv, int ivOffset,
                                           byte[] aad, int aadOffset, int aadLength,
                                           byte[] cipherAndTag, int inOffset,
                                           byte[] out, int outOffset, int inLength)
        throws ICCException;

    public static native int RSACIPHER_public_encrypt(long ctx, long rsa,
                                                     int flen, byte[] from, int fromOffset,
                                                     int padding,
                                                     byte[] to, int toOffset)
        throws ICCException;

    public static native int RSACIPHER_private_encrypt(long ctx, long rsa,
                                                      int flen, byte[] from, int fromOffset,
                                                      int padding,
                                                      byte[] to, int toOffset)
        throws ICCException;

    public static native int RSACIPHER_public_decrypt(long ctx, long rsa,
                                                     int flen, byte[] from, int fromOffset,
                                                     int padding,
                                                     byte[] to, int toOffset)
        throws ICCException;

    public static native int RSACIPHER_private_decrypt(long ctx, long rsa,
                                                      int flen, byte[] from, int fromOffset,
                                                      int padding,
                                                      byte[] to, int toOffset)
        throws ICCException;

    public static native long DHKEY_generate(long ctx, int bits)
        throws ICCException;

    public static native byte[] DHKEY_generateParameters(long ctx, int primeLen)
        ;

    public static native long DHKEY_generate(long ctx, byte[] params)
        throws ICCException;

    public static native long DHKEY_createPrivateKey(long ctx, byte[] encoding)
        throws ICCException;

    public static native long DHKEY_createPublicKey(long ctx, byte[] encoding)
        throws ICCException;

    public static native byte[] DHKEY_getParameters(long ctx, long dh)
        ;

    public static native byte[] DHKEY_getPrivateKeyBytes(long ctx, long dh)
        throws ICCException;

    public static native byte[] DHKEY_getPublicKeyBytes(long ctx, long dh)
        throws ICCException;

    public static native long DHKEY_createPKey(long ctx, long dh)
        throws ICCException;

    public static native byte[] DHKEY_computeDHSecret(long ctx, long dh,
                                                     long pdh)
        throws ICCException;

    public static native void DHKEY_delete(long ctx, long dh)
        throws ICCException;

    public static native long RSAKEY_generate(long ctx, int modulusBits, long pubExponentAsLong)
        throws ICCException;

    public static native long RSAKEY_createPrivateKey(long ctx, byte[] encoding)
        throws ICCException;

    public static native long RSAKEY_createPublicKey(long ctx, byte[] encoding)
        throws ICCException;

    public static native byte[] RSAKEY_getPrivateKeyBytes(long ctx, long rsa)
        throws ICCException;

    public static native byte[] RSAKEY_getPublicKeyBytes(long ctx, long rsa)
        throws ICCException;

    public static native long RSAKEY_createPKey(long ctx, long rsa)
        throws ICCException;

    public static native int RSAKEY_size(long ctx, long rsa)
        ;

    public static native void RSAKEY_delete(long ctx, long rsa)
        ;

    public static native long DSAKEY_generate(long ctx, int bits)
        throws ICCException;

    public static native byte[] DSAKEY_generateParameters(long ctx, int primeLen)
        ;

    public static native long DSAKEY_generate(long ctx, byte[] params)
        throws ICCException;

    public static native long DSAKEY_createPrivateKey(long ctx, byte[] encoding)
        throws ICCException;

    public static native long DSAKEY_createPublicKey(long ctx, byte[] encoding)
        throws ICCException;

    public static native byte[] DSAKEY_getParameters(long ctx, long dsa)
        ;

    public static native byte[] DSAKEY_getPrivateKeyBytes(long ctx, long dsa)
        throws ICCException;

    public static native byte[] DSAKEY_getPublicKeyBytes(long ctx, long dsa)
        throws ICCException;

    public static native long DSAKEY_createPKey(long ctx, long dsa)
        throws ICCException;

    public static native void DSAKEY_delete(long ctx, long dsa)
        throws ICCException;

    public static native void PKEY_delete(long ctx, long pkey)
        throws ICCException;

    public static native long DIGEST_create(long ctx, String algo)
        throws ICCException;

    public static native void DIGEST_update(long ctx, long digest, byte[] bytes,
                                           int offset, int length)
        throws ICCException;

    public static native void DIGEST_updateFastJNI(long ctx, long digest,
                                                  long address, int length)
        throws ICCException;

    public static native byte[] DIGEST_digest(long ctx, long digest)
        throws ICCException;

    public static native void DIGEST_digest_and_reset(long ctx, long digest,
                                                     long out, int length)
        throws ICCException;

    public static native void DIGEST_digest_and_reset(long ctx, long digest,
                                                     byte[] out)
        throws ICCException;

    public static native int DIGEST_size(long ctx, long digest)
        throws ICCException;

    public static native void DIGEST_reset(long ctx, long digest)
        throws ICCException;

    public static native void DIGEST_delete(long ctx, long digest)
        throws ICCException;

    public static native byte[] SIGNATURE_sign(long ctx, long digest, long pkey)
        throws ICCException;

    public static native boolean SIGNATURE_verify(long ctx, long digest, long pkey, byte[] signature)
        throws ICCException;

    public static native byte[] DSANONE_SIGNATURE_sign(long ctx, byte[] data, long pkey)
        throws ICCException;

    public static native boolean DSANONE_SIGNATURE_verify(long ctx, byte[] data, long pkey,
                                                 byte[] signature)
        throws ICCException;

    public static native byte[] RSASSL_SIGNATURE_sign(long ctx, byte[] data, long pkey)
        throws ICCException;

    public static native boolean RSASSL_SIGNATURE_verify(long ctx, byte[] data, long pkey,
                                                byte[] signature)
        throws ICCException;

    public static native long HMAC_create(long ctx, String algo)
        throws ICCException;

    public static native void HMAC_init(long ctx, long hMac, byte[] key)
        throws ICCException;

    public static native void HMAC_update(long ctx, long hMac, byte[] bytes, int offset, int length)
        throws ICCException;

    public static native byte[] HMAC_doFinal(long ctx, long hMac)
        throws ICCException;

    public static native int HMAC_size(long ctx, long hMac)
        throws ICCException;

    public static native void HMAC_delete(long ctx, long hMac)
        throws ICCException;

    public static native long ECKEY_generate(long ctx, int bits)
        throws ICCException;

    public static native long ECKEY_generate(long ctx, String ecparm)
        throws ICCException;

    public static native byte[] ECKEY_generateParameters(long ctx, int bits)
        throws ICCException;

    public static native byte[] ECKEY_generateParameters(long ctx, String ecparm)
        throws ICCException;

    public static native long ECKEY_generate(long ctx, byte[] enc)
        throws ICCException;

    public static native long ECKEY_createPrivateKey(long ctx, byte[] data)
        throws ICCException;

    public static native long ECKEY_createPublicKey(long ctx, byte[] encPoint, byte[] encParams)
        throws ICCException;

    public static native byte[] ECKEY_getParameters(long ctx, long ecKeyPtr)
        ;

    public static native byte[] ECKEY_getPrivateKeyBytes(long ctx, long ecKeyPtr)
        throws ICCException;

    public static native byte[] ECKEY_getPublicKeyBytes(long ctx, long ecKeyPtr)
        throws ICCException;

    public static native long ECKEY_createPKey(long ctx, long ecKeyPtr)
        throws ICCException;

    public static native void ECKEY_delete(long ctx, long ecKeyPtr)
        throws ICCException;

    public static native byte[] ECKEY_computeECDHSecret(long ctx, long pecKey, long ecKey)
        throws ICCException;

    public static native byte[] ECKEY_signDatawithECDSA(long ctx, byte[] dgst, int bitLength, long pEC)
        throws ICCException;

    public static native boolean ECKEY_verifyDatawithECDSA(long ctx, byte[] dgst, int dgst_len, byte[] sigbuf, int siglen, long pEC)
        throws ICCException;

}
