/*
 * Checks how Installer.loadManifest picks a pack list. It takes a fresh one from the host when
 * that can be fetched and passes PackTrust; otherwise it falls back to the last accepted copy from
 * the cache and keeps the reason in problem. Signatures are made with a freshly generated Ed25519
 * key pair whose public half is set as lorbefen.packKey, so each test controls whether a key is
 * required.
 */
package lorbefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PackListTest {

    /**
     * Gives the base64 text that the host serves as the signature file.
     */
    private static String sign(KeyPair pair, byte[] body) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(pair.getPrivate());
        s.update(body);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    void signedListLoadsAndAForgedOneIsNotUsed() throws Exception {
        try (PackHost host = new PackHost()) {
            KeyPair realm = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            // Base64 of the X.509 encoding, the form PackTrust decodes.
            System.setProperty("lorbefen.packKey", Base64.getEncoder().encodeToString(realm.getPublic().getEncoded()));
            host.pack("/pack.json", "1", "\"news\":[{\"title\":\"Hi\",\"text\":\"Welcome\"}],");
            // The signature covers the exact bytes served at /pack.json and is served next to them
            // at /pack.sig.
            host.files.put("/pack.sig", sign(realm, host.files.get("/pack.json")).getBytes(StandardCharsets.UTF_8));

            Installer.Loaded good = Installer.loadManifest();
            assertEquals("Test Realm", good.manifest.realmName);
            assertEquals("Welcome", good.manifest.news.get(0).text);
            // The list was fetched and verified just now, not read from the cache.
            assertFalse(good.fromCache);

            // The same list changed on the host: its signature no longer matches, so the
            // verified copy from the first load is used instead.
            host.pack("/pack.json", "2", "");
            Installer.Loaded forged = Installer.loadManifest();
            assertTrue(forged.fromCache);
            assertEquals("1", forged.manifest.packVersion);
            // problem holds the reason the fresh copy was refused.
            assertTrue(forged.problem.contains("signature"), forged.problem);

            // A blank signature is refused as well.
            host.files.put("/pack.sig", new byte[0]);
            assertTrue(Installer.loadManifest().problem.contains("not signed"));
        }
    }

    @Test
    void offlineStartRechecksTheCache() throws Exception {
        // The key is made up front but set only after the unsigned list has been cached.
        KeyPair realm = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        try (PackHost host = new PackHost()) {
            host.pack("/pack.json", "1", "");
            // This first load stores the list in the cache for the offline load below.
            assertFalse(Installer.loadManifest().fromCache);
        }
        // The web host is gone: the cached list is used, and the reason is kept.
        Installer.Loaded offline = Installer.loadManifest();
        assertTrue(offline.fromCache);
        assertEquals("Test Realm", offline.manifest.realmName);
        assertTrue(offline.problem.startsWith("Could not read the realm's pack list (could not reach http://127.0.0.1:"), offline.problem);

        // Once a key is set, the unsigned cache is no longer trusted.
        System.setProperty("lorbefen.packKey", Base64.getEncoder().encodeToString(realm.getPublic().getEncoded()));
        // With no usable list at all, manifest is null rather than the unsigned copy.
        assertNull(Installer.loadManifest().manifest);
        // Cleared so the property does not reach later tests run in the same JVM.
        System.clearProperty("lorbefen.packKey");
    }

    @Test
    void movedListIsFetchedFromItsNewAddressNextTime() throws Exception {
        try (PackHost host = new PackHost()) {
            host.pack("/pack.json", "1", "\"manifestUrl\":\"" + host.url("/moved/pack.json") + "\",");
            host.pack("/moved/pack.json", "2", "");
            // The first load fetches version 1 from the configured address and records the address
            // the list names.
            assertEquals("1", Installer.loadManifest().manifest.packVersion);
            // The recorded address is now tried first, so the second load gets version 2.
            assertEquals("2", Installer.loadManifest().manifest.packVersion);
            assertEquals("/moved/pack.json", host.requests.get(host.requests.size() - 1));
        }
    }

    @Test
    void aMissingListSaysWhy() throws Exception {
        try (PackHost host = new PackHost()) {
            // Nothing is served yet, so the fetch gets a 404 and there is no cache to fall back
            // on.
            Installer.Loaded missing = Installer.loadManifest();
            assertNull(missing.manifest);
            assertTrue(missing.problem.contains("HTTP 404"), missing.problem);
            // The ping run says why, too.
            assertTrue(assertThrows(IllegalStateException.class, () -> Main.main(new String[] {"--ping"}))
                .getMessage().contains("HTTP 404"));

            // With no property and no moved note, there is no address left to try.
            System.clearProperty("lorbefen.manifestUrl");
            assertTrue(Installer.loadManifest().problem.contains("no pack address set"));
        }
    }
}
