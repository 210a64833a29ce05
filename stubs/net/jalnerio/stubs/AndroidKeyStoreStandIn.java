// Stand-in for the Android Keystore provider ("AndroidKeyStore"), with key attestation, for a host
// that has none, such as Robolectric. Only tests register it (Security.addProvider) and they remove
// it afterwards. The app never registers it. KeyPairGenerator "EC" takes the app's
// KeyGenParameterSpec. It makes a fresh P-256 key pair and a self-signed certificate with the JDK's
// keytool, through LoopbackTls.genKeyPair. The certificate carries the spec's attestation challenge
// in Android's key description extension (software level, empty authorization lists). KeyStore
// "AndroidKeyStore" keeps those chains in memory by alias. Nothing here is hardware-backed and there
// is no Google root: the chain is that single certificate.
package net.jalnerio.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** Android's key attestation extension (KeyDescription). */
    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final String PASS = "stand-in";
    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1", "stand-in Android Keystore with self-signed attestation");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** KeyDescription: attestation v3 and keymaster v4, both software, then the challenge. */
    static byte[] keyDescription(byte[] challenge) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(HexFormat.of().parseHex("0201030a01000201040a0100"));
        body.writeBytes(der(0x04, challenge));
        body.writeBytes(HexFormat.of().parseHex("040030003000"));
        return der(0x30, body.toByteArray());
    }

    private static byte[] der(int tag, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.length;
        if (n > 255) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n > 127) {
            out.write(0x81);
        }
        out.write(n);
        out.writeBytes(body);
        return out.toByteArray();
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            byte[] challenge = spec.getAttestationChallenge() == null ? new byte[0] : spec.getAttestationChallenge();
            File dir = null;
            File file = null;
            try {
                dir = Files.createTempDirectory("keystore-stand-in").toFile();
                file = new File(dir, "key.p12");
                LoopbackTls.genKeyPair(file, PASS, "-alias", "key", "-keyalg", "EC", "-groupname", "secp256r1",
                        "-sigalg", "SHA256withECDSA", "-dname", "CN=" + spec.getKeystoreAlias(),
                        "-ext", ATTESTATION_OID + "=" + HexFormat.of().formatHex(keyDescription(challenge)));
                KeyStore p12 = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    p12.load(in, PASS.toCharArray());
                }
                Certificate[] chain = p12.getCertificateChain("key");
                CHAINS.put(spec.getKeystoreAlias(), chain);
                return new KeyPair(chain[0].getPublicKey(), (PrivateKey) p12.getKey("key", PASS.toCharArray()));
            } catch (Exception e) {
                throw new ProviderException(e);
            } finally {
                if (file != null) file.delete();
                if (dir != null) dir.delete();
            }
        }
    }

    /** The entries made by Generator, by alias; the app only reads chains and deletes. */
    public static final class Store extends KeyStoreSpi {
        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException("not used by the app");
        }

        @Override public Key engineGetKey(String alias, char[] password) { throw unused(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
        @Override public Date engineGetCreationDate(String alias) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }
        @Override public void engineDeleteEntry(String alias) { CHAINS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public boolean engineContainsAlias(String alias) { return CHAINS.containsKey(alias); }
        @Override public int engineSize() { throw unused(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
