/*
 * Checks PurchaseVerifier.verifyPurchase with an RSA key pair made for the run: data signed with
 * the private key passes against the Base64 public key, while changed data or a key string that
 * cannot be parsed fails.
 */
package billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import ua.in.citybus.ObjectBoxTestRunner;

@RunWith(ObjectBoxTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void onlyTheKeysOwnSignatureOfTheSameDataPasses() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The key and the signature are both Base64 strings, the form verifyPurchase takes them
        // in.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"subscription_year\"}";
        // The data is signed with SHA1withRSA over its default-charset bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(PurchaseVerifier.verifyPurchase(key, data, signature));
        // Changing "year" to "month" changes the signed bytes, so the same signature must no
        // longer pass.
        assertFalse(PurchaseVerifier.verifyPurchase(key, data.replace("year", "month"), signature));
        // The app ships no key, so no purchase passes it.
        assertFalse(PurchaseVerifier.verifyPurchase("", data, signature));
        assertFalse(PurchaseVerifier.verifyPurchase("not a key", data, signature));
    }
}
