import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.TokenHeader;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.Oid;

/**
 * Frames a text's bytes under a mechanism OID as a GSS token, prints the
 * token's hex dump, then parses it back and prints the mechanism and text.
 */
public class FrameToken
{
    public static void main(String[] args) throws Exception {
        byte[] token = new TokenHeader(new Oid(args[0]), args[1].getBytes(StandardCharsets.UTF_8)).asn1Encode();
        System.out.println(new HexDumpEncoder().encodeBuffer(token));
        TokenHeader parsed = new TokenHeader(token, true);
        System.out.println("mechanism: " + parsed.getMechanism());
        System.out.println("mech token: " + new String(parsed.getMechToken(), StandardCharsets.UTF_8));
    }
}
