/*
 * Decides whether a fetched pack list may be used. With no key configured, every list passes,
 * signed or not. With a key, the signature text must be base64 of an Ed25519 signature over the
 * exact bytes, and any failure surfaces as a SignatureException with a readable message.
 */
package lorbefen;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Whether a pack list really comes from the realm: an Ed25519 signature over its exact bytes,
 * checked against the realm's public key when this copy of Lorbefen was given one.
 */
public final class PackTrust {

    private PackTrust() {}

    // Base64 of the key's X.509 DER form, as openssl prints it with -pubout -outform DER.
    private static String key() {
        // The property is read on every call, so setting or clearing it at run time takes effect
        // at once.
        return System.getProperty("lorbefen.packKey", "").trim();
    }

    /** True when a key is set, so every pack list must carry a signature. */
    public static boolean required() {
        return !key().isEmpty();
    }

    /** Accepts, or throws with a message a player can read. */
    public static void verify(byte[] body, String sig) throws GeneralSecurityException {
        if (!required()) return;
        if (sig.isBlank()) {
            throw new SignatureException("the pack list is not signed");
        }
        // A configured key that is not valid base64, or not an Ed25519 key, throws from here,
        // outside the catch below.
        PublicKey key = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key())));
        boolean ok;
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(body);
            ok = s.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (IllegalArgumentException | SignatureException e) {
            ok = false; // not base64, or not the length of a signature
        }
        if (!ok) throw new SignatureException("the pack list's signature does not match the realm's key");
    }
}
